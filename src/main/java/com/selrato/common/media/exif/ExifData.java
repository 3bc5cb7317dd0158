package com.selrato.common.media.exif;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * EXIF tags of an image in three directories (IFD0, the EXIF sub-IFD and GPS) plus an optional
 * JPEG thumbnail, and their encoding as an APP1 segment.
 */
public class ExifData {
    static final int IFD_0 = 0;
    static final int IFD_EXIF = 1;
    static final int IFD_GPS = 2;

    static final short TAG_EXIF_IFD = (short) 0x8769;
    static final short TAG_GPS_IFD = (short) 0x8825;
    static final short TAG_INTEROP_IFD = (short) 0xA005;
    static final short TAG_COMPRESSION = 0x0103;
    static final short TAG_THUMBNAIL_OFFSET = 0x0201;
    static final short TAG_THUMBNAIL_LENGTH = 0x0202;

    // The APP1 payload limit: the 16-bit segment length counts its own two bytes.
    private static final int MAX_APP1_PAYLOAD = 0xffff - 2;
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

    private final ByteOrder mByteOrder;
    private final ArrayList<TreeMap<Integer, ExifTag>> mIfds = new ArrayList<TreeMap<Integer, ExifTag>>();
    private byte[] mThumbnail;

    public ExifData(ByteOrder order) {
        mByteOrder = order;
        for (int i = 0; i < 3; i++) {
            mIfds.add(new TreeMap<Integer, ExifTag>());
        }
    }

    public ByteOrder getByteOrder() {
        return mByteOrder;
    }

    /**
     * Adds an empty tag, replacing any tag with the same id, and returns it for a value. Ids below
     * 0x100 go to the GPS directory, ids from 0x829a (ExposureTime) on to the EXIF one, the rest to
     * IFD0.
     */
    public ExifTag addTag(short tagId) {
        int id = tagId & 0xffff;
        int ifd = id < 0x100 ? IFD_GPS : (id >= 0x829a ? IFD_EXIF : IFD_0);
        ExifTag tag = new ExifTag(tagId, mByteOrder);
        putTag(ifd, tag);
        return tag;
    }

    /** The tag with this id in any directory, or null. */
    public ExifTag getTag(short tagId) {
        for (TreeMap<Integer, ExifTag> ifd : mIfds) {
            ExifTag tag = ifd.get(tagId & 0xffff);
            if (tag != null) return tag;
        }
        return null;
    }

    void putTag(int ifd, ExifTag tag) {
        mIfds.get(ifd).put(tag.getId() & 0xffff, tag);
    }

    public void removeThumbnailData() {
        mThumbnail = null;
    }

    void setThumbnailData(byte[] thumbnail) {
        mThumbnail = thumbnail;
    }

    /**
     * The APP1 payload ("Exif\0\0" and the TIFF structure). The thumbnail is left out when the
     * segment would be too large with it.
     */
    byte[] toApp1Payload() {
        byte[] tiff = toTiff(mThumbnail);
        if (tiff.length + EXIF_HEADER.length > MAX_APP1_PAYLOAD && mThumbnail != null) {
            tiff = toTiff(null);
        }
        byte[] payload = new byte[EXIF_HEADER.length + tiff.length];
        System.arraycopy(EXIF_HEADER, 0, payload, 0, EXIF_HEADER.length);
        System.arraycopy(tiff, 0, payload, EXIF_HEADER.length, tiff.length);
        return payload;
    }

