/*
 * Collects values shared across the app. They include intent extra keys and broadcast actions for
 * connection, calls and remote state, preference names, a model string, wake durations, and the
 * Bluetooth UUIDs for the device service, its key characteristic, the OAD service and the client
 * characteristic configuration descriptor. The UUID strings are parsed once, when the class loads.
 */
package com.oppo.wearable.oclick2.util;

import java.util.UUID;

public class Constants {
    public static final int MAX_SWITCHES = 3;
    
    public static final String INTENT_KEY_FROM_WHERE = "from";
    public static final String WELCOME_ACTIVITY_TO_INSTRUCTION = "from_help";
    public static final String INTENT_VALUE_FROM_WELCOME = "WelcomeActivity";
    
    public static final String PREFERENCES_FIRST_IN = "first_in";
    
    /**
     * Both wake durations evaluate to 10 * 1000 = 10000, the same for opening the app and for
     * calling.
     */
    public static final long OPEN_APP_WAKE_DURATION = 10 * 1000; 
    public static final long CALL_PHONE_WAKE_DURATION = 10 * 1000;
    
    public static final String ACTION_OCLICK_CONNECTED = "action.oclick.connected";
    public static final String ACTION_OCLICK_DISCONNECTECD = "action.oclick.disconnected";
    
    public static final String ACTION_OCLICK_CALL_PHONE = "aciton.oclick.call.phone";
    public static final String BROADCAST_OCLICK_CALL_PHONE = "broadcast.oclick.call.phone";
    public static final String BROADCAST_OCLICK_CALL_PHONE_CANCEL = "broadcast.oclick.call.phone.cancel";
    
    public static final String BROADCAST_OCLICK_REMOTE_STATE_GOT = "broadcast.oclick.remote.state";
    
    public static final String NFC_CONNECT_INTENT = "com.oppo.wearable.NFC_CONNECT_INTENT";
    public static final String NFC_CONNECT_EXTRA_ADDRESS = "com.oppo.wearable.NFC_CONNECT_EXTRA_ADDRESS";
    
    /**
     * This is a different file from the one ConfigManager uses, so values stored under one name
     * are not seen through the other.
     */
    public static final String SHARED_PREFERENCES_NAME = "Oclick_preferences";
    public static final String MODEL = "OPPO B002";

    
    //--------------------notification--------------
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_MSG = "extra_msg";
    public static final UUID OCLICK_SERVICE_UUID = UUID.fromString("00002200-0000-1000-8000-00805f9b34fb");
    public static final UUID OCLICK_KEY_CHARACTERSTIC_UUID = UUID.fromString("00002201-0000-1000-8000-00805f9b34fb");
    public static final UUID OAD_SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    /**
     * UUID.fromString throws IllegalArgumentException on malformed text, which here would surface
     * when the class is first loaded.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

}
