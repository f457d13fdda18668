package com.selravel.office.analytics;

import android.util.Log;

import com.selravel.office.constant.EventCode;

/**
 * Reports an event by writing it to the log.
 */
public class Analytics {
    public static void report(Category category, EventCode code) {
        Log.i("Analytics", category.name() + ":" + code.name());
    }
}
