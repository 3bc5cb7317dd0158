package com.selrato.device;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the device's media framework reading a video: only the duration in the movie
 * header (moov/mvhd) of an mp4 file is read. It also writes a small mp4 file that holds just
 * such a header, as the video file of the starts and tests.
 */
public final class Mp4Video {
    private Mp4Video() {
    }

    /** Writes an mp4 file of ftyp and moov/mvhd boxes giving the duration, no media data. */
    public static void write(File file, int durationMs) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            out.writeInt(8 + 8 + 100);
            out.writeBytes("moov");
            out.writeInt(8 + 100);
            out.writeBytes("mvhd");
            out.writeInt(0); // version 0, no flags
            out.writeInt(0); // creation time
            out.writeInt(0); // modification time
            out.writeInt(1000); // time scale: ms
            out.writeInt(durationMs);
            out.write(new byte[100 - 20]); // rate, volume, matrix and the rest left 0
        }
    }

    /** The duration in ms given by the movie header, or 0 when there is none. */
    public static int durationMs(File file) {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            long moov = find(f, 0, f.length(), "moov");
            long mvhd = moov < 0 ? -1 : find(f, moov, f.length(), "mvhd");
            if (mvhd < 0) return 0;
            f.seek(mvhd);
            int version = f.read();
            f.skipBytes(3 + (version == 1 ? 16 : 8));
            long timeScale = f.readInt() & 0xffffffffL;
            long duration = version == 1 ? f.readLong() : f.readInt() & 0xffffffffL;
            return timeScale == 0 ? 0 : (int) (duration * 1000 / timeScale);
        } catch (IOException e) {
            return 0;
        }
    }

    // The start of the content of the first box of the type among the boxes in [start, end), or -1.
    private static long find(RandomAccessFile f, long start, long end, String type)
            throws IOException {
        byte[] name = new byte[4];
        for (long pos = start; pos + 8 <= end; ) {
            f.seek(pos);
            long size = f.readInt() & 0xffffffffL;
            f.readFully(name);
            int header = 8;
            if (size == 1) {
                size = f.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (type.equals(new String(name, "US-ASCII"))) return pos + header;
            if (size < header) return -1;
            pos += size;
        }
        return -1;
    }
}
