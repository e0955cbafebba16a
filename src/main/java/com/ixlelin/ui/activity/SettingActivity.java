/*
 * Shows a settings screen whose single login entry reflects whether UserConfig holds a user name.
 * The isLogin flag, set in onCreate and onResume from that name, decides what a click does: when
 * set, a confirm dialog removes the stored user and resets the label; otherwise the account screen
 * opens. onResume reads the name again so that a login made in the account screen shows once the
 * user returns.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixlelin.R;
import com.ixlelin.data.UserConfig;

public class SettingActivity extends Activity{

	private TextView loginBtn;
	/**
	 * Mirrors whether a non-empty user name was found; the click handler branches on it and the
	 * logout dialog clears it.
	 */
	private boolean isLogin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.setting_layout);
		TextView titleBarTextView = (TextView) findViewById(R.id.title_bar_title);
		titleBarTextView.setText(R.string.setting);
		loginBtn = (TextView) findViewById(R.id.login_in);
		String mUserName = UserConfig.getUserName(this);
		// TextUtils.isEmpty treats null and "" alike, so either one leaves the default label from
		// the layout in place.
		if(!TextUtils.isEmpty(mUserName)){
			loginBtn.setText(String.format(getString(R.string.login_in_already), mUserName));
			isLogin = true;
		}
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isLogin){
					Dialog alertDialog = new AlertDialog.Builder(SettingActivity.this).setTitle("提示")
							.setMessage("确认要退出吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
										// The stored user is removed before the label and flag are
										// reset, so the next click opens the account screen
										// instead of this dialog.
										UserConfig.removeLoginUser(SettingActivity.this);
										loginBtn.setText(R.string.login_in);
										isLogin = false;
									}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();

								}
							}).create();
					alertDialog.show();
				}else{
				SettingActivity.this.startActivity(new Intent(SettingActivity.this,MyAccountActivity.class));
				}
			}
		});
		
	}

	@Override
	public void onResume() {
		// Runs after onCreate and on every return to this screen, but it only ever sets the
		// logged-in state and never clears it.
		String mUserName = UserConfig.getUserName(SettingActivity.this);
		if(!TextUtils.isEmpty(mUserName)){
			loginBtn.setText("账号：" + mUserName);
			isLogin = true;
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}
	
	
}
