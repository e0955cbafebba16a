/*
 * Login screen that signs in with a phone number and password on a worker thread and reports the
 * result through a Handler bound to the main thread. A separate button sends the text in a third
 * field as an SMS to the number returned by SimCard.getRegisterNumber. The worker rebuilds session
 * state through UserConfig only when the post URL or the cookies are empty. It then saves or
 * removes the stored user depending on the result. Each path out of the worker sends message 1 for
 * success or 0 for failure, and handleMessage dismisses the progress dialog.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlelin.R;
import com.ixlelin.data.SimCard;
import com.ixlelin.data.UserConfig;
import com.ixlelin.ui.util.UiHelper;

import java.io.IOException;

/*我的账户中点击登录后进入的界面*/
public class MyAccountActivity extends Activity implements OnClickListener {

	
	private Button btnRegister, btnLogin;
	public static final int MENU_PWD_BACK = 1;
	public static final int MENU_HELP = 2;
	public static final int MENU_EXIT = 3;
	/** 是否显示更多 */
	private boolean isShowMenu = false;
	private ImageView img_more_up;
	private View menu_more, view_more;
	private TextView title;
	private EditText passwordEdit, phoneNumberEdit ,phonepPasswordEdit;
	private Dialog progressDialog;
	
	/**
	 * Static and written only by the login thread; each attempt overwrites it.
	 */
	private static boolean loginSuccess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_account);
		initView();

		// 初始化对话框
		progressDialog = UiHelper.createProgressDialog(this, "正在登陆", "");
	}


	private void initView() {

		title = (TextView) findViewById(R.id.title_bar_title); // 标题 “登录”
		title.setVisibility(View.VISIBLE);
		title.setText(getString(R.string.login_in));

		btnRegister = (Button) findViewById(R.id.bt_get_verify); // 获取验证码
		btnRegister.setOnClickListener(this);
		btnLogin = (Button) findViewById(R.id.bt_login); // 登录
		btnLogin.setOnClickListener(this);

		passwordEdit = (EditText) findViewById(R.id.et_password_No); // 密码
		phoneNumberEdit = (EditText) findViewById(R.id.et_number); // 用户名
		phoneNumberEdit.setInputType(InputType.TYPE_CLASS_PHONE); // 调出拨号盘
		phonepPasswordEdit = (EditText) findViewById(R.id.et_password); // 手机密码
	}
	
	/** 用户操作点击事件 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_get_verify: // 获取验证码,通过发短信的方式
			getVerifyNumber();
			break;
			
		case R.id.bt_login: // 登录
			// 验证用户名，密码
			final String phoneNumber = phoneNumberEdit.getText().toString();
			final String phonePasswod = phonepPasswordEdit.getText().toString();
			// Only the phone number and phone password fields are checked here; passwordEdit feeds
			// the SMS path alone.
			if(TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(phonePasswod)){
				Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_LONG).show();
				return;
			}
			// The dialog is shown before the thread starts. Every outcome of run sends a message,
			// and handleMessage always dismisses the dialog if it is still showing.
			progressDialog.show();
			
			//联网登陆
			new Thread (new Runnable() {
				@Override
				public void run() {

					//如果cookie或post的登陆Url为空，重新获取一遍
					try{
						// The three calls run in this order to rebuild the session before login,
						// and only when either value is missing.
						if(TextUtils.isEmpty(UserConfig.postLoginUrl) || TextUtils.isEmpty(UserConfig.getCookies())){
							UserConfig.visitIndexPage();
							UserConfig.visitLoginPage();
							UserConfig.setPostLoginUrl(MyAccountActivity.this);
						}
					
						loginSuccess = UserConfig.login(phoneNumber ,phonePasswod);
					} catch (IOException e) {
						// A request that did not go through says nothing of the account, so the
						// saved one stays.
						e.printStackTrace();
						// Returns early so the removeLoginUser branch below is skipped and
						// loginSuccess keeps its previous value.
						mhandler.sendEmptyMessage(0);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						// Any other exception counts as a failed login, so the stored user is
						// removed.
						loginSuccess = false;
					}
				
					// Credentials and the user cookie are stored before message 1 is sent, so they
					// are saved by the time the activity finishes.
					if(loginSuccess){
						//把用户信息保存到本地
						UserConfig.saveLoginUser(MyAccountActivity.this,phoneNumber,phonePasswod);
						//保存用户cookie，后续网络访问带用户cookie
						UserConfig.setUserCookie(MyAccountActivity.this);
						mhandler.sendEmptyMessage(1);
					}else {
						//如果登陆不成功则清空本地的用户信息（比如用户已经登陆但是修改了密码之后再登陆）
						UserConfig.removeLoginUser(MyAccountActivity.this);
						mhandler.sendEmptyMessage(0);
					}
				}
			}).start();
			
			break;
		default:
			break;
		}
	}

	/** 获取验证码 */
	private void getVerifyNumber() {
		// The field is cleared after reading, and its text becomes the SMS body.
		String content = passwordEdit.getText().toString();

		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
		} else {
			passwordEdit.setText("");
			sendMessage(content);
		}
	}

	private void sendMessage(String content) {
		SmsManager smsManager = SmsManager.getDefault();
		// The sent and delivery intents are null, so the toast below confirms only that sending
		// was requested, not that the message arrived.
		smsManager.sendTextMessage(SimCard.getRegisterNumber(this), null,
				content, null, null);
		Toast.makeText(this, "已经发送注册申请，接收短信后即可登录", Toast.LENGTH_LONG)
				.show();
	}

	/* 接受消息并更新UI */
	private Handler mhandler = new Handler() {
		// The Handler is created during field initialization on the main thread, so this runs
		// there. A what value of 1 finishes the activity; any other value shows the failure toast.
		public void handleMessage(Message msg) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (msg.what == 1) { // 登录成功
				Toast.makeText(MyAccountActivity.this, "登陆成功", Toast.LENGTH_LONG).show();
				finish();
			} else{
				Toast.makeText(MyAccountActivity.this, "登陆失败，请确认手机号码或密码正确", Toast.LENGTH_LONG).show();
			}
		}
	};

}
