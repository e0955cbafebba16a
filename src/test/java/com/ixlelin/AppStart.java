/*
 * Runs the app's start under Robolectric. It builds the launch activity, then follows each
 * activity intent the app starts, first to the host and then to the market. It also launches the
 * host's current tab. For each screen it prints the visible texts and writes a PNG under target/.
 * HostSupport.prepare must run first so that StoreServer is serving and no earlier sign-in is
 * left.
 */
package com.ixlelin;

import static com.ixlelin.HostSupport.launch;
import static com.ixlelin.HostSupport.launchCurrentTab;
import static com.ixlelin.HostSupport.nextStarted;
import static com.ixlelin.HostSupport.settle;
import static com.ixlelin.HostSupport.snapshot;
import static com.ixlelin.HostSupport.texts;

import android.app.Activity;
import android.content.Intent;

import com.ixlelin.ui.activity.LaunchActivity;
import com.ixlelin.ui.activity.MainHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric with the store stand-in, from the splash to the host
 * and the market that a first launch opens, printing what each screen shows and writing a PNG of
 * each under target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        HostSupport.prepare();
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        show("splash", splash);

        // Intents come out in the order they were started: first the splash's, then the one
        // started once the host is built, which is launched last as the market.
        Intent hostIntent = nextStarted();
        MainHostActivity host = launch(hostIntent);
        Intent market = nextStarted();
        show("host", host);
        show("shelf", launchCurrentTab(host));
        show("market", launch(market));
    }

    private static void show(String name, Activity activity) throws Exception {
        // Pumping the looper for three seconds first lets background loads fill the screen before
        // its texts and pixels are read.
        settle(3000);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("  -> " + snapshot(activity, name).getPath());
    }
}
