/*
 * Tests sign-in through the activities. SettingActivity's login button opens MyAccountActivity
 * when no one is signed in and offers sign-out when someone is. MyAccountActivity signs in against
 * StoreServer and saves the account. Empty fields and a wrong password are reported by toast, and
 * the verify button sends the typed password by SMS. Each dialog click is followed by a
 * main-looper idle, so the dismissal and its handlers run before the checks.
 */
package com.ixlelin.ui.activity;

import static com.ixlelin.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlelin.HostSupport;
import com.ixlelin.R;
import com.ixlelin.data.SimCard;
import com.ixlelin.data.UserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

/** The settings' login button and the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		HostSupport.prepare();
	}

	private static String startedName() {
		// getNextStartedActivity removes the intent it returns, so each call checks what has
		// started since the last call.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void settingsShowTheAccountAndSignInOrOut() {
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity settings = controller.get();
		TextView login = (TextView) settings.findViewById(R.id.login_in);
		assertEquals("登录", login.getText().toString());
		login.performClick();
		assertEquals(MyAccountActivity.class.getName(), startedName());

		// back from a sign-in
		UserConfig.saveLoginUser(settings, "13800138000", "123456");
		// The label changes only after pause and resume, so the saved account is read when the
		// screen resumes.
		controller.pause().resume();
		assertEquals("账号：13800138000", login.getText().toString());
		login.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要退出吗？", shadowOf(dialog).getMessage().toString());
		// The negative button keeps the session: the dialog closes and the saved name stays.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("13800138000", UserConfig.getUserName(settings));

		login.performClick();
		// The positive button signs out. The saved name becomes empty, and the label returns, so
		// the next click opens sign-in again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", UserConfig.getUserName(settings));
		assertEquals("登录", login.getText().toString());
		login.performClick();
		assertEquals(MyAccountActivity.class.getName(), startedName());
	}

	/** Signs in on the sign-in screen, as a user does. */
	private static MyAccountActivity signIn() {
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		((EditText) account.findViewById(R.id.et_number)).setText("13800138000");
		((EditText) account.findViewById(R.id.et_password)).setText("123456");
		account.findViewById(R.id.bt_login).performClick();
		// The sign-in doesn't finish within the click, so waitFor keeps the looper running until
		// the activity finishes.
		waitFor(account::isFinishing);
		return account;
	}

	@Test
	public void signOutEndsTheSession() {
		signIn();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.login_in).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent bags = new Intent(settings, BookListActivity.class).putExtra("cid", "201").putExtra("cate_name", "包月").putExtra("price", 5);
		TextView button = (TextView) Robolectric.buildActivity(BookListActivity.class, bags).setup().get().findViewById(R.id.buy_bookbags);
		assertEquals("登录后订购书包 5元/月", button.getText().toString());
		// Drains the intents already started, so the check below sees only the one that the buy
		// button starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		button.performClick();
		assertEquals(MyAccountActivity.class.getName(), startedName());
	}

	@Test
	public void signInSavesTheAccountAndCloses() {
		MyAccountActivity account = signIn();
		assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13800138000", UserConfig.getUserName(account));
		// The screen visits the index page and the login page once each, the same steps
		// UserConfig's sign-in needs.
		assertEquals(1, StoreServer.requests("/r/p/index.jsp"));
		assertEquals(1, StoreServer.requests("/r/p/tologin.jsp"));
		assertTrue(UserConfig.getUserCookie(account).contains("wap_uid="));
	}

	@Test
	public void emptyFieldsAndAFailedSignInSaySo() {
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		EditText phone = (EditText) account.findViewById(R.id.et_number);
		phone.setText("13800138000");
		account.findViewById(R.id.bt_login).performClick();
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		// With a field empty, the screen stops before any login request reaches the server.
		assertEquals(0, StoreServer.requests("/r/l/login.jsp"));

		// An account is saved first so the test can show that a failed sign-in clears it.
		UserConfig.saveLoginUser(account, "13800138000", "123456");
		((EditText) account.findViewById(R.id.et_password)).setText("654321");
		account.findViewById(R.id.bt_login).performClick();
		// The failure toast comes after the request returns, so the test waits for that text. The
		// screen stays open.
		waitFor(() -> "登陆失败，请确认手机号码或密码正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(account.isFinishing());
		assertEquals("", UserConfig.getUserName(account));
	}

	@Test
	public void verifyCodeSendsThePasswordBySms() {
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		account.findViewById(R.id.bt_get_verify).performClick();
		// The empty-field check comes before sending, so no SMS goes out.
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(sms.getLastSentTextMessageParams());

		EditText text = (EditText) account.findViewById(R.id.et_password_No);
		text.setText("abc123");
		account.findViewById(R.id.bt_get_verify).performClick();
		// The message goes to the number that SimCard gives and carries the typed text unchanged,
		// and the field is emptied afterwards.
		assertEquals(SimCard.getRegisterNumber(account), sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("abc123", sms.getLastSentTextMessageParams().getText());
		assertEquals("", text.getText().toString());
	}
}
