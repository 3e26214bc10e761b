/*
 * Stand-in for the UVC camera library's camera driver: reports the stand-in camera's frame
 * sizes as the library's "formats" JSON. There is no native driver behind it.
 */
package com.serenegiant.usb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in camera. It offers one frame format (MJPEG) in the sizes of {@link #SUPPORTED_SIZES}.
 */
public class UVCCamera {

    /** The stand-in camera's frame sizes as {width, height}, smallest first. */
    public static final int[][] SUPPORTED_SIZES = {{640, 480}, {800, 600}, {1280, 720}};

    /** UVC descriptor subtype of the MJPEG format. */
    private static final int FORMAT_TYPE_MJPEG = 6;
    /** 1-based index of the default size in SUPPORTED_SIZES. */
    private static final int DEFAULT_SIZE_INDEX = 1;

    private USBMonitor.UsbControlBlock mCtrlBlock;

    public UVCCamera() {
    }

    /**
     * Opens the camera through ctrlBlock and returns its sizes as
     * {"formats":[{"index":1,"type":6,"default":1,"size":["640x480",...]}]}.
     */
    public synchronized String getCameraSupportSize(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) {
            throw new IllegalArgumentException("ctrlBlock is null");
        }
        mCtrlBlock = ctrlBlock;
        try {
            JSONArray sizes = new JSONArray();
            for (int[] size : SUPPORTED_SIZES) {
                sizes.put(size[0] + "x" + size[1]);
            }
            JSONObject format = new JSONObject();
            format.put("index", 1);
            format.put("type", FORMAT_TYPE_MJPEG);
            format.put("default", DEFAULT_SIZE_INDEX);
            format.put("size", sizes);
            JSONObject root = new JSONObject();
            root.put("formats", new JSONArray().put(format));
            return root.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the camera. */
    public synchronized void close() {
        mCtrlBlock = null;
    }
}
