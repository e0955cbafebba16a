/*
 * Splash screen that runs setup in the background and then opens MainHostActivity and finishes.
 * InitAsycTask calls PathConfig.init and sendChannelInfo. sendChannelInfo restores the saved
 * session and logs in again with stored credentials. When the task ends, the jump is delayed so
 * the screen stays up for about three seconds. Tapping the icon or swiping left jumps at once, and
 * canHomeIn keeps the delayed runnable from opening the next screen a second time.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;
import com.ixlelin.data.PathConfig;
import com.ixlelin.data.UserConfig;
import com.ixlelin.ui.util.CommonUtils;

import java.util.HashMap;

public class LaunchActivity extends Activity implements View.OnClickListener {

    /**
     * Stays true until the user skips. The delayed runnable in onPostExecute opens the next screen
     * only while it is true.
     */
    private boolean canHomeIn = true;

    private String postLoginUrl = null;

    private String loginUrl = null;

    private HashMap<String, String> cookies = new HashMap<String, String>();

    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);
        setUpView();
    }

    private void setUpView() {
        flipView = (ImageView) findViewById(R.id.flip_icon);
        flipView.setOnClickListener(this);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // a leftward swipe skips the splash screen
                if (e1.getX() - e2.getX() > 50.0F) {
                    // Cleared before the jump, so the pending delayed runnable does not start
                    // MainHostActivity again.
                    canHomeIn = false;
                    toBookList();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });
        CommonUtils.executeAsyncTask(new InitAsycTask(), new Void[0]);
    }

    class InitAsycTask extends AsyncTask<Void, Void, Boolean> {
        long startTime;

        @Override
        protected void onPreExecute() {
            startTime = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            PathConfig.init();
            sendChannelInfo();
            // onPostExecute ignores this value and only measures elapsed time.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            long span = System.currentTimeMillis() - startTime;
            // keep the splash screen up for about three seconds in total
            if (3000L - span < 10L) {
                span = 0L;
            } else {
                span = 3000L - span;
            }
            flipView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (canHomeIn) {
                        toBookList();
                    }
                }
            }, span);
        }
    }

    private ImageView flipView;

    @Override
    public void onClick(View view) {
        if (R.id.flip_icon == view.getId()) {
            canHomeIn = false;
            // Disabling the icon stops a second tap from calling toBookList again.
            flipView.setEnabled(false);
            toBookList();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The views get every event first. The gesture detector's result then becomes the return
        // value, so the fling listener sees every touch.
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    private void toBookList() {
        startActivity(new Intent(this, MainHostActivity.class));
        // Finishing removes the splash screen, so Back does not return to it.
        finish();
    }

    private void sendChannelInfo() {
        try {
            UserConfig.init(this);
            // The index and login pages are fetched only when the saved post-login URL or cookie
            // string is empty.
            if (TextUtils.isEmpty(UserConfig.postLoginUrl) || TextUtils.isEmpty(UserConfig.cookieString)) {
                UserConfig.visitIndexPage();
                UserConfig.visitLoginPage();
                UserConfig.setPostLoginUrl(this);
            }
            if (!TextUtils.isEmpty(UserConfig.userName) && !TextUtils.isEmpty(UserConfig.userPassword)) {
                // A successful login stores the cookie and saves the credentials again. A failed
                // one removes the stored user. Any exception is printed and dropped, so the splash
                // flow continues either way.
                if (UserConfig.login(UserConfig.userName, UserConfig.userPassword)) {
                    UserConfig.setUserCookie(this);
                    UserConfig.saveLoginUser(this, UserConfig.userName, UserConfig.userPassword);
                } else {
                    UserConfig.removeLoginUser(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(LaunchActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(LaunchActivity.this);
    }
}
