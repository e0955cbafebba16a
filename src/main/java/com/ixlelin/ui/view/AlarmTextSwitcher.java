/*
 * Rotates through a list of alarm items, showing each item's name in a text switcher with push-up
 * in and out animations. setAlarmContent resets to the first item and starts a Timer that posts a
 * message to mHandler every 6 seconds. The Handler runs on the thread that created the view,
 * advances index modulo the list size and calls setText. start and pause share the isTimerStart
 * flag under the object's lock, so at most one Timer is running. getCurrentAlarmItem reads the
 * same index the Handler advances.
 */
package com.ixlelin.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixlelin.R;
import com.ixlelin.data.AlarmItem;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmTextSwitcher extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private Context mContext;
    private ArrayList<AlarmItem> alarmItems;
    private int index = 0;
    private Timer timer;
    private boolean isTimerStart = false;
    private static final int timerAnimation = 1;
    /**
     * Both the first delay and the repeat period of the Timer, in milliseconds.
     */
    private static final int time = 6000;

    public AlarmTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
            Animation animationIn = 
                    AnimationUtils.loadAnimation(mContext, R.anim.push_up_in);
            Animation animationOut = 
                    AnimationUtils.loadAnimation(mContext, R.anim.push_up_out);

            setInAnimation(animationIn);
            setOutAnimation(animationOut);
            // The switcher calls makeView to build the two TextViews it alternates between.
            setFactory(this);
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(mContext);   
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(mContext.getResources().getColor(R.color.alarm_text_color));
        return textView;
    }

    /**
     * Needs a non-empty list from setAlarmContent, because index is read without a bounds check.
     */
    public AlarmItem getCurrentAlarmItem(){
        return alarmItems.get(index);
    }

    public void setAlarmContent(ArrayList<AlarmItem> items) {
        alarmItems = items;
        index=0;
        if (alarmItems !=null && alarmItems.size()>0){
            // setCurrentText shows the first item with no animation.
            setCurrentText(alarmItems.get(index).name);
            // Does nothing if the timer is already running, so the existing schedule goes on.
            start();
        }

    }

    // Shows the next item on each timer tick; stops the timer when there is nothing to show
    private final Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case timerAnimation:
                    if (alarmItems !=null && alarmItems.size()>0 ){
                        // Wraps around, for example with 3 items index 2 becomes 0.
                        index = (++index) % alarmItems.size();
                        setText(alarmItems.get(index).name);
                    }else{
                        // A null or emptied list stops the ticks until start is called again.
                        pause();
                    }
                    break;
            }

        }
    };

    public synchronized void start() {
        if (!isTimerStart) {
            isTimerStart = true;
            timer = new Timer();
            // The TimerTask runs on the Timer's own thread, so it only posts a message and leaves
            // the view changes to the Handler.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(timerAnimation);
                }
            }, time, time);
        }
    }   

    public synchronized void pause() {

        // The guard lets pause be called more than once without touching a null timer.
        if (isTimerStart) {
            timer.cancel();
            timer = null;

            isTimerStart = false;
        }
    }   
}