    // Layout: header, IFD0, EXIF IFD, GPS IFD, IFD1 and the thumbnail; offsets from the TIFF start.
    private byte[] toTiff(byte[] thumbnail) {
        TreeMap<Integer, ExifTag> ifd0 = new TreeMap<Integer, ExifTag>(mIfds.get(IFD_0));
        TreeMap<Integer, ExifTag> exif = mIfds.get(IFD_EXIF);
        TreeMap<Integer, ExifTag> gps = mIfds.get(IFD_GPS);
        // Pointer entries are sized now and given their offsets below.
        ExifTag exifPointer = new ExifTag(TAG_EXIF_IFD, mByteOrder);
        ExifTag gpsPointer = new ExifTag(TAG_GPS_IFD, mByteOrder);
        exifPointer.setValue(0);
        gpsPointer.setValue(0);
        if (!exif.isEmpty()) ifd0.put(TAG_EXIF_IFD & 0xffff, exifPointer);
        if (!gps.isEmpty()) ifd0.put(TAG_GPS_IFD & 0xffff, gpsPointer);

        TreeMap<Integer, ExifTag> ifd1 = new TreeMap<Integer, ExifTag>();
        ExifTag thumbOffset = new ExifTag(TAG_THUMBNAIL_OFFSET, mByteOrder);
        if (thumbnail != null) {
            ExifTag compression = new ExifTag(TAG_COMPRESSION, ExifTag.TYPE_SHORT, 1,
                    ByteBuffer.allocate(2).order(mByteOrder).putShort((short) 6).array(),
                    mByteOrder);
            ExifTag thumbLength = new ExifTag(TAG_THUMBNAIL_LENGTH, mByteOrder);
            thumbOffset.setValue(0);
            thumbLength.setValue(thumbnail.length);
            ifd1.put(TAG_COMPRESSION & 0xffff, compression);
            ifd1.put(TAG_THUMBNAIL_OFFSET & 0xffff, thumbOffset);
            ifd1.put(TAG_THUMBNAIL_LENGTH & 0xffff, thumbLength);
        }

        int ifd0Offset = 8;
        int exifOffset = ifd0Offset + ifdSize(ifd0.values());
        int gpsOffset = exifOffset + (exif.isEmpty() ? 0 : ifdSize(exif.values()));
        int ifd1Offset = gpsOffset + (gps.isEmpty() ? 0 : ifdSize(gps.values()));
        int thumbStart = ifd1Offset + (ifd1.isEmpty() ? 0 : ifdSize(ifd1.values()));
        int total = thumbStart + (thumbnail == null ? 0 : thumbnail.length);
        exifPointer.setValue(exifOffset);
        gpsPointer.setValue(gpsOffset);
        if (thumbnail != null) thumbOffset.setValue(thumbStart);

        ByteBuffer b = ByteBuffer.allocate(total).order(mByteOrder);
        b.put(mByteOrder == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
        b.put(mByteOrder == ByteOrder.LITTLE_ENDIAN ? (byte) 'I' : (byte) 'M');
        b.putShort((short) 42);
        b.putInt(ifd0Offset);
        writeIfd(b, ifd0Offset, ifd0.values(), ifd1.isEmpty() ? 0 : ifd1Offset);
        if (!exif.isEmpty()) writeIfd(b, exifOffset, exif.values(), 0);
        if (!gps.isEmpty()) writeIfd(b, gpsOffset, gps.values(), 0);
        if (!ifd1.isEmpty()) {
            writeIfd(b, ifd1Offset, ifd1.values(), 0);
            b.position(thumbStart);
            b.put(thumbnail);
        }
        return b.array();
    }

    private static int ifdSize(Collection<ExifTag> tags) {
        int size = 2 + 12 * tags.size() + 4;
        for (ExifTag tag : tags) {
            int len = tag.getRawValue().length;
            if (len > 4) size += len + (len & 1);
        }
        return size;
    }

    private static void writeIfd(ByteBuffer b, int offset, Collection<ExifTag> tags, int next) {
        int dataOffset = offset + 2 + 12 * tags.size() + 4;
        b.position(offset);
        b.putShort((short) tags.size());
        for (ExifTag tag : tags) {
            byte[] value = tag.getRawValue();
            b.putShort(tag.getId());
            b.putShort(tag.getType());
            b.putInt(tag.getCount());
            if (value.length <= 4) {
                b.put(value);
                for (int i = value.length; i < 4; i++) b.put((byte) 0);
            } else {
                b.putInt(dataOffset);
                int pos = b.position();
                b.position(dataOffset);
                b.put(value);
                b.position(pos);
                dataOffset += value.length + (value.length & 1);
            }
        }
        b.putInt(next);
    }
}
