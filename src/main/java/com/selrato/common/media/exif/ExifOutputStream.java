package com.selrato.common.media.exif;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes a JPEG stream through, putting the EXIF APP1 segment of the set data right after the
 * start-of-image marker. Any other stream is passed through unchanged.
 */
public class ExifOutputStream extends FilterOutputStream {
    private ExifData mExifData;
    private final byte[] mHead = new byte[2];
    private int mHeadCount;
    private boolean mPassThrough;

    public ExifOutputStream(OutputStream out) {
        super(out);
    }

    public void setExifData(ExifData d) {
        mExifData = d;
    }

    @Override
    public void write(int oneByte) throws IOException {
        write(new byte[] {(byte) oneByte}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0 && !mPassThrough) {
            mHead[mHeadCount++] = buffer[offset++];
            length--;
            if (mHeadCount == 2) {
                out.write(mHead, 0, 2);
                if ((mHead[0] & 0xff) == 0xff && (mHead[1] & 0xff) == 0xd8 && mExifData != null) {
                    byte[] payload = mExifData.toApp1Payload();
                    int len = payload.length + 2;
                    out.write(new byte[] {(byte) 0xff, (byte) 0xe1, (byte) (len >> 8), (byte) len});
                    out.write(payload);
                }
                mPassThrough = true;
            }
        }
        if (length > 0) {
            out.write(buffer, offset, length);
        }
    }

    @Override
    public void flush() throws IOException {
        // A stream shorter than the marker goes out as it is.
        if (!mPassThrough && mHeadCount > 0) {
            out.write(mHead, 0, mHeadCount);
            mPassThrough = true;
        }
        out.flush();
    }
}
