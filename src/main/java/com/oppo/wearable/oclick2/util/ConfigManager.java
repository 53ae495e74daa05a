/*
 * Stores the app's on/off feature switches and the last connected device address as key/value
 * pairs in one private SharedPreferences file. Typed getters and setters for remote control, call
 * phone and message notification wrap the generic getState and setState, and each supplies its own
 * default. Keys without wrappers, such as the disconnection reminder and permission-recheck keys,
 * are read through the key-only getState, which defaults to true. Each write commits at once, so
 * later reads see the new value.
 */
package com.oppo.wearable.oclick2.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ConfigManager {
    public static final String KEY_REMOTE_CONTROL ="remote_control";
    public static final String KEY_CALL_PHONE ="call_phone";
    /**
     * Reads and writes match only on the exact stored string, so callers should use this constant
     * rather than retyping the key.
     */
    public static final String KEY_DISCONNECTION_REMINDER ="disconnectin_reminder";
    public static final String KEY_MESSAGE_NOTIFICAION ="message_notificaion";
    public static final String KEY_ADDRESS_CONNECTED = "address_connected";
    public static final String KEY_CHECK_PERMISSION_AGAIN = "check_permission_again";
    private static final String FUNCTIION_SHARE_PREFENCE_NAME = "functionality_settings";
    
    
    /**
     * These defaults apply only while a key has never been written: remote control and call phone
     * start on, and message notification starts off.
     */
    private static final boolean REMOTE_CONTROL_SWITCH_DEFAULT = true;
    private static final boolean CALL_PHONE_SWITCH_DEFAULT = true;
    private static final boolean MESSAGE_NOTIFICATION_DEFAULT = false;
    
    public static boolean getRemoteCtlState(Context context) {
        return getState(context, KEY_REMOTE_CONTROL, REMOTE_CONTROL_SWITCH_DEFAULT);
    }
    
    public static void setRemoteCtrlState(Context context, boolean state) {
        setState(context, KEY_REMOTE_CONTROL, state);
    }
    
    public static boolean getCallPhoneState(Context context) {
        return getState(context, KEY_CALL_PHONE, CALL_PHONE_SWITCH_DEFAULT);
    }
    
    public static void setCallPhoneState(Context context, boolean state) {
        setState(context, KEY_CALL_PHONE, state);
    }
    
    public static boolean getMsgNotificationState(Context context) {
        return getState(context, KEY_MESSAGE_NOTIFICAION, MESSAGE_NOTIFICATION_DEFAULT);
    }
    
    public static void setMsgNotificationState(Context context, boolean state) {
        setState(context, KEY_MESSAGE_NOTIFICAION, state);
    }
    
    public static boolean getState(Context context, String key, boolean defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(FUNCTIION_SHARE_PREFENCE_NAME, Activity.MODE_PRIVATE);
        return preference.getBoolean(key, defaultValue);
    }
    
    public static boolean getState(Context context, String key) {
        SharedPreferences preference = context.getSharedPreferences(FUNCTIION_SHARE_PREFENCE_NAME, Activity.MODE_PRIVATE);
        return preference.getBoolean(key, true);
    }
    
    public static void setState(Context context, String key, boolean state) {
        SharedPreferences preference = context.getSharedPreferences(FUNCTIION_SHARE_PREFENCE_NAME, Activity.MODE_PRIVATE);
        Editor editor = preference.edit();
        editor.putBoolean(key, state);
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit();
    }
    
    public static void setConnectedDevice(Context context, String address) {
        SharedPreferences preference = context.getSharedPreferences(FUNCTIION_SHARE_PREFENCE_NAME, Activity.MODE_PRIVATE);
        Editor editor = preference.edit();
        editor.putString(KEY_ADDRESS_CONNECTED, address);
        editor.commit();
    }
    
    public static String getConnectedDevice(Context context) {
        SharedPreferences preference = context.getSharedPreferences(FUNCTIION_SHARE_PREFENCE_NAME,  Activity.MODE_PRIVATE);
        // Returns null until setConnectedDevice has stored an address.
        return preference.getString(KEY_ADDRESS_CONNECTED, null);
    }
}
