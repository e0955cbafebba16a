/*
 * Hosts two tabbed child screens, a shelf and a settings screen, and switches between them through
 * a radio group. A third radio button does not select a tab: it re-checks whichever tab was last
 * shown and then opens the book market screen. The static currentPage field records the last shown
 * tab (0 shelf, 1 settings) and is shared by every instance of this activity in the process. On
 * first launch, onCreate writes the first-launch flag as false and opens the market. onResume and
 * onPause report session start and end to MobclickAgent.
 */
package com.ixlelin.ui.activity;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.ixlelin.R;
import com.ixlelin.data.SetupInfo;
import com.ixlelin.data.UserConfig;
import com.ixlelin.ui.util.IntentUtils;

import java.util.List;

public class MainHostActivity extends TabActivity implements OnCheckedChangeListener {
	private TabHost tabhost;
	private TextView marketButton;
	private RadioGroup radioGroup;
	private int index;
	private List<View> listViews;
	/**
	 * Static, so it keeps its value when this activity is recreated in the same process; it starts
	 * at 0, which means the shelf tab.
	 */
	private static int currentPage;

	private LocalActivityManager manager = null;
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Only stores the new intent so that later getIntent calls return it; nothing else reacts
		// to it here.
		setIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		/********* Umeng HTTP API ***********/
		MobclickAgent.onResume(this);
		/********* Umeng HTTP API ***********/
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		/********* Umeng HTTP API ***********/
		MobclickAgent.onPause(this);
		/********* Umeng HTTP API ***********/
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/********* Umeng Update API ***********/
		UmengUpdateAgent.update(this);
		/********* Umeng Update API ***********/
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shelf_tabhost);
		
		radioGroup = (RadioGroup) this.findViewById(R.id.rg_main_btns);
		radioGroup.setOnCheckedChangeListener(this);
		tabhost = getTabHost();
		
		// The tabs must exist before the radioGroup.check calls below, because each check fires
		// onCheckedChanged, which calls setCurrentTab.
		initTabs();
		
		boolean isFirstLaunch = UserConfig.getBooleanPreference(
				SetupInfo.FIRST_LAUNCH, true, this);
    	if(isFirstLaunch) {
    		//首次启动，清除首次启动标记并进入书城
    		SharedPreferences.Editor edit = this
					.getSharedPreferences("book_config",
							Context.MODE_PRIVATE).edit();
			edit.putBoolean(SetupInfo.FIRST_LAUNCH, false);
			// commit writes the flag synchronously, so it is stored before the market screen
			// opens.
			edit.commit();
    		
			//判断当前显示的哪个应该显示界面，之后点击书城后切换回先前显示界面
			if(currentPage == 1){
				//如果当前显示是设置界面
				radioGroup.check(R.id.setting);
			}else {
				radioGroup.check(R.id.shelf);
			}
			
    		//如果首次启动
    		IntentUtils.intoBookMarketActivity(this);
    	}
	}

	private void initTabs() {
		Intent iReader = new Intent(this, ShelfActivity.class);
		// Tab indices follow the order of addTab: the shelf is 0 and settings is 1, matching the
		// setCurrentTab values in onCheckedChanged.
		tabhost.addTab(tabhost.newTabSpec(null).setIndicator(null, null)
				.setContent(iReader));
		Intent iSetting = new Intent(this, SettingActivity.class);
		tabhost.addTab(tabhost.newTabSpec(null).setIndicator(null, null)
				.setContent(iSetting));
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId) {
		case R.id.shelf:
			tabhost.setCurrentTab(0);
			//记录当前的显示的界面：0表示我的书架，1表示系统设置
			currentPage = 0;
			break;
		case R.id.market:
			// Checking another button re-enters this method. For example, with currentPage 1,
			// check(setting) runs the setting case, which calls setCurrentTab(1), so the market
			// button does not stay checked before the market screen opens.
			if(currentPage == 1){
				//如果当前显示是设置界面
				radioGroup.check(R.id.setting);
			}else {
				radioGroup.check(R.id.shelf);
			}
			IntentUtils.intoBookMarketActivity(this);
			break;
		case R.id.setting:
			tabhost.setCurrentTab(1);
			//记录当前的显示的界面：0表示我的书架，1表示系统设置
			currentPage = 1;
			break;
		
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
