/*
 * Forwards messages to the Android log under one fixed tag, writing the caller's tag into the text
 * as "TAG : msg", so all output shares one filterable tag.
 */
package oppo.wearable.support.util;

import android.util.Log;

public class LogUtil {
    private static final String OPPO_WEARABLE_LOG_PREFIX = "OPPO_BLE";
    private static final int LOG_LEVEL = 3;
    private static final int DEBUG_LEVEL = 3;
    private static final int INFO_LEVEL = 4;
    private static final int WARN_LEVEL = 5;
    private static final int ERROR_LEVEL = 6;

    public static void d(String TAG, String msg) {
    	Log.d(OPPO_WEARABLE_LOG_PREFIX, TAG + " : " + msg);
    }
    /**
     * Passes a newly created Throwable so the debug entry carries the stack trace of this call
     * site.
     */
    public static void printStack(String TAG, String msg){
		Log.d(OPPO_WEARABLE_LOG_PREFIX, TAG + " : " + msg,new Throwable());
    }
    public static void d(String TAG, String msg, Throwable tr) {
    	Log.d(OPPO_WEARABLE_LOG_PREFIX, TAG + " : " + msg,tr);
    }
    public static void i(String TAG, String msg) {
    	Log.i(OPPO_WEARABLE_LOG_PREFIX, TAG + " : " + msg);
    }
    public static void e(String TAG, String msg) {
    	Log.e(OPPO_WEARABLE_LOG_PREFIX, TAG + " : " + msg);
    }
    public static void w(String TAG, String msg) {
    	Log.w(OPPO_WEARABLE_LOG_PREFIX, TAG + " : " + msg);
    }
}
