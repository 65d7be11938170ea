/*
 * Wraps a native iris-capture library for Android. It loads the JNI libraries, resolves a license
 * location, and connects a USB iris camera, two preview surfaces and capture start/stop calls to
 * native code. Callers normally get the singleton from getInstance, which registers a USB monitor
 * and initialises the license. Then setPreviewLayout, setCamera, startCapture, getResultImages and
 * stopCapture follow, and startCapture needs setCamera to have stored a camera first. setCamera
 * picks the first supported USB device, checks permissions and hands its file descriptor to native
 * code, while the preview callback and facing flag move through IrisCamera by reflection. Native
 * events return through onEventFromNative into CaptureHandler, which forwards error notifications
 * to the OnCaptureListener.
 */
package com.evbefen.mqel704;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evbefen.irienvoy.IriEnvoyConnectListener;
import com.evbefen.irienvoy.driver.UsbNotification;
import com.evbefen.irienvoy.driver.UsbProductId;
import com.usb.monitor.UsbMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds one native capture context per instance. The singleton path also owns the USB monitor and
 * notification helper, while the public constructor sets up only the native side.
 */
public class IrisCapture
{
    /**
     * Created only by the singleton constructor, or swapped by getInstance and updateUSBMonitor.
     * It stays null for instances from the public constructor, which makes scanDevices return 1.
     */
    private UsbMonitor mUsbMonitor;
    private Context mContext;
    protected IrisCamera mIrisCamera = null;
    private NativeHelperImpl mNativeHelper;
    /**
     * Passed unchanged to NativeHelperImpl and finalizeNative; no Java code in this class assigns
     * it.
     */
    private long mJniContext;
    private OnCaptureListener mCaptureListener;

    /**
     * Returns a new CaptureSetting on each call, and all of them share one native helper, so
     * settings made through any of them reach the same native context.
     */
    public CaptureSetting getCaptureSetting()
    {
        return new CaptureSetting(mNativeHelper);
    }

    /**
     * Handed to native code through setCaptureListenerNative. The int constants are the message
     * codes used as the code argument and in CaptureHandler's switch.
     */
    public interface OnCaptureListener
    {
        int MSG_ERROR                   = 1;
        int MSG_CAPTURE_RESTARTING      = 2;
        int MSG_CAPTURE_RESTART_FAILED  = 3;
        int MSG_CAPTURE_STATUS_CHANGED  = 4;
        int MSG_ENROLL_PERCENTAGE       = 5;
        int MSG_CAPTURE_STATUS          = 6;
        int MSG_CAPTURE_CREATED         = 15;
        int MSG_INDICATION              = 16;

        int onCaptureNotify(int code, int value);
    }

    /**
     * Values for the captureFor argument of startCapture, passed on unchanged to native code.
     */
    public static final int CAPTURE_FOR_VERIFYING           = 0x01;
    public static final int CAPTURE_FOR_IDENTIFYING         = 0x03;
    public static final int CAPTURE_FOR_ENROLLMENT_LIVE     = 0x04;

    private ILicenseFailCallBack mLicenseFailCallBack = null;
    RealPreviewView mRealPreviewView;
    private DummyPreviewView mDummyPreview;
    private FrameLayout mPreviewLayout;
    private FrameLayout mDummyLayout;
    CameraPreviewCallback mPreviewCallback;
    private CaptureHandler mCaptureHandler;
    /**
     * Reset to 0 by each startCapture; nothing else in this class changes it.
     */
    int mCaptureState = 0;
    private String mLicenseDir = null;

    //singleton
    private static IrisCapture sInstance = null;

    private native int nativeInit(String licensePath, String strSerial, String nativeLibraryDir);

    public static int getSdkVersion() { return 33640094; }

    public static String getSdkDescription() { return "EvbeFen_MQEL704_v2.1"; }

    /**
     * Order matters here: nativeInit runs before the handler and NativeHelperImpl are built, and
     * the helper takes mJniContext as it stands after nativeInit. strSerial also serves as the log
     * directory, so a null or empty value skips both log lines.
     */
    private void initCapture(String licensePath, String strSerial, String nativeLibraryDir)
    {
        String logTxt = null;
        if (strSerial != null  && !strSerial.isEmpty())
        {
            logTxt = "initIrisCapture start - SDK version: " + getSdkVersion();
            appendLicenseLog(strSerial, logTxt);
        }

        nativeInit(licensePath, strSerial, nativeLibraryDir);
        Looper looper;
        if((looper = Looper.myLooper()) != null)     // create capture message handler on the thread that created IriCapture instance.
        {
            mCaptureHandler = new CaptureHandler(this, looper);
        }
        else if((looper = Looper.getMainLooper()) != null)      //   Or, on the main UI thread
        {
            mCaptureHandler = new CaptureHandler(this, looper);
        }
        else
        {
            // With no looper at all, onEventFromNative returns 0 and dispatches nothing.
            mCaptureHandler = null;
        }
        mNativeHelper = new NativeHelperImpl(mJniContext);
        mPreviewCallback = new CameraPreviewCallback(mNativeHelper);

        if (strSerial != null  && !strSerial.isEmpty())
        {
            logTxt = "initIrisCapture end";
            appendLicenseLog(strSerial, logTxt);
        }


    }

