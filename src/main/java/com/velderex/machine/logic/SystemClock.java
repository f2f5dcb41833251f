/*
 * A process-wide software clock that is seeded once with a millisecond timestamp and then moves
 * forward by itself. initContext stores the seed and starts a timer that adds ten seconds every
 * ten seconds. Until a seed arrives, the stored value is 0 and readers fall back to the device
 * time. The date, weekday and string accessors all derive from getCurrentTimeStamp. release
 * cancels the timer and stops the advance.
 */
package com.velderex.machine.logic;

import android.content.Context;
import android.util.Log;

import com.velderex.machine.utils.DateUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SystemClock {
    private static final String TAG = SystemClock.class.getName();

    /**
     * Holds the seeded time in milliseconds. The value 0 means "not seeded yet", and both
     * isClocking and getCurrentTimeStamp test for it.
     */
    private volatile long currentTimeStamp;

    private Timer timer = new Timer();

    private static final int CLOCK_INTERVAL = 10000;

    private SystemClock() {}

    public static final SystemClock getInstance(){
        return SystemClockHolder.instance;
    }

    private static class SystemClockHolder {
        private static final SystemClock instance = new SystemClock();
    }

    public void initContext(Context context, long currentTimeStamp) {
        Log.d(TAG, "启动了系统定时任务....");
        this.currentTimeStamp = currentTimeStamp;
        // Advance the clock by one interval each time the timer fires
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Between ticks the value does not change, so it advances in 10000 ms steps. For
                // example, a seed of 1000000 reads 1020000 after the second tick.
                SystemClock.this.currentTimeStamp = SystemClock.this.currentTimeStamp + CLOCK_INTERVAL;
            }
        }, CLOCK_INTERVAL, CLOCK_INTERVAL);
    }

    public boolean isClocking() {
        return this.currentTimeStamp > 0;
    }

    public long getCurrentTimeStamp(){
        // Before initContext has run, this returns the live device time instead of the seeded
        // clock.
        return currentTimeStamp == 0 ? System.currentTimeMillis() : currentTimeStamp;
    }

    public Date getCurrentDate(){
        return new Date(getCurrentTimeStamp());
    }


    public int getDayOfWeek() {
        return DateUtils.getDayOfWeek(getCurrentDate());
    }

    public String getCurrentDateStr() {
        return DateUtils.dateToStr(getCurrentDate(), DateUtils.DATETIME_FORMAT);
    }

    public void release(){
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
