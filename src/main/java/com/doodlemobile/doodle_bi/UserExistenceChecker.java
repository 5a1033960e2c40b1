/*
 * start loads the first-open time from the bi_user preferences, or creates it there, and the
 * getters serve it afterwards. Zero stands for not started yet.
 */
package com.doodlemobile.doodle_bi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Knows since when this install exists: the first-open time is stored at the first start ever
 * and kept after. Records are declined until start has run.
 */
public class UserExistenceChecker {
    private static final UserExistenceChecker instance = new UserExistenceChecker();
    private static final String FIRST_OPEN_TIME = "first_open_time";
    /**
     * volatile, so a time set by start on one thread is seen by shouldRecord on others.
     */
    private volatile long firstOpenTime = 0;

    public static UserExistenceChecker getInstance() {
        return instance;
    }

    void start(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bi_user", Context.MODE_PRIVATE);
        long stored = preferences.getLong(FIRST_OPEN_TIME, 0);
        // A stored zero counts as absent, so a fresh install stores the current time with apply,
        // which writes asynchronously.
        if (stored == 0) {
            stored = System.currentTimeMillis();
            preferences.edit().putLong(FIRST_OPEN_TIME, stored).apply();
        }
        firstOpenTime = stored;
    }

    public boolean shouldRecord() {
        return firstOpenTime > 0;
    }

    public long getFirstOpenTime() {
        return firstOpenTime;
    }
}