    /**
     * Has no Java caller in this class. It only forwards to the license-fail callback given to
     * getInstance, if there is one.
     */
    private void callBackLicenseFailNative()
    {
        if (mLicenseFailCallBack != null)
        {
            mLicenseFailCallBack.onLicenseFail();
        }
    }

    //USBMonitor's listener
    private final UsbMonitor.OnDeviceConnectListener mUsbListener = new UsbMonitor.OnDeviceConnectListener()
    {
        @Override
        public final void onAttach() {
            // Every event except detach is only passed on, and it is dropped when no
            // IriEnvoyConnectListener is set.
            if (mConnectListener != null) {
                mConnectListener.onAttach();
            }
        }

        @Override
        public final void onConnect() {
            if (mConnectListener != null) {
                mConnectListener.onConnect();
            }
        }

        @Override
        public final void onDisconnect() {
            if (mConnectListener != null) {
                mConnectListener.onDisconnect();
            }
        }

        // On detach, capture is stopped before the app listener hears of it, and any shown USB
        // notifications are replaced by one disconnect notice.
        @Override
        public final void onDetach() {
            stopCapture();
            if (mConnectListener != null) {
                mConnectListener.onDetach();
            }


            if (mUsbNotification != null) {
                mUsbNotification.cancelNofitications();
                mUsbNotification.createNotification("IriEnvoy is disconnected");
            }

        }

        @Override
        public final void onCancel() {
            if (mConnectListener != null) {
                mConnectListener.onCancel();
            }
        }
    };

    /**
     * Set by setIriEnvoyConnectListener and may be null, which each USB callback checks when its
     * event arrives.
     */
    private IriEnvoyConnectListener mConnectListener;

    private String mNativeLibDir = "";

    private String mCustomerId = "";

    private String mLicenseId = "";

    //native library
    private native int setCaptureListenerNative(OnCaptureListener listener);

    /**
     * Receives the USB vendor and product ids, the opened file descriptor, the USB type, the
     * connected-device count and the bus path from getDevicePath, all gathered in setCamera.
     */
    private native int setCameraNative(IrisCamera camera, int vid, int pid, int fd, int usbType, int connectedDevices, String fsName);

    private native int closeCameraNative();

    private native int setBinocularNative(boolean binocular);

    private native int setCameraOrientationNative(int orientation, boolean isFront);

    private native int setPreviewLayoutNative(Surface surface);

    public int doCommand(int cmd, ByteBuffer buf)
    {
        return mNativeHelper.doCommand(cmd, buf);
    }

    /**
     * fromTimer is true only for the reload scheduled after boot in the singleton constructor.
     */
    private native int reloadLicenseNative(String licensePath, String fullDirPath, boolean fromTimer);

    private native int startCaptureNative(String imgPath, int captureFor);

    private native int stopCaptureNative();

    private native int getResultImagesNative(ImageData data, int whichLeft);

    private native void finalizeNative(long jni);


