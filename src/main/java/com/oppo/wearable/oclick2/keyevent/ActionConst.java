package com.oppo.wearable.oclick2.keyevent;

public class ActionConst {

    /**
     * Events are built from a code byte then a type byte; the same code means different actions
     * under different types, e.g. code 1 is play/pause with type 1, call with type 2 and camera
     * with type 3.
     */
    public static final OClickKeyEvent CALL_PHONE = OClickKeyEvent.fromCodeAndType((byte) 1,
            (byte) 2);
    // =============Music===============//
    public static final OClickKeyEvent MUSIC_PALY_PAUSE = OClickKeyEvent.fromCodeAndType(
            (byte) 1, (byte) 1);
    public static final OClickKeyEvent MUSIC_PALY_PRE = OClickKeyEvent.fromCodeAndType(
            (byte) 5, (byte) 1);
    public static final OClickKeyEvent MUSIC_PALY_NEXT = OClickKeyEvent.fromCodeAndType(
            (byte) 3, (byte) 1);
    public static final OClickKeyEvent VOLUME_UP = OClickKeyEvent.fromCodeAndType(
            (byte) 2, (byte) 1);
    public static final OClickKeyEvent VOLUME_DOWN = OClickKeyEvent.fromCodeAndType(
            (byte) 4, (byte) 1);
    public static final OClickKeyEvent OPEN_CAMERA = OClickKeyEvent.fromCodeAndType(
            (byte) 1, (byte) 3);
    /**
     * With type 3 and codes 5, 3, 2, 4, these mark the start of a held action; the matching end
     * events reuse the code with type 0.
     */
    public static final OClickKeyEvent MUSIC_BACKWARD_START = OClickKeyEvent.fromCodeAndType((byte) 5, (byte) 3);
    public static final OClickKeyEvent MUSIC_FORWARD_START = OClickKeyEvent.fromCodeAndType((byte) 3, (byte) 3);
    public static final OClickKeyEvent VOLUME_SUCCESSIVE_UP_START = OClickKeyEvent.fromCodeAndType((byte) 2, (byte) 3);
    public static final OClickKeyEvent VOLUME_SUCCESSIVE_DOWN_START = OClickKeyEvent.fromCodeAndType((byte) 4, (byte) 3);
    /**
     * Type 0 ends the held action begun by the type 3 event with the same code, so each start
     * constant needs a matching end constant.
     */
    public static final OClickKeyEvent MUSIC_BACKWARD_END = OClickKeyEvent.fromCodeAndType((byte) 5, (byte) 0);
    public static final OClickKeyEvent MUSIC_FORWARD_END = OClickKeyEvent.fromCodeAndType((byte) 3, (byte) 0);
    public static final OClickKeyEvent VOLUME_SUCCESSIVE_UP_END = OClickKeyEvent.fromCodeAndType((byte) 2, (byte) 0);
    public static final OClickKeyEvent VOLUME_SUCCESSIVE_DOWN_END = OClickKeyEvent.fromCodeAndType((byte) 4, (byte) 0);
    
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
