/*
 * Wraps android.util.Log so that debug, info and error output is written only while
 * AppConfig.debugEnabled is true and the static level threshold allows it.
 */
package com.lorsalix.mamamia;

import android.util.Log;

//--------------------------------------------------------------------------------
//
// 当AppConfig.debugEnabled为false时，关闭DEBUG/INFO/ERROR等后台日志
//
//--------------------------------------------------------------------------------

public class Logger
{
    /**
     * Minimum threshold: debug needs level ≤ 2, info ≤ 3 and error ≤ 5. The default 1 lets all
     * three through, while level 4 leaves only error.
     */
    public static int level = 1;

    // 仅当AppConfig.debugEnabled == true日志才有效
    public static void debug(String tag, String message)
    {
        if (AppConfig.debugEnabled && level <= 2)
            Log.d(tag, message);
    }

    public static void info(String tag, String message)
    {
        if (AppConfig.debugEnabled && level <= 3)
            Log.i(tag, message);
    }

    public static void error(String tag, String message)
    {
        if (AppConfig.debugEnabled && level <= 5)
            Log.e(tag, message);
    }
}
