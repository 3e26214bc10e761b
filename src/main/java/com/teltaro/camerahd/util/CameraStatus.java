/*
 * Process-wide boolean flags kept in mutable static fields, each starting false and read or set
 * without synchronization.
 */
package com.teltaro.camerahd.util;

public class CameraStatus {
    public static boolean isSpecificCameraA = false;
    public static boolean isSpecificCameraB = false;
    public static boolean isConnect = false;
    public static boolean hasCameraPermission = false;
    public static boolean userAgreePrivacy = false;
    public static boolean startMainActivity = false;

    /**
     * Throws even when called reflectively, so no instance ever exists.
     */
    private CameraStatus() {
        throw new AssertionError();
    }
}
