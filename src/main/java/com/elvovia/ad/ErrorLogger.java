package com.elvovia.ad;

import android.util.Log;

/** The SDK's error log; instances are handed around as the logger. */
public final class ErrorLogger {
    private static final String TAG = "ElvoviaAd";

    public static void log(String message) {
        Log.e(TAG, message);
    }

    public static void log(Throwable error) {
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
