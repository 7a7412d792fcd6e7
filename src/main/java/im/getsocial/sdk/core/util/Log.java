/*
 * Forwards error and verbose log lines to android.util.Log; the overloads that take no tag use the
 * fixed tag SDK.
 */
package im.getsocial.sdk.core.util;

public class Log {

    private static final String TAG = "SDK";

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void v(String msg) {
        android.util.Log.v(TAG, msg);
    }
}
