/*
 * Decodes a key byte into a key code and a click type, then derives an app key number from the
 * two. fromOriginCode unpacks both fields from one raw byte, and fromCodeAndType takes them
 * already separated. Both pass through mapCode, so the app key always agrees with the stored code
 * and type.
 */
package com.oppo.wearable.oclick2.keyevent;

public class OClickKeyEvent {
	public static final byte KEY_TYPE_MASK = 0x0F;
	public static final byte KEY_TYPE_NONE_CLICK = 0x00;
	public static final byte KEY_TYPE_SINGLE_CLICK = 0x01;
	public static final byte KEY_TYPE_DOUBLE_CLICK = 0x02;
	public static final byte KEY_TYPE_LONG_CLICK = 0x03;

	public static final byte KEY_KEYCODE_MASK = 0x70;
	public static final byte KEY_KEYCODE_CENTER = (byte) 0x01;
	public static final byte KEY_KEYCODE_UP = (byte) 0x02;
	public static final byte KEY_KEYCODE_RIGHT = (byte) 0x03;
	public static final byte KEY_KEYCODE_DOWN = (byte) 0x04;
	public static final byte KEY_KEYCODE_LEFT = (byte) 0x05;

	private byte mCode, mType;
	private int mAppKey;

	private OClickKeyEvent(byte code, byte type, int appKey) {
		this.mCode = code;
		this.mType = type;
		this.mAppKey = appKey;
	}

	public static OClickKeyEvent fromOriginCode(byte origin) {
		// Bits 4–6 carry the key code and the low nibble carries the type; for example, origin
		// 0x21 gives code 2 (UP) and type 1 (single click).
		byte code = (byte) ((origin & KEY_KEYCODE_MASK) >> 4);
		byte type = (byte) (origin & KEY_TYPE_MASK);
		int appKey = mapCode(code, type);
		return new OClickKeyEvent(code, type, appKey);
	}

	public static OClickKeyEvent fromCodeAndType(byte code, byte type) {
		int appKey = mapCode(code, type);
		return new OClickKeyEvent(code, type, appKey);
	}

	/**
	 * The app key is the type's base value plus code − 1, so origin 0x21 maps to 319 + 2 − 1 =
	 * 320. Any type outside 0–3 falls through the switch and returns 0.
	 */
	private static int mapCode(byte code, byte type) {
		int appKey = 0;
		switch (type) {
		case KEY_TYPE_SINGLE_CLICK:
			appKey = OClickKeyEvent.KEYCODE_SINGLE + code - 1;
			break;
		case KEY_TYPE_DOUBLE_CLICK:
			appKey = OClickKeyEvent.KEYCODE_DOUBLE + code - 1;
			break;
		case KEY_TYPE_LONG_CLICK:
		// Type 0x00 shares the long-click base, so a long press and its cancel map to the same app
		// key.
		case KEY_TYPE_NONE_CLICK:
			appKey = OClickKeyEvent.KEYCODE_LONG + code - 1;
			break;
		}
		return appKey;
	}

	public byte getCode() {
		return mCode;
	}

	public byte getType() {
		return mType;
	}

	public int getAppKey() {
		return mAppKey;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof OClickKeyEvent) {
			OClickKeyEvent another = (OClickKeyEvent) o;
			// The app key is left out because it is derived from code and type, so equal code and
			// type imply an equal app key.
			if (another.mCode == mCode && another.mType == mType) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Packs the code above the 4-bit type, so it is consistent with equals.
		return mCode * 16 + mType;
	}

	@Override
	public String toString() {
		// A code or type that no case matches leaves its string null, and the concatenation then
		// prints "null".
		String code = null;
		switch (this.mCode) {
		case KEY_KEYCODE_LEFT:
			code = " LEFT ";
			break;
		case KEY_KEYCODE_RIGHT:
			code = " RIGHT ";
			break;
		case KEY_KEYCODE_UP:
			code = " UP ";
			break;
		case KEY_KEYCODE_DOWN:
			code = " DOWN ";
			break;
		case KEY_KEYCODE_CENTER:
			code = " OK ";
			break;
		}
		String type = null;
		switch (this.mType) {
		case KEY_TYPE_SINGLE_CLICK:
			type = " single_click ";
			break;
		case KEY_TYPE_DOUBLE_CLICK:
			type = " double_click ";
			break;
		case KEY_TYPE_LONG_CLICK:
			type = " long_click_pressed ";
			break;
		case KEY_TYPE_NONE_CLICK:
			type = " long_click_cancel ";
			break;
		}
		return code + type;
	}

	// base values for app key codes; the key code (1-based) is added on top
	private static final int KEYCODE_SINGLE = 319;
	/**
	 * With codes 1–5, single clicks span 320–324, double clicks 330–334 and long clicks 340–344,
	 * so the ranges do not overlap.
	 */
	private static final int KEYCODE_DOUBLE = 329;
	private static final int KEYCODE_LONG = 339;
}
