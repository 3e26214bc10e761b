/*
 * Stand-in for the UVC camera library's camera chooser dialog: only its parent interface, which
 * an activity implements to offer its USB monitor and to hear the dialog's result.
 */
package com.serenegiant.usb;

/**
 * Holder of {@link CameraDialogParent}; the stand-in shows no dialog.
 */
public final class CameraDialog {

    private CameraDialog() {
    }

    /** Implemented by the activity that owns the USB monitor. */
    public interface CameraDialogParent {
        /** The monitor the dialog lists devices from. */
        USBMonitor getUSBMonitor();

        /** Called when the dialog closes; canceled is true when no camera was chosen. */
        void onDialogResult(boolean canceled);
    }
}
