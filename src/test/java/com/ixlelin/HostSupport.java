/*
 * Static Robolectric helpers for the tests. prepare resets StoreServer and UserConfig's static
 * session fields and mounts external storage. waitFor and settle pump the main looper while real
 * time passes, so that threads can post their results. nextStarted and launch turn the app's
 * startActivity calls into built activities, and texts and snapshot record a screen. Each test
 * calls prepare first, because all of this acts on shared static state.
 */
package com.ixlelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixlelin.data.UserConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import store.StoreServer;

/**
 * The host's part, shared by the start and the tests: the store stand-in serving, external
 * storage mounted, the main looper run while background work finishes, and the tab content that
 * Robolectric's TabHost records but does not start.
 */
public final class HostSupport {

    private HostSupport() {
    }

    public static void prepare() {
        StoreServer.start();
        StoreServer.reset();
        // UserConfig keeps its session in static fields that outlive a test, so clearing them
        // means no login URL, cookie or account carries over.
        UserConfig.postLoginUrl = null;
        UserConfig.loginUrl = null;
        UserConfig.cookieString = null;
        UserConfig.userName = null;
        UserConfig.userPassword = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens a WAP session and signs in with the data file's account. */
    public static void signIn() throws Exception {
        UserConfig.visitIndexPage();
        UserConfig.visitLoginPage();
        if (!UserConfig.login("13800138000", "123456")) {
            throw new AssertionError("sign-in refused");
        }
    }

    /** Runs the main looper (its clock moving on) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is measured in wall time, not on the looper's clock, so the wait ends
        // within 20 s however far the looper moves.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(10);
            // The sleep gives other threads time to run. Each idle then moves the looper's clock
            // 50 ms and runs what falls due, so posted delays expire as well.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // A last idle runs anything posted in the final step, after the condition already held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given real time, so that background work can finish. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pause(10);
            // Unlike waitFor, this never moves the looper's clock: idle only runs tasks already
            // due. It therefore suits work on other threads, not delayed messages.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The next activity intent that the app started, waiting for it. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the intent out. getNextStartedActivity
        // removes what it returns, so each call yields a later intent.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must be explicit: without a component, getComponent returns null.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the current tab's activity from the intent its TabHost recorded. */
    public static <T extends Activity> T launchCurrentTab(TabActivity host) {
        // The shadow TabHost keeps the tab's content intent without starting it, so it is read
        // here and launched.
        TabHost.TabSpec spec = shadowOf(host.getTabHost()).getCurrentTabSpec();
        return launch(shadowOf(spec).getContentAsIntent());
    }

    /** The texts of the TextViews (buttons and fields included) that are shown under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // isShown also checks the view's ancestors, so a hidden view is skipped together with its
        // whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (text.length() > 0) {
                out.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Writes a PNG of what the activity's window shows under target/. */
    public static File snapshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must exist. A file with the
        // same name is overwritten.
        File file = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
