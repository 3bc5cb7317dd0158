/*
 * Java wrapper around a native capture object whose address is stored in nativeObj, with each
 * instance method passing that address to a matching static native function. Instances are built
 * from a camera index, with no arguments, or from an existing native address; they then read or
 * grab and retrieve frames into Bitmaps and get or set numeric properties by id. The native object
 * is released through release and deleted separately in finalize.
 */
package com.selrato.tenmate.fusionpictures.image;

import android.graphics.Bitmap;

import com.selrato.common.Utils;
import com.selrato.common.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

/**
* The class provides a native API for capturing video from cameras.
*/
public class VideoCapture {
    public static native void nativeDecodeYUV420(byte[]input, int[] output, int w, int h);
	/**
	 * Assigned once by whichever constructor runs, and passed unchanged to every native call.
	 */
	protected final long nativeObj;
	
    /**
     * Wraps a native object that already exists instead of creating a new one.
     */
    protected VideoCapture(long addr) {
        nativeObj = addr;
    }

    private static native long n_VideoCapture();

    public VideoCapture() {
        nativeObj = n_VideoCapture();
    }

    private static native boolean n_grab(long nativeObj);

    public boolean grab() {
        return n_grab(nativeObj);
    }

    private static native boolean n_isOpened(long nativeObj);

    public boolean isOpened() {
        return n_isOpened(nativeObj);
    }

    private static native boolean n_open(long nativeObj, int index);

    private static native boolean n_open(long nativeObj, String filename);

    public boolean open(int index) {
        return n_open(nativeObj, index);
    }

    private static native boolean n_read(long nativeObj, Bitmap out);

    public boolean read(Bitmap out) {

        return n_read(nativeObj, out);
    }

    private static native void n_release(long nativeObj);

    public void release() {
        n_release(nativeObj);
    }

    private static native boolean n_retrieve(long nativeObj, Bitmap out,
            int idx);

    public boolean retrieve(Bitmap out, int idx) {
        return n_retrieve(nativeObj, out, idx);
    }

    private static native boolean n_set(long nativeObj, int propId, double value);

    public boolean set(int propId, double value) {
        return n_set(nativeObj, propId, value);
    }

    public VideoCapture(int cameraIndex) {
    	nativeObj = n_VideoCapture(cameraIndex);
    }

    private static native long n_VideoCapture(int cameraIndex);

    private static native long n_VideoCapture(String filename);

    @Override
    protected void finalize() throws Throwable {
        // Runs when the garbage collector finalizes the wrapper, separately from any release call
        // the owner made earlier.
        n_delete(nativeObj);
        super.finalize();
    }

    private static native void n_delete(long nativeObj);

	public double get(int propId) {

        return n_get(nativeObj, propId);
    }

    private static native double n_get(long nativeObj, int propId);

    private static native String n_getSupportedPreviewSizes(long nativeObj);

    public List<int[]> getSupportedPreviewSizes() {
        // The native string is a comma-separated list of WxH sizes, for example "640x480,320x240"
        // becomes {640,480} and {320,240}.
        String[] sizesStr = n_getSupportedPreviewSizes(nativeObj).split(",");
        LogUtil.d("VideoCapture", "getSupportedPreviewSizes: (" + Utils.join("),(", (Object[]) sizesStr) + ")");
        List<int[]> result = new LinkedList<int[]>();
        for (String str : sizesStr) {
            String[] wh = str.split("x"); // Ex: 1440x1080
            // Each part is parsed as a double and then cast, so a fractional value is truncated,
            // for example "640.0" becomes 640.
            result.add(new int[] {
                                (int)Double.parseDouble(wh[0]),
                                (int)Double.parseDouble(wh[1]) });
        }
        return result;
    }

    private static native void n_setRotation(long nativeObj, int rotation);

    public void setRotation(int rotation) {
        n_setRotation(nativeObj, rotation);
    }
}
