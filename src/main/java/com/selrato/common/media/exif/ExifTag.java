package com.selrato.common.media.exif;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One EXIF entry: tag id, TIFF type, count and the raw value bytes in the data's byte order.
 */
public class ExifTag {
    public static final short TYPE_BYTE = 1;
    public static final short TYPE_ASCII = 2;
    public static final short TYPE_SHORT = 3;
    public static final short TYPE_LONG = 4;
    public static final short TYPE_RATIONAL = 5;
    public static final short TYPE_UNDEFINED = 7;
    public static final short TYPE_SLONG = 9;
    public static final short TYPE_SRATIONAL = 10;

    private static final String DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    private final short mId;
    private final ByteOrder mOrder;
    private short mType;
    private int mCount;
    private byte[] mValue = new byte[0];

    ExifTag(short id, ByteOrder order) {
        mId = id;
        mOrder = order;
    }

    ExifTag(short id, short type, int count, byte[] value, ByteOrder order) {
        this(id, order);
        mType = type;
        mCount = count;
        mValue = value;
    }

    public short getId() {
        return mId;
    }

    public short getType() {
        return mType;
    }

    public int getCount() {
        return mCount;
    }

    /** The value bytes as stored, in the byte order of the ExifData. */
    public byte[] getRawValue() {
        return mValue;
    }

    /** Sets a single LONG value. */
    public boolean setValue(int v) {
        mType = TYPE_LONG;
        mCount = 1;
        mValue = ByteBuffer.allocate(4).order(mOrder).putInt(v).array();
        return true;
    }

    /** Sets an ASCII value, NUL-terminated as EXIF asks. */
    public boolean setValue(String v) {
        if (v == null) return false;
        byte[] chars = v.getBytes(Charset.forName("US-ASCII"));
        mType = TYPE_ASCII;
        mCount = chars.length + 1;
        mValue = new byte[mCount];
        System.arraycopy(chars, 0, mValue, 0, chars.length);
        return true;
    }

    /** Sets a date-time as local "yyyy:MM:dd HH:mm:ss". */
    public boolean setTimeValue(long time) {
        return setValue(new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(time)));
    }

    /** Bytes per component of a TIFF type, 0 for an unknown type. */
    static int typeSize(short type) {
        switch (type) {
            case TYPE_BYTE:
            case TYPE_ASCII:
            case TYPE_UNDEFINED:
            case 6: // SBYTE
                return 1;
            case TYPE_SHORT:
            case 8: // SSHORT
                return 2;
            case TYPE_LONG:
            case TYPE_SLONG:
            case 11: // FLOAT
                return 4;
            case TYPE_RATIONAL:
            case TYPE_SRATIONAL:
            case 12: // DOUBLE
                return 8;
            default:
                return 0;
        }
    }

    @Override
    public String toString() {
        return String.format("tag 0x%04x type %d count %d", mId & 0xffff, mType, mCount);
    }
}
