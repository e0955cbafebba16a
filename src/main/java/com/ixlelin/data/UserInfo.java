/*
 * Plain holder of user fields whose identity rests only on mUserId: equals compares ids with
 * TextUtils.equals, so two null ids count as equal, and hashCode hashes the same field, with 0 for
 * null, to stay consistent with equals.
 */
package com.ixlelin.data;

import android.text.TextUtils;

public class UserInfo {

	private String mUserName;
	private String mUserId;
	private String mPassword;
	private String mAvatar;
	private String mSectionId;
	private String mScreenName;
	
	public String getUserId() {
		return mUserId;
	}
	public String getUserName(){
		return mUserName;
	}
	public void setUserId(String id) {
		mUserId = id;
	}
	public void setUserName(String name) {
		mUserName = name;
	}
	public String getPassword() {
		return mPassword;
	}
	public void setPassword(String password) {
		mPassword = password;
	}
	public void setAvatar(String avatar) {
		mAvatar = avatar;
	}
	public String getAvatar() {
		return mAvatar;
	}
	public String getSectionId() {
		return mSectionId;
	}
	public void setSectionId(String sectionId) {
		mSectionId = sectionId;
	}
    public String getScreenName() {
        return mScreenName;
    }
    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }
	@Override
	public boolean equals(Object o){
		// null fails instanceof, so equals(null) returns false.
		if (!(o instanceof UserInfo)) {
			return false;
		}
		UserInfo userInfo = (UserInfo)o;
		return TextUtils.equals(mUserId, userInfo.getUserId());
	}
	@Override
	public int hashCode(){
		return mUserId == null ? 0 : mUserId.hashCode();
	}
}
