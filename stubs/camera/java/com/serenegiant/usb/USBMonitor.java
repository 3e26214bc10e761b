/*
 * Stand-in for the UVC camera library's USB monitor: watches the host's USB attach/detach
 * broadcasts, asks UsbManager for permission, and reports to a listener on the main thread.
 */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches USB devices for one listener. Every listener call is posted to the main thread, except
 * onDisconnect for a closed control block, which is called at once on the closing thread (the
 * camera handler closes on the main thread; unregister would drop a posted call).
 */
public final class USBMonitor {

    /**
     * Action of the PendingIntent given to UsbManager.requestPermission. The answer carries
     * UsbManager.EXTRA_DEVICE and UsbManager.EXTRA_PERMISSION_GRANTED; a run without a system
     * dialog sends it itself to grant or refuse.
     */
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.usb.action.USB_PERMISSION";

    /** Device events, called on the main thread. */
    public interface OnDeviceConnectListener {
        /** A device was attached, or was already attached when register() was called. */
        void onAttach(UsbDevice device);

        /** A device was detached. */
        void onDettach(UsbDevice device);

        /** Permission is held for the device; ctrlBlock gives access to it. */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        /** A connected device went away (called before onDettach), or its control block was closed. */
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        /** Permission for the device was refused. */
        void onCancel(UsbDevice device);
    }

    /** Access to one permitted device. */
    public static final class UsbControlBlock {
        private final USBMonitor mMonitor;
        private final UsbDevice mDevice;

        UsbControlBlock(USBMonitor monitor, UsbDevice device) {
            mMonitor = monitor;
            mDevice = device;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        /** Disconnects the device: onDisconnect, unless the monitor no longer holds this block. */
        public void close() {
            mMonitor.onClosed(this);
        }
    }

    private final Context mContext;
    private final OnDeviceConnectListener mListener;
    private final UsbManager mUsbManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Connected devices by device name. */
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    /** Names of devices whose permission request is unanswered. */
    private final Set<String> mPendingRequests = new HashSet<>();
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = deviceOf(intent);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                post(() -> mListener.onAttach(device));
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                onDetached(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                onPermissionAnswer(device,
                        intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Starts listening for attach, detach and permission broadcasts and reports each device
     * already attached through onAttach.
     */
    public synchronized void register() {
        if (mRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mRegistered = true;
        for (UsbDevice device : attachedDevices()) {
            post(() -> mListener.onAttach(device));
        }
    }

    /** Stops listening; events not yet delivered are dropped. */
    public synchronized void unregister() {
        if (!mRegistered) {
            return;
        }
        mRegistered = false;
        mContext.unregisterReceiver(mReceiver);
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /** Unregisters and forgets connected devices and pending requests. */
    public synchronized void destroy() {
        unregister();
        mCtrlBlocks.clear();
        mPendingRequests.clear();
    }

    /** The attached devices that match filter (all of them for a null filter). */
    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> result = new ArrayList<>();
        for (UsbDevice device : attachedDevices()) {
            if (filter == null || filter.matches(device)) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Connects to the device: at once when permission is already held, otherwise after the
     * answer to UsbManager.requestPermission (onConnect when granted, onCancel when refused).
     */
    public synchronized void requestPermission(UsbDevice device) {
        if (device == null) {
            return;
        }
        if (mUsbManager.hasPermission(device)) {
            connect(device);
            return;
        }
        mPendingRequests.add(device.getDeviceName());
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        // Mutable, so the system can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
        PendingIntent answer = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mUsbManager.requestPermission(device, answer);
    }

    private synchronized void onPermissionAnswer(UsbDevice device, boolean granted) {
        if (!mPendingRequests.remove(device.getDeviceName())) {
            return; // not asked by this monitor
        }
        if (granted) {
            connect(device);
        } else {
            post(() -> mListener.onCancel(device));
        }
    }

    private synchronized void connect(UsbDevice device) {
        UsbControlBlock ctrlBlock = new UsbControlBlock(this, device);
        mCtrlBlocks.put(device.getDeviceName(), ctrlBlock);
        post(() -> mListener.onConnect(device, ctrlBlock, true));
    }

    private void onClosed(UsbControlBlock ctrlBlock) {
        synchronized (this) {
            if (!mCtrlBlocks.remove(ctrlBlock.getDevice().getDeviceName(), ctrlBlock)) {
                return;
            }
        }
        mListener.onDisconnect(ctrlBlock.getDevice(), ctrlBlock);
    }

    private synchronized void onDetached(UsbDevice device) {
        mPendingRequests.remove(device.getDeviceName());
        UsbControlBlock ctrlBlock = mCtrlBlocks.remove(device.getDeviceName());
        if (ctrlBlock != null) {
            post(() -> mListener.onDisconnect(device, ctrlBlock));
        }
        post(() -> mListener.onDettach(device));
    }

    /** Attached devices, sorted by device name. */
    private List<UsbDevice> attachedDevices() {
        Map<String, UsbDevice> devices = mUsbManager.getDeviceList();
        List<String> names = new ArrayList<>(devices.keySet());
        Collections.sort(names);
        List<UsbDevice> result = new ArrayList<>();
        for (String name : names) {
            result.add(devices.get(name));
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    private static UsbDevice deviceOf(Intent intent) {
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }

    private void post(Runnable event) {
        mMainHandler.post(event);
    }
}
