/*
 * Static debug and error logging that passes each tag and message unchanged to android.util.Log.
 */
package com.zl.commom.utils;

import android.util.Log;

/**
 * 日志工具：转交 android.util.Log。
 */
public class MyLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
