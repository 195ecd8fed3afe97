/*
 * Passes verbose messages under the given tag to android.util.Log.
 */
package com.almezo.util;

public class Log {

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