    // load jni library for static function
    static {
        // An optional build-config class can list the libraries to load. Any reflection failure
        // leaves the array null, so the default pair is used.
        String libs_to_load[] = null;
        try {
            Class<?> buildConfig = Class
                    .forName("com.evbefen.android.EvbeFenBuildConfig");
            Field fieldForLoad = buildConfig.getField("MQEL_LOADED_AT_JV_LIBS");
            libs_to_load = (String []) fieldForLoad.get(null);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        if (libs_to_load == null) {
            libs_to_load = new String[] { "iroid-jni", "EvbeFen_mqel704s" };
        }
        // Each library loads on its own, and a failure is printed and skipped. A missing library
        // therefore surfaces later as UnsatisfiedLinkError on the first native call that needs it.
        for (String lib : libs_to_load) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError ule) {
                ule.printStackTrace();
            }
        }
    }

    public static synchronized IrisCapture getInstance(Context context, ILicenseFailCallBack listener,
                                                       String customerId, String licenseId, String licenseDir)
    {
        // Creation happens under the class lock, so concurrent first calls still build only one
        // instance.
        if (sInstance == null) {
            sInstance =  new IrisCapture(context, listener, customerId, licenseId, licenseDir);
        }


        // The singleton is built only once, so listener, customerId, licenseId and licenseDir are
        // ignored on later calls. A later call with another context unregisters the USB monitor,
        // registers a new one on that context and keeps that context for the next calls.
        if(sInstance.mContext != context &&
                sInstance.mUsbMonitor != null )
        {
            // The old monitor is unregistered before the new one registers, so events don't arrive
            // from both. The check compares references, not equals.
            sInstance.mUsbMonitor.unregister();
            sInstance.mUsbMonitor = new UsbMonitor(context, sInstance.mUsbListener);
            sInstance.mUsbMonitor.register();
            sInstance.mContext = context;
        }

        return sInstance;
    }

    /**
     * Works on the singleton rather than this object, and swaps the USB monitor to the activity by
     * the same rule as getInstance. It does nothing when there is no monitor or it is already
     * bound to that activity.
     */
    public void updateUSBMonitor(Activity activity) {
        if (sInstance.mContext != activity &&
                sInstance.mUsbMonitor != null) {
            sInstance.mUsbMonitor.unregister();
            sInstance.mUsbMonitor = new UsbMonitor(activity, sInstance.mUsbListener);
            sInstance.mUsbMonitor.register();
            sInstance.mContext = activity;
        }
    }
    /**
     * Keeps the listener for CaptureHandler and also hands it to native code, which can call
     * onCaptureNotify directly.
     */
    public void setCaptureListener(OnCaptureListener listener)
    {
        mCaptureListener = listener;
        setCaptureListenerNative(listener);
    }

    /**
     * Returns 1 for a null list or a missing monitor, and 0 otherwise, even when no device
     * matched. The list is cleared first, so on the missing-monitor path it is left empty.
     */
    public synchronized int scanDevices(List<String> devicesInfo)
    {
        if(devicesInfo == null)
        {
            return 1;
        }
        devicesInfo.clear();

        if(mUsbMonitor == null)
        {
            return 1;
        }

        List<UsbDevice> devlist = mUsbMonitor.getDeviceList();

        // index counts every device in the monitor's list, supported or not, so it is the device's
        // 1-based position there. Example: a supported device third in the list, with vendor
        // 0x0ABC, product 0x0001 and name /dev/bus/usb/001/003, yields
        // USB:0ABC:0001:/dev/bus/usb/001/003:3.
        int index = 0;
        for(UsbDevice uDev : devlist)
        {
            index ++;
            if(UsbProductId.isDeviceSupported(uDev.getVendorId(), uDev.getProductId()))
            {
                devicesInfo.add(String.format("USB:%04X:%04X:%s:%d", uDev.getVendorId(), uDev.getProductId(), uDev.getDeviceName(), index));
            }
        }

        return 0;
    }

    /**
     * Rebuilds the same id strings as scanDevices and matches them case-insensitively. Because the
     * position is part of the id, a change in list order between the two calls makes the lookup
     * return null.
     */
    private UsbDevice findUsbDevice(String usbId)
    {
        List<UsbDevice> devlist = mUsbMonitor.getDeviceList();

        int index = 0;
        for(UsbDevice uDev : devlist)
        {
            index ++;
            if(UsbProductId.isDeviceSupported(uDev.getVendorId(), uDev.getProductId()))
            {
                String currDevId = String.format("USB:%04X:%04X:%s:%d", uDev.getVendorId(), uDev.getProductId(), uDev.getDeviceName(), index);
                if(currDevId.equalsIgnoreCase(usbId))
                {
                    return uDev;
                }
            }
        }

        return null;
    }

    /**
     * Stores the camera first, so getCamera and startCapture see it even when this method then
     * returns an error code.
     */
    public int setCamera(IrisCamera irisCamera)
    {
        mIrisCamera = irisCamera;
        int ret = 0;

        try
        {
            if (mDummyPreview != null)
            {
                mDummyPreview.attachCamera(mIrisCamera);
            }

            // Puts this capture's preview callback into the camera through reflection. A failure
            // is only printed, and setup continues.
            setCameraField(mIrisCamera, "mPreviewCallback", mPreviewCallback);      //add callback to camera
            List<String> devicesInfo = new ArrayList<>();
            scanDevices(devicesInfo);
            if (devicesInfo.size() == 0)
            {
                return GemResult.IDDK_UVC_DEVICE_NOT_FOUND;
            }

            // Only the first supported device is used when several are attached.
            String device_name = devicesInfo.get(0);
            UsbDevice usbDevice = findUsbDevice(device_name);
            if (usbDevice == null)
            {
                return GemResult.IDDK_UVC_DEVICE_NOT_FOUND;
            }

            try {
                boolean hasPermission = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Below Android P the camera permission is treated as granted.
                    hasPermission = ContextCompat.checkSelfPermission(mContext, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
                } else {
                    hasPermission = true;
                }
                if (!hasPermission) {
                    return GemResult.IDDK_UVC_CAMERA_ACCESS_DENIED;
                }

                // Without USB permission, a system request is started and access-denied is
                // returned at once. The caller must call setCamera again after the user has
                // answered.
                if (mUsbMonitor.hasPermission(usbDevice) == false) {
                    mUsbMonitor.requestPermission(usbDevice);
                    return GemResult.IDDK_UVC_DEVICE_ACCESS_DENIED;
                } else {
                    // create the controlBlock object, keep it in the map.
                    // add for USB Permission
                    if (!mUsbMonitor.hasPermission(usbDevice)) {
                        throw new SecurityException("has no permission");
                    }

                    // Control blocks are cached per device in the monitor's map, so a repeated
                    // setCamera reuses the existing block instead of opening another.
                    UsbMonitor.UsbControlBlock controlBlock = mUsbMonitor.ctrlBlocks.get(usbDevice);
                    if (controlBlock == null) {
                        controlBlock = new UsbMonitor.UsbControlBlock(mUsbMonitor, usbDevice, (byte) 0);
                        mUsbMonitor.ctrlBlocks.put(usbDevice, controlBlock);
                    }

                    // If the block's weak device reference has been cleared, vendor and product
                    // are passed as 0.
                    ret = setCameraNative(mIrisCamera, controlBlock.weakDevice.get() != null ? controlBlock.weakDevice.get().getVendorId() : 0, controlBlock.weakDevice.get() != null ? controlBlock.weakDevice.get().getProductId() : 0, controlBlock.getFileDescriptor(), controlBlock.usbType, controlBlock.connectedDevices, getDevicePath(controlBlock));
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                return GemResult.IDDK_UVC_DEVICE_ACCESS_DENIED;
            }

            // Runs whatever code native setup returned, and sends the camera's facing to native
            // code with orientation 0.
            mPreviewCallback.onCameraConfigured(mIrisCamera);
        }
        catch (Exception e)
        {
            Log.e("IrisCapture", "IrisCapture.setCamera(): exception was catched!");
            e.printStackTrace();
            ret = GemResult.IDDK_SENSOR_OPEN_FAILED;
        }

        // Exceptions are logged and returned as the sensor's open failure.
        return ret;
    }

    /**
     * Drops the last two segments of the device name to get the bus directory. For
     * /dev/bus/usb/001/002 the split gives six parts, the first one empty, and the loop appends
     * parts 1 to 3, giving /dev/bus/usb. A cleared device, an empty name or an empty result falls
     * back to /dev/bus/usb.
     */
    private static String getDevicePath(UsbMonitor.UsbControlBlock controlBlock)
    {
        UsbDevice device = controlBlock.weakDevice.get();
        String devicePath = null;
        String deviceName = device != null ? device.getDeviceName() : "";
        String[] v = !TextUtils.isEmpty(deviceName) ? deviceName.split("/") : null;
        if ((v != null) && (v.length > 2)) {
            StringBuilder sb = new StringBuilder(v[0]);
            for (int i = 1; i < v.length - 2; i++)
                sb.append("/").append(v[i]);
            devicePath = sb.toString();
        }
        if (TextUtils.isEmpty(devicePath)) {
            devicePath = "/dev/bus/usb";
        }
        return devicePath;
    }

    public IrisCamera getCamera()
    {
        return mIrisCamera;
    }

    /**
     * Returns sensor-not-found until setCamera has stored a camera. The native call takes the
     * directory path first and the purpose second.
     */
    public int startCapture(int captureFor, String dirPath)
    {
        if(mIrisCamera == null)
        {
            return GemResult.FIC_SENSOR_NOT_FOUND;
        }

        mCaptureState = 0;
        return startCaptureNative(dirPath, captureFor);
    }

    /**
     * Stops the Java preview before the native capture. Returns 0 and does nothing when no camera
     * is set; the USB detach callback also calls it.
     */
    public int stopCapture()
    {
        int ret = 0;
        if(mIrisCamera != null)
        {
            mIrisCamera.stopPreview();

            ret = stopCaptureNative();
        }

        return ret;
    }

    /**
     * Passing null only clears the native surface and leaves the existing views where they are.
     */
    public int setPreviewLayout(ViewGroup layout)
    {
        int ret = 0;

        //clean Surface
        if(layout == null)
        {
            ret = setPreviewLayoutNative(null);
            return ret;
        }

        Context context = layout.getContext();
        // Both wrapper layouts are created once, with the first layout's context, and reused
        // afterwards. The dummy is 1x1 pixel at top-left, so its surface exists but is hardly
        // visible.
        if (mDummyLayout == null)
        {
            mDummyLayout = new FrameLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, 1);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            mDummyLayout.setLayoutParams(lp);
        }

        if (mPreviewLayout == null)
        {
            mPreviewLayout = new FrameLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            mPreviewLayout.setLayoutParams(lp);
        }

        /// clean old safely
        if(mDummyLayout.getParent() != null)
        {
            ((ViewGroup)mDummyLayout.getParent()).removeView(mDummyLayout);
        }

        // Each view leaves any earlier parent before it is added, because Android throws
        // IllegalStateException when a view that already has a parent is added again.
        if(mPreviewLayout.getParent() != null)
        {
            ((ViewGroup)mPreviewLayout.getParent()).removeView(mPreviewLayout);
        }

        // The dummy is added first, so the full-size preview, added later, draws above it.
        layout.addView(mDummyLayout);    //just camera hooker.
        layout.addView(mPreviewLayout);  //real view.

        try
        {
            // The preview views are also created once and moved between layouts on later calls.
            if(mDummyPreview == null)
            {
                mDummyPreview = new DummyPreviewView(context);
            }
            else if(mDummyPreview.getParent() != null)
            {
                ((ViewGroup)mDummyPreview.getParent()).removeView(mDummyPreview);
            }


            if(mRealPreviewView == null)
            {
                mRealPreviewView = new RealPreviewView(context);
            }
            else if(mRealPreviewView.getParent() != null)
            {
                ((ViewGroup)mRealPreviewView.getParent()).removeView(mRealPreviewView);
            }

            // The camera gets the dummy surface both here and in setCamera, so either call order
            // works.
            if (mIrisCamera != null)
            {
                mDummyPreview.attachCamera(mIrisCamera);
            }

            mDummyLayout.addView(mDummyPreview);
            mPreviewLayout.addView(mRealPreviewView);

            mPreviewLayout.requestLayout();
        }
        catch (Exception e)
        {
            Log.e("IrisCapture", "IrisCapture.setPreviewLayout(): exception was catched!");
            e.printStackTrace();

            // Any exception while building the views returns 1, and by then the wrapper layouts
            // may already be attached.
            ret = 1;
        }

        return ret;
    }

    /**
     * Asks native command 7 to fill an 8-byte direct buffer, then reads two little-endian ints by
     * absolute index: width at 0 and height at 4. A non-zero command result gives null.
     */
    public IrisCamera.Size getPreviewSize()
    {
        ByteBuffer buf = ByteBuffer.allocateDirect(8);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        if (mNativeHelper.doCommand(7, buf) != 0)
            return null;
        int width = buf.getInt(0);
        int height = buf.getInt(4);
        return new IrisCamera.Size(width, height);
    }

    /**
     * The holder of the full-size view, which exists only after setPreviewLayout has created it.
     */
    public SurfaceHolder getPreviewSurfaceHolder()
    {
        return mRealPreviewView.mHolder;
    }

    /**
     * Receives IrisCamera callbacks once setCamera has stored it in the camera's mPreviewCallback
     * field; frames are ignored here.
     */
    public class CameraPreviewCallback
    {
        private NativeHelperImpl mNativeHelper;
        CameraPreviewCallback(NativeHelperImpl nativeHelper)
        {
            mNativeHelper = nativeHelper;
        }

        public void onPreviewFrame(ByteBuffer data, String cameraId)
        {
        }

        /**
         * Walks from the camera's runtime class up to IrisCamera to find the private mIsFront
         * field, then reads it from this capture's current camera. Reflection errors are printed,
         * and the orientation call is then skipped.
         */
        public void onCameraConfigured(IrisCamera irisCamera)
        {
            try
            {
                Class<?> cls = irisCamera.getClass();
                while(cls.getCanonicalName().equals(IrisCamera.class.getCanonicalName()) == false)
                {
                    cls = cls.getSuperclass();
                }

                Field fIsFront = cls.getDeclaredField("mIsFront");
                fIsFront.setAccessible(true);
                boolean isFront = fIsFront.getBoolean(mIrisCamera);

                setCameraOrientationNative(0, isFront);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * onEventFromNative calls handleMessage directly, so handling runs on the thread that raised
     * the event, not on the looper given here.
     */
    final class CaptureHandler extends Handler
    {
        private IrisCapture mOwner;
        public boolean mReady;
        /**
         * Returned by onEventFromNative; nothing in this class assigns it after construction, so
         * it reads 0.
         */
        public int mResult;

        public CaptureHandler(IrisCapture owner, Looper looper)
        {
            super(looper);
            mReady = false;
            mResult = 0;
            mOwner = owner;
        }

        public final void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Restart failures are ignored. MSG_ERROR expects a Notification in obj and
                // forwards its code and value, and every other code only logs an error.
                case OnCaptureListener.MSG_CAPTURE_RESTART_FAILED:
                {
                    break;
                }

                case OnCaptureListener.MSG_ERROR:
                    if(mOwner.mCaptureListener != null)
                    {
                        IrisCapture.Notification noti = (IrisCapture.Notification) msg.obj;
                        mCaptureListener.onCaptureNotify(noti.mCode, noti.mValue);
                    }
                    break;

                default:
                {
                    Log.e("IrisCapture", "Unknown message type " + msg.what);
                    break;
                }
            }
        }

    }

    /**
     * Has no Java caller here. It wraps the event and its object in a Message and returns the
     * handler's result, or 0 when no handler was built.
     */
    private int onEventFromNative(int msg, Object obj) throws InterruptedException
    {
        if (mCaptureHandler != null)
        {
            Message message = mCaptureHandler.obtainMessage(msg, 0, 0, obj);
            mCaptureHandler.handleMessage(message);
            return mCaptureHandler.mResult;
        }

        return 0;
    }

    /**
     * Appends one line to <strSerial>/_lsa_/license_log.txt, creating the directory if needed, and
     * a null or empty strSerial writes nothing. A line holds local time as yyyy-MM-dd HH:mm:ss, a
     * plus sign and the short zone name, then the Java thread id, the message, a tab and a
     * newline.
     */
    private static void appendLicenseLog(String strSerial, String logStr) {
        if (strSerial == null || strSerial.isEmpty()) {
            return;
        }

        String strDstDirPath =strSerial + "/" + "_lsa_";
        String strDstFilePath = "license_log.txt";
        File dstDir = new File(strDstDirPath);
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }

        try{
            File file = new File(strDstDirPath + "/" + strDstFilePath);
            // Opens in append mode, so the log grows across runs. An IOException is printed and
            // that line is lost.
            FileWriter fileWriter = new FileWriter(file, true);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone tz = TimeZone.getDefault();
            Date d = new Date();
            long tid = Thread.currentThread().getId();
            String text_tid = "tid on java: " + tid;
            String text_time = df.format(d) + "+" + tz.getDisplayName(false, TimeZone.SHORT);
            String text_log = text_time + " " + text_tid + " " + logStr;

            bufferedWriter.write(text_log + "\t" + "\n");
            bufferedWriter.close();
            fileWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

    }

    // Fetches result images into the given ImageData objects; null arguments are skipped.
    public int getResultImages(ImageData left, ImageData image, ImageData qevR)
    {
        // Returns 1 only when all three arguments are null.
        if(left == null && image == null && qevR == null)
        {
            return 1;
        }

        // retLeft carries the combined result, and -1 means nothing has been asked for yet.
        int retLeft = -1, retStd = -1;

        if(left != null)
        {
            left.setData(null);     // release previous data for gc
            retLeft = getResultImagesNative(left, 2);
        }

        if(image != null) {
            image.setData(null);     // release previous data for gc
            retStd = getResultImagesNative(image, 1);
            if (retLeft <= 0) {     // not asked for, or filled: the first failure is kept
                retLeft = retStd;
            }
        }

        if(qevR != null)
        {
            qevR.setData(null);     // release previous data for gc
            int retQev = getResultImagesNative(qevR, 0);
            if (retLeft <= 0) {
                retLeft = retQev;
            }
        }

        // Example: left gives 0, image gives 5 and qevR gives 3, so retLeft goes 0, then 5, and
        // stays 5. Only a positive result stops later ones from replacing it. The arguments 2, 1
        // and 0 select which image native code fills.
        return retLeft;
    }


    @Override
    protected void finalize() throws Throwable {
        // The singleton is held in a static field, so it is not finalized while the class stays
        // loaded.
        finalizeNative(mJniContext);
        super.finalize();
    }

    // Surface that receives the rendered preview
    final class RealPreviewView extends SurfaceView implements SurfaceHolder.Callback
    {
        private SurfaceHolder mHolder;

        public RealPreviewView(Context context)
        {
            super(context);
            mHolder = getHolder();

            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Gives its surface to native code as soon as the surface is created; size changes and
         * destruction send nothing.
         */
        public final void surfaceCreated(SurfaceHolder holder)
        {
            Surface surface = holder.getSurface();
            setPreviewLayoutNative(surface);
        }

        public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
        {
        }

        public final void surfaceDestroyed(SurfaceHolder surfaceholder)
        {
        }
    }

    /**
     * Hosts the 1x1 surface handed to the IrisCamera. attachCamera passes the holder when the
     * surface is already valid, and surfaceCreated passes it when a camera is already attached, so
     * either order reaches the camera.
     */
    final class DummyPreviewView extends SurfaceView implements SurfaceHolder.Callback
    {
        private SurfaceHolder mHolder;
        private IrisCamera mIrisCamera;
        private boolean mSurfaceReady = false;

        public DummyPreviewView(Context context)
        {
            super(context);
            mHolder = getHolder();
            mHolder.addCallback(this);
        }

        public final int attachCamera(IrisCamera camera)
        {
            mIrisCamera = camera;
            Camera aCamera = getAndroidCamera();

            if(mHolder.getSurface().isValid())
            {
                mIrisCamera.onSurfaceCreated(mHolder);
            }

            return 0;
        }

        public final void surfaceCreated(SurfaceHolder holder)
        {
            mSurfaceReady = true;

            if(mIrisCamera != null)
                mIrisCamera.onSurfaceCreated(holder);
        }

        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            Surface surface = mHolder.getSurface();
            if(surface == null)
                return;
        }

        public final void surfaceDestroyed(SurfaceHolder holder)
        {
        }
    }

    /**
     * Encodes the flag as a 4-byte little-endian int, 1 or 0, for native command 20, and returns
     * that command's result.
     */
    public int setFlipImages(boolean flipImages)
    {
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        if (flipImages)
            buf.putInt(1);
        else
            buf.putInt(0);
        return doCommand(20, buf);
    }

    ///
    /// Reflection helper
    private static void setCameraField( IrisCamera obj, String fieldName, Object value)
    {
        // The walk stops at IrisCamera itself, which is always in the chain because obj is typed
        // IrisCamera, so only fields declared there are found. Errors are printed and leave the
        // field unchanged.
        Class<?> cls = obj.getClass();
        while(cls.getCanonicalName().equals(IrisCamera.class.getCanonicalName()) == false)
        {
            cls = cls.getSuperclass();
        }

        try
        {
            Field field = cls.getDeclaredField(fieldName);
            field.set(obj, value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes only the native camera; the Java IrisCamera reference and the preview views stay set.
     */
    public void releaseCamera()
    {
        closeCameraNative();
    }

    /**
     * Reads IrisCamera's private mCamera field by the same class walk, and returns null on any
     * reflection error.
     */
    private Camera getAndroidCamera()
    {
        Camera cam = null;
        try
        {
            Class<?> cls = mIrisCamera.getClass();
            while(cls.getCanonicalName().equals(IrisCamera.class.getCanonicalName()) == false)
            {
                cls = cls.getSuperclass();
            }

            Field field = cls.getDeclaredField("mCamera");
            cam = (Camera)field.get(mIrisCamera);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return cam;
    }

    public void setAutoViewVisibility(int visibility)
    {
        // Needs setPreviewLayout to have created the real preview view first.
        mRealPreviewView.setVisibility(visibility);
    }

    public int setBinocular(boolean type)
    {
        return setBinocularNative(type);
    }

    // Deal with Notification here.
    protected static class Notification
    {
        /**
         * The payload MSG_ERROR carries in Message.obj, read by CaptureHandler.
         */
        private int mCode;
        private int mValue;

        public Notification(int code, int value) {
            mCode = code;
            mValue = value;
        }
    }

    private UsbNotification mUsbNotification = null;
    private final boolean mEnabled = true;


    private IrisCapture()
    {
        // Passes only nulls, so no license path reaches native code and no log line is written.
        initCapture(null, null, null);
    }

    /**
     * Chooses the license location in this order: an explicit licenseDir, then the files directory
     * for ordinary apps, then the APK's directory for a system app that was never updated, and
     * finally the saved location file for an updated system app.
     */
    private String resolveLicensePath(Context context) {
        String results = "";
        if (mLicenseDir != null && !mLicenseDir.isEmpty()) {
            results = mLicenseDir;
        } else {

        boolean isSystemApp = (context.getApplicationInfo().flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        if (!isSystemApp) {
            results = context.getFilesDir().getAbsolutePath();
        }
        else
        {
            boolean isUpdatedSystemApp = (context.getApplicationInfo().flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;

            if (!isUpdatedSystemApp) {
                try {
                    // If the package lookup fails, results stays empty and an empty location file
                    // is written.
                    String strPath = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
                    File file = new File(strPath);
                    results = file.getParent();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // After an update the app takes the else branch below, which reads back the path
                // saved here.
                String resPathString = context.getFilesDir().getAbsolutePath() + "/" + "_lsa_";
                File resPath = new File(resPathString);
                if(!resPath.exists() && !resPath.mkdirs())
                {
                    // creation failure is ignored
                }
                File filePath = new File(context.getFilesDir().getAbsolutePath() + "/" + "_lsa_/license_location.txt");
                try {
                    FileOutputStream fos = new FileOutputStream(filePath);
                    byte[] strToBytes = results.getBytes();
                    fos.write(strToBytes);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                File file = new File(context.getFilesDir().getAbsolutePath() + "/" + "_lsa_/license_location.txt");
                boolean loadedLicPath = false;
                String line;
                BufferedReader br;
                try {
                    br = new BufferedReader(new FileReader(file));
                    line = br.readLine();
                    if(line != null)
                    {
                        results = line;
                        loadedLicPath = true;
                    }

                    br.close();
                }
                catch (IOException e) {
                }

                // When the file is missing or empty, three candidate system directories for this
                // package are joined with | and returned as one string.
                if(!loadedLicPath)
                {
                    String systemAppPath = new StringBuilder().append("/system/app/").append(context.getPackageName()).toString();
                    String privilegedAppPath = new StringBuilder().append(systemAppPath).append("|").append("/system/priv-app/").append(context.getPackageName()).toString();
                    results = new StringBuilder().append(privilegedAppPath).append("|").append("/system/vendor/app/").append(context.getPackageName()).toString();
                }
            }
        }
        }
        return results;

    }
    /**
     * Passes the files directory as nativeInit's license path and the resolved location in the
     * strSerial slot, so license logs land under <resolved location>/_lsa_.
     */
    private void initFromContext(Context context) {
        String licensePath = "";
        mNativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        licensePath = resolveLicensePath(context);
        String str = context.getApplicationInfo().nativeLibraryDir;

        initCapture(context.getFilesDir().getAbsolutePath(), licensePath, str);
    }

    /**
     * Stores the arguments before initFromContext runs, because resolveLicensePath reads
     * mLicenseDir.
     */
    private IrisCapture(Context context, ILicenseFailCallBack listener, String customerId, String licenseId, String licenseDir) {
        mLicenseFailCallBack = listener;
        mCustomerId = customerId;
        mLicenseId = licenseId;
        mLicenseDir = licenseDir;
        mContext = context;
        mUsbMonitor = new UsbMonitor(context, mUsbListener);
        mUsbMonitor.register();
        mUsbNotification = UsbNotification.getInstance(context);

        initFromContext(context);
        long bootUpTime = SystemClock.elapsedRealtime();
        // SystemClock.elapsedRealtime counts milliseconds since boot, so 600000 is ten minutes.
        // When built within ten minutes of boot, a thread polls every 5 seconds, reloads the
        // license with fromTimer true once past that mark, then exits; when built later, no thread
        // starts.
        if (bootUpTime < 600000)
        {
            new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        long bootTime = SystemClock.elapsedRealtime();
                        if (bootTime > 600000) {
                            String licensePath = resolveLicensePath(context);
                            appendLicenseLog(licensePath, "from reboot reloadLicense start");
                            reloadLicenseNative(context.getFilesDir().getAbsolutePath(), licensePath, true);
                            appendLicenseLog(licensePath, "from reboot reloadLicense end");
                            return;
                        } else {
                            try {
                                // An interrupt is printed, and polling continues.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Resolves the location again from the given context, so a changed location file takes effect.
     * It logs before and after the native reload.
     */
    public void reloadLicense(Context context){
        String licensePath = resolveLicensePath(context);
        appendLicenseLog(licensePath, "IrisCapture reloadLicense start");
        reloadLicenseNative(context.getFilesDir().getAbsolutePath(), licensePath, false);
        appendLicenseLog(licensePath, "IrisCapture reloadLicense end");
    }

    /**
     * Builds an instance apart from the singleton with native state only: no USB monitor,
     * notification helper or license callback. Its setCamera therefore reports no device.
     */
    public IrisCapture(Context context)
    {
        initFromContext(context);
    }

    public void setIriEnvoyConnectListener(IriEnvoyConnectListener connectListener)
    {
        // May be set at any time, since USB callbacks read it as each event arrives.
        mConnectListener = connectListener;
    }



}
