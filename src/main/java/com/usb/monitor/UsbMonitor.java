/*
 * Turns Android USB broadcasts into calls on an OnDeviceConnectListener. register() creates the
 * permission PendingIntent and the receiver together, and requestPermission() hands that intent to
 * UsbManager. The receiver maps the permission answer, device attach and device detach to listener
 * calls. ctrlBlocks holds a UsbControlBlock for each opened device; each block opens its
 * connection on construction and is closed when its device is detached. register must run before
 * requestPermission, because the intent stays null until then.
 */
package com.usb.monitor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches USB devices through UsbManager: attach and detach, the answer to its own permission
 * request, and one control block per opened device.
 */
public final class UsbMonitor {
    private static final String ACTION_USB_PERMISSION = "com.usb.monitor.USB_PERMISSION";

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    /**
     * Also serves as the registered flag: null means no receiver is registered, which keeps
     * register and unregister from acting twice.
     */
    private PendingIntent mPermissionIntent = null;

    /**
     * Keyed by UsbDevice; the detach branch looks blocks up by the device in the broadcast, so a
     * match depends on UsbDevice equality. This map is public and not synchronized.
     */
    public final Map<UsbDevice, UsbControlBlock> ctrlBlocks = new HashMap<UsbDevice, UsbControlBlock>();

    public interface OnDeviceConnectListener {
        void onAttach();
        void onConnect();
        void onDisconnect();
        void onDetach();
        void onCancel();
    }

    public UsbMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public synchronized void register() {
        if (mPermissionIntent == null) {
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED when it
            // sends the answer; setPackage keeps the broadcast inside this app.
            mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // The attach, detach and permission broadcasts come from the system, so the receiver
            // is registered as exported.
            ContextCompat.registerReceiver(mContext, mUsbReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        }
    }

    public synchronized void unregister() {
        if (mPermissionIntent != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mPermissionIntent = null;
        }
    }

    public List<UsbDevice> getDeviceList() {
        // Returns a new list each call, so changing it does not affect UsbManager.
        return new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values());
    }

    public boolean hasPermission(UsbDevice device) {
        return device != null && mUsbManager.hasPermission(device);
    }

    public void requestPermission(UsbDevice device) {
        // Before register, mPermissionIntent is still null, and the answer would not reach this
        // receiver.
        mUsbManager.requestPermission(device, mPermissionIntent);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // A missing extra counts as a denial and leads to onCancel.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    mListener.onConnect();
                } else {
                    mListener.onCancel();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // remove returns null for a device that was never opened through a block; then
                // only onDetach is called.
                UsbControlBlock block = ctrlBlocks.remove(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
                if (block != null) {
                    block.close();
                    mListener.onDisconnect();
                }
                mListener.onDetach();
            }
        }
    };

    public static final class UsbControlBlock {
        public final WeakReference<UsbDevice> weakDevice;
        public final byte usbType;
        /** How many devices were attached when this block opened its device. */
        public final int connectedDevices;
        private UsbDeviceConnection mConnection;

        public UsbControlBlock(UsbMonitor monitor, UsbDevice device, byte usbType) {
            this.weakDevice = new WeakReference<UsbDevice>(device);
            this.usbType = usbType;
            // Counted once at construction and never updated afterwards.
            this.connectedDevices = monitor.mUsbManager.getDeviceList().size();
            // openDevice yields null when the device cannot be opened, which getFileDescriptor
            // then reports as -1.
            this.mConnection = monitor.mUsbManager.openDevice(device);
        }

        /** The opened connection's descriptor, or -1 when the device could not be opened. */
        public int getFileDescriptor() {
            return mConnection != null ? mConnection.getFileDescriptor() : -1;
        }

        /**
         * Clears the connection after closing it, so a second close does nothing.
         */
        void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }
}
