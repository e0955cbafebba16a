package com.ixlelin.ui.activity;

import static com.ixlelin.HostSupport.nextStarted;
import static com.ixlelin.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioGroup;

import com.ixlelin.HostSupport;
import com.ixlelin.R;
import com.ixlelin.data.UserConfig;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import store.StoreServer;

/** The splash screen and the main host with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndHostTest {

	@Before
	public void setUp() {
		HostSupport.prepare();
		splashTasks = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String nextName() {
		return nextStarted().getComponent().getClassName();
	}

	private static long splashTasks;

	/** Waits until the splashes started since setUp have done their background work. */
	private static void waitForSplashWork(int splashes) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getCompletedTaskCount() >= splashTasks + splashes);
	}

	@Test
	public void splashSignsInWithTheSavedAccountAndGoesOnAfterAboutThreeSeconds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UserConfig.saveLoginUser(context, "13800138000", "123456");
		long start = System.currentTimeMillis();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		waitForSplashWork(1);
		long working = System.currentTimeMillis() - start;
		long worked = SystemClock.uptimeMillis();
		assertEquals(MainHostActivity.class.getName(), nextName());
		// about 3 s in all: the real time its work took, then the rest on the clock
		long waited = SystemClock.uptimeMillis() - worked;
		assertTrue(working + " + " + waited, waited <= 3100 && working + waited >= 2900);
		assertTrue(UserConfig.getUserCookie(context).contains("wap_uid="));
		assertEquals(1, StoreServer.requests("/r/l/login.jsp"));
		// the saved cookie is a live session
		assertEquals(0, UserConfig.isMonthBuy("201"));
	}

	@Test
	public void aNewStartSignsInAgainAfterTheServerDroppedTheSession() throws Exception {
		UserConfig.saveLoginUser(RuntimeEnvironment.getApplication(), "13800138000", "123456");
		Robolectric.buildActivity(LaunchActivity.class).setup();
		waitForSplashWork(1);
		StoreServer.reset();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		waitForSplashWork(2);
		assertEquals(1, StoreServer.requests("/r/l/login.jsp"));
		while (started() != null) {
		}
		assertEquals(BookChapterToBuy.class.getName(), BookChapterToBuyTest.tapChapter(11).getComponent().getClassName());
	}

	@Test
	public void aTapOrALeftSwipeSkipsTheSplashOnce() {
		LaunchActivity tapped = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		tapped.findViewById(R.id.flip_icon).performClick();
		assertEquals(MainHostActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(tapped.isFinishing());

		LaunchActivity swiped = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		swipe(swiped, 100, 300);
		assertNull(started());
		swipe(swiped, 300, 100);
		assertEquals(MainHostActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(swiped.isFinishing());

		// their work done, neither goes on a second time
		waitForSplashWork(2);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertNull(started());
	}

	private static void swipe(Activity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private static String tab(MainHostActivity host) {
		return shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void hostSwitchesTabsAndOpensTheMarketOnAFirstLaunchOnly() {
		MainHostActivity host = Robolectric.buildActivity(MainHostActivity.class).setup().get();
		assertEquals(BookMarketActivity.class.getName(), nextName());

		RadioGroup buttons = (RadioGroup) host.findViewById(R.id.rg_main_btns);
		host.findViewById(R.id.setting).performClick();
		assertEquals(SettingActivity.class.getName(), tab(host));
		host.findViewById(R.id.market).performClick();
		assertEquals(BookMarketActivity.class.getName(), nextName());
		assertEquals(R.id.setting, buttons.getCheckedRadioButtonId());
		assertEquals(SettingActivity.class.getName(), tab(host));
		host.findViewById(R.id.shelf).performClick();
		assertEquals(ShelfActivity.class.getName(), tab(host));

		Robolectric.buildActivity(MainHostActivity.class).setup();
		assertNull(started());
	}
}
