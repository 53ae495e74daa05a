/*
 * Holds a command as a type byte, a subtype byte and an optional payload, and converts between
 * that object and its raw form. The raw form is two bytes when there is no payload and four bytes
 * when there is one. The constructors build a command from a byte array or a 16-bit int,
 * getCommand parses a raw array back, and both packCommand methods write the same layout.
 */
package com.oppo.wearable.oclick2.util;

public class Command {
    byte mType;
    byte mSubtype;
    byte mPayload[];

    public Command(byte type, byte subtype, byte[] value) {
        this.mType = type;
        this.mSubtype = subtype;
        // A null or empty array leaves mPayload null, so such a command packs to just two bytes.
        if ((value != null) && (value.length > 0)) {
            mPayload = new byte[value.length];
            System.arraycopy(value, 0, mPayload, 0, value.length);
        }
    }

    public Command(byte type, byte subtype, int value) {
        this.mType = type;
        this.mSubtype = subtype;
        // Stores the low 16 bits little-endian, so 0x1234 gives {0x34, 0x12}, and any higher bits
        // are dropped.
        mPayload = new byte[]{(byte) (value & 0xff),
                (byte) ((value >> 8) & 0xff)};
    }

    /**
     * @return the mType
     */
    public byte getType() {
        return mType;
    }

    /**
     * @param mType
     *            the mType to set
     */
    public void setType(byte mType) {
        this.mType = mType;
    }

    /**
     * @return the mSubtype
     */
    public byte getSubtype() {
        return mSubtype;
    }

    /**
     * @param mSubtype
     *            the mSubtype to set
     */
    public void setSubtype(byte mSubtype) {
        this.mSubtype = mSubtype;
    }

    /**
     * @return the mPayload
     */
    public byte[] getPayload() {
        return mPayload;
    }

    /**
     * @param mPayload
     *            the mPayload to set
     */
    public void setPayload(byte[] mPayload) {
        this.mPayload = mPayload;
    }

    public Command getCommand(byte[] value) {
        Command cmd = null;
        if (value != null) {
            // Null input, or any length other than 2 or 4, yields null.
            if (value.length == 4) {
                cmd = new Command(value[0], value[1],
                        new byte[] { value[2], value[3] });
            } else if (value.length == 2) {
                cmd = new Command(value[0], value[1], null);
            }
        }
        return cmd;
    }

    public byte[] packCommand() {
        byte[] cmd;
        if (mPayload != null) {
            cmd = new byte[4];
            cmd[0] = mType;
            cmd[1] = mSubtype;
            // Only the first two payload bytes are packed, so the payload needs at least two bytes
            // or arraycopy throws.
            System.arraycopy(mPayload, 0, cmd, 2, 2);
        } else {
            cmd = new byte[] { mType, mSubtype };
        }
        return cmd;
    }

    public static byte[] packCommand(Command cmd) {
        byte[] result;
        if (cmd.getPayload() != null) {
            result = new byte[4];
            result[0] = cmd.getType();
            result[1] = cmd.getSubtype();
            System.arraycopy(cmd.getPayload(), 0, result, 2, 2);
        } else {
            result = new byte[] { cmd.mType, cmd.mSubtype };
        }
        return result;
    }
}
