/*
 * Scans a JPEG's marker segments after the start-of-image marker, skipping each by its length,
 * until an APP1 segment starting with "Exif\0\0" turns up or the scan or image ends. The TIFF
 * structure after that header becomes ExifData. Its byte-order mark sets the buffer order, and
 * IFD0 is read with its EXIF and GPS directories nested through pointer tags. The directory IFD0
 * links to is searched only for the thumbnail's offset and length. Every stored offset counts from
 * the TIFF start, so base is added to each.
 */
package com.selrato.common.media.exif;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the EXIF APP1 segment of a JPEG stream. A JPEG without one gives empty data.
 */
public class ExifReader {

    public ExifReader() {
    }

    /**
     * Throws IOException when the stream doesn't begin with 0xFFD8, a marker lacks the 0xFF high
     * byte or a segment length is below 2.
     */
    public ExifData read(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(new BufferedInputStream(in));
        if (din.readUnsignedShort() != 0xffd8) {
            throw new IOException("not a JPEG stream");
        }
        while (true) {
            int marker = din.readUnsignedShort();
            if ((marker & 0xff00) != 0xff00) {
                throw new IOException("bad JPEG marker: " + Integer.toHexString(marker));
            }
            // Start of scan or end of image: no EXIF before the image data.
            if (marker == 0xffda || marker == 0xffd9) break;
            // The length field counts its own two bytes, so a value of 2 gives an empty segment.
            int length = din.readUnsignedShort() - 2;
            if (length < 0) throw new IOException("bad segment length");
            byte[] segment = new byte[length];
            din.readFully(segment);
            // Over 14 bytes leaves room for the 6-byte header and the 8-byte TIFF header that
            // parseTiff reads before its try block.
            if (marker == 0xffe1 && length > 14 && segment[0] == 'E' && segment[1] == 'x'
                    && segment[2] == 'i' && segment[3] == 'f' && segment[4] == 0 && segment[5] == 0) {
                return parseTiff(segment, 6);
            }
        }
        return new ExifData(ByteOrder.BIG_ENDIAN);
    }

    private static ExifData parseTiff(byte[] seg, int base) throws IOException {
        ByteOrder order;
        if (seg[base] == 'I' && seg[base + 1] == 'I') {
            order = ByteOrder.LITTLE_ENDIAN;
        } else if (seg[base] == 'M' && seg[base + 1] == 'M') {
            order = ByteOrder.BIG_ENDIAN;
        } else {
            throw new IOException("bad TIFF byte order");
        }
        ByteBuffer b = ByteBuffer.wrap(seg).order(order);
        if (b.getShort(base + 2) != 42) throw new IOException("bad TIFF header");
        ExifData data = new ExifData(order);
        try {
            // The returned value is IFD0's next-directory offset, where the thumbnail tags live; 0
            // means there is none.
            int ifd1 = readIfd(data, b, base, b.getInt(base + 4), ExifData.IFD_0);
            if (ifd1 > 0) readThumbnail(data, b, base, ifd1);
        } catch (IndexOutOfBoundsException e) {
            // A truncated directory keeps what was read before it.
        }
        return data;
    }

    // Reads one directory into ifd and returns the offset of the next one (0 for none).
    private static int readIfd(ExifData data, ByteBuffer b, int base, int offset, int ifd) {
        int start = base + offset;
        int n = b.getShort(start) & 0xffff;
        for (int i = 0; i < n; i++) {
            int e = start + 2 + 12 * i;
            short id = b.getShort(e);
            short type = b.getShort(e + 2);
            int count = b.getInt(e + 4);
            // Pointer tags are not stored; their directories are read in place.
            if (id == ExifData.TAG_EXIF_IFD) {
                readIfd(data, b, base, b.getInt(e + 8), ExifData.IFD_EXIF);
                continue;
            } else if (id == ExifData.TAG_GPS_IFD) {
                readIfd(data, b, base, b.getInt(e + 8), ExifData.IFD_GPS);
                continue;
            } else if (id == ExifData.TAG_INTEROP_IFD) {
                continue;
            }
            // For example, RATIONAL with count 2 gives 16 bytes, while an unknown type gives 0 and
            // the entry is skipped.
            int size = count * ExifTag.typeSize(type);
            if (size <= 0 || count < 0) continue;
            // Values of up to 4 bytes sit in the entry's own value field; larger ones lie at the
            // stored offset.
            int pos = size <= 4 ? e + 8 : base + b.getInt(e + 8);
            // A value reaching past the segment is skipped rather than thrown.
            if (pos < 0 || pos + size > b.capacity()) continue;
            byte[] value = new byte[size];
            System.arraycopy(b.array(), pos, value, 0, size);
            data.putTag(ifd, new ExifTag(id, type, count, value, b.order()));
        }
        return b.getInt(start + 2 + 12 * n);
    }

    private static void readThumbnail(ExifData data, ByteBuffer b, int base, int offset) {
        int start = base + offset;
        int n = b.getShort(start) & 0xffff;
        int thumbOffset = -1, thumbLength = -1;
        for (int i = 0; i < n; i++) {
            int e = start + 2 + 12 * i;
            short id = b.getShort(e);
            if (id == ExifData.TAG_THUMBNAIL_OFFSET) thumbOffset = b.getInt(e + 8);
            if (id == ExifData.TAG_THUMBNAIL_LENGTH) thumbLength = b.getInt(e + 8);
        }
        // The thumbnail is kept only when both tags were found with positive values and its bytes
        // fit inside the segment.
        if (thumbOffset > 0 && thumbLength > 0 && base + thumbOffset + thumbLength <= b.capacity()) {
            byte[] thumb = new byte[thumbLength];
            System.arraycopy(b.array(), base + thumbOffset, thumb, 0, thumbLength);
            data.setThumbnailData(thumb);
        }
    }
}
