package com.oppo.wearable.oclick2.keyevent;

public class ActionConst {

    /**
     * Events are built from a key code then a click type; the same key means different actions
     * under different types, e.g. the center key is play/pause on a single click, call on a double
     * click and camera on a long click.
     */
    public static final OClickKeyEvent CALL_PHONE = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_CENTER, OClickKeyEvent.KEY_TYPE_DOUBLE_CLICK);
    // =============Music===============//
    public static final OClickKeyEvent MUSIC_PALY_PAUSE = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_CENTER, OClickKeyEvent.KEY_TYPE_SINGLE_CLICK);
    public static final OClickKeyEvent MUSIC_PALY_PRE = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_LEFT, OClickKeyEvent.KEY_TYPE_SINGLE_CLICK);
    public static final OClickKeyEvent MUSIC_PALY_NEXT = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_RIGHT, OClickKeyEvent.KEY_TYPE_SINGLE_CLICK);
    public static final OClickKeyEvent VOLUME_UP = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_UP, OClickKeyEvent.KEY_TYPE_SINGLE_CLICK);
    public static final OClickKeyEvent VOLUME_DOWN = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_DOWN, OClickKeyEvent.KEY_TYPE_SINGLE_CLICK);
    public static final OClickKeyEvent OPEN_CAMERA = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_CENTER, OClickKeyEvent.KEY_TYPE_LONG_CLICK);
    /**
     * A long click on the left, right, up and down keys marks the start of a held action; the
     * matching end events reuse the key with the none-click type.
     */
    public static final OClickKeyEvent MUSIC_BACKWARD_START = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_LEFT, OClickKeyEvent.KEY_TYPE_LONG_CLICK);
    public static final OClickKeyEvent MUSIC_FORWARD_START = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_RIGHT, OClickKeyEvent.KEY_TYPE_LONG_CLICK);
    public static final OClickKeyEvent VOLUME_SUCCESSIVE_UP_START = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_UP, OClickKeyEvent.KEY_TYPE_LONG_CLICK);
    public static final OClickKeyEvent VOLUME_SUCCESSIVE_DOWN_START = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_DOWN, OClickKeyEvent.KEY_TYPE_LONG_CLICK);
    /**
     * The none-click type ends the held action begun by the long click on the same key, so each
     * start constant needs a matching end constant.
     */
    public static final OClickKeyEvent MUSIC_BACKWARD_END = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_LEFT, OClickKeyEvent.KEY_TYPE_NONE_CLICK);
    public static final OClickKeyEvent MUSIC_FORWARD_END = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_RIGHT, OClickKeyEvent.KEY_TYPE_NONE_CLICK);
    public static final OClickKeyEvent VOLUME_SUCCESSIVE_UP_END = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_UP, OClickKeyEvent.KEY_TYPE_NONE_CLICK);
    public static final OClickKeyEvent VOLUME_SUCCESSIVE_DOWN_END = OClickKeyEvent.fromCodeAndType(
            OClickKeyEvent.KEY_KEYCODE_DOWN, OClickKeyEvent.KEY_TYPE_NONE_CLICK);
    
    public static final String ACTION_SERVICE_MUSIC_TOGGLE_PAUSE = "com.oppo.music.service.togglepause";
    public static final String ACTION_SERVICE_MUSIC_PREVIOUS = "com.oppo.music.service.previous";
    public static final String ACTION_SERVICE_MUSIC_NEXT = "com.oppo.music.service.next";
    public static final String ACTION_SERVICE_SEEK_START = "com.oppo.music.service.seek.start";
    public static final String ACTION_SERVICE_SEEK_END = "com.oppo.music.service.seek.end";
    public static final String EXTRA_SERVICE_SEEK_DIRECTION = "com.oppo.music.service.seek.direction";
    /**
     * Values for EXTRA_SERVICE_SEEK_DIRECTION sent with the seek start and end actions.
     */
    public static final int SEEK_DIRECTION_PRE = 0;
    public static final int SEEK_DIRECTION_NEXT = 1;

    /**
     * Package names listed apart from music handling.
     */
    public static final String[] OClickAppExceptMusic = new String[] { "com.oppo.camera",
            "com.android.dialer", "com.oppo.video", "com.oppo.speechassist" };

}
