/*
 * Drives license activation, backup, restore and an activation check through static native
 * methods, after loading their libraries in a static initializer. Activation, backup and restore
 * share one pattern: validate inputs, start location updates, set a static running flag, and start
 * a worker that checks storage permission, builds a JSON device descriptor and calls the native
 * method. The calling thread polls a per-instance volatile done flag every 100 ms, so each public
 * call blocks until its worker finishes. Results pass back through instance fields, and errorCode
 * is shared by all three flows and read through getActLSErrorCode.
 */
package com.evbefen.android.licenseactivator;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.iid.InstanceID;
import com.evbefen.mqel704.IrisCapture;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * produceActivator and the implicit public constructor both create instances; each holds its own
 * done flags and results, while the running flags are static and shared by all instances.
 */
public class LicenseActivator {

    /**
     * ERR_NONE is errorCode's starting value; the workers overwrite it with
     * ERR_NO_WRITE_EXTERNAL_PERMISSION when storage permission is denied.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_NO_WRITE_EXTERNAL_PERMISSION = 0x1;
    public static final int ERR_NO_INTERNET_CONNECTION = 0x22000007;

    /**
     * The activation reporter acts only on STATUS_FINISH, which ends the caller's wait and records
     * the reported error code.
     */
    public static final int STATUS_FINISH = 1;
    public static final int STATUS_FINALLY = 2;

    /**
     * Written by the worker thread or its reporter and polled by the calling thread; volatile
     * makes the worker's write visible to the polling loop without locking.
     */
    private volatile boolean requestDone = false;
    /**
     * One field for all three flows: an activation finish, a permission denial (1) and a worker
     * exception (3) write it, and backup and restore failures also copy it into their results. No
     * method resets it at the start of a call.
     */
    private volatile int errorCode = ERR_NONE;

    /**
     * Per-instance completion flags for the backup and restore workers; each is set in its
     * worker's finally block, so the caller's polling ends on every exit path.
     */
    private volatile boolean backupDone = false;
    private volatile boolean restoreDone = false;

    /**
     * Static, so the guard spans every instance: a call that finds its flag set throws
     * LicenseActivatorException. backupRunning is shared by backupLicense and
     * backupLicenseInternal.
     */
    private static volatile boolean activationRunning = false;
    private static volatile boolean backupRunning = false;
    private static volatile boolean restoreRunning = false;

    /**
     * Written by the worker before it sets the matching done flag; because both fields are
     * volatile, a caller that sees the flag also sees the result.
     */
    private volatile int restoreResult;
    private volatile BackupResult backupResult;

    static {
        // Looks up the library list by reflection, so the class still initializes when the build
        // config class or its field is absent; any lookup failure yields null.
        String[] libsToLoad;
        try {
            Class itbc_class = Class.forName("com.evbefen.android.EvbeFenBuildConfig");
            Field libs_field = itbc_class.getField("LSA_LOADED_AT_JV_LIBS");
            libsToLoad = (String[]) libs_field.get(null);
        } catch (ClassNotFoundException e) {
            libsToLoad = null;
        } catch (NoSuchFieldException e) {
            libsToLoad = null;
        } catch (IllegalAccessException e) {
            libsToLoad = null;
        }
        // An empty list counts as not preloaded: Class.forName then initializes IrisCapture,
        // running its static setup before any native method here is used.
        boolean preloaded = (libsToLoad != null) && (libsToLoad.length > 0);
        if (!preloaded) {
            try {
                Class.forName(IrisCapture.class.getName());
            } catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            }
        }
        // Only a missing list (null) falls back to the default library; an empty list stays empty
        // and the loop below loads nothing.
        if (libsToLoad == null) {
            libsToLoad = new String[]{"EvbeFen_LicenseActivator"};
        }
        for (String lib : libsToLoad) {
            try {
                // A load failure is printed and swallowed so class initialization still succeeds;
                // a native method whose library never loaded then throws UnsatisfiedLinkError when
                // called.
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain factory; each call returns a new instance with its own done flags and results.
     */
    public static LicenseActivator produceActivator() {
        return new LicenseActivator();
    }

    /**
     * Blocks until the reporter passed to actLicenseNative delivers STATUS_FINISH, or until the
     * worker ends without it. The outcome is read afterwards with getActLSErrorCode. On API 29 and
     * above, a backup follows, and its result is appended to the license log.
     */
    public void requestLicenseServer(final Context context,
                                     String licenseDir,
                                     String licenseKey,
                                     String userKey)
            throws LicenseActivatorException {
        // A null or empty directory defaults to the app's internal files directory, which the
        // backup on API 29 and above then also receives.
        if (licenseDir == null || licenseDir.isEmpty()) {
            licenseDir = context.getFilesDir().getAbsolutePath();
        }

        final String _licenseDir = licenseDir;

        // Location updates are requested on the calling thread before the running check, so even a
        // call that then throws has already started them; the worker later waits on the same
        // singleton.
        LocationMonitor.getInstance().initialize(context);
        LocationMonitor.getInstance().requestLocationUpdates(context);

        // Checked before any thread exists, so a rejected call leaves the running flag and
        // requestDone untouched.
        if (activationRunning) {
            throw new LicenseActivatorException("Another license activation process is running");
        }
        activationRunning = true;
        // Cleared per run so the polling loop below waits for this worker rather than ending on a
        // previous run's value.
        requestDone = false;
        Thread activationThread = new Thread(new Runnable() {
            public void run() {
                try {
                    int hasWriteExternalPermission = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Without WRITE_EXTERNAL_STORAGE the worker stops with errorCode 1 before
                    // collecting any device data or calling native code.
                    if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
                        errorCode = ERR_NO_WRITE_EXTERNAL_PERMISSION;
                        return;
                    }

                    String packageName = context.getPackageName();
                    // split takes a regex, so the dot is quoted; for package com.example.scanner
                    // the last part is scanner, so the native log directory becomes the external
                    // storage path, a fixed vendor folder, then /scanner/log.
                    String[] nameParts = packageName.split(Pattern.quote("."));
                    String logFileDir = Environment.getExternalStorageDirectory().getPath() + "/evbefen/"
                            + nameParts[nameParts.length - 1] + "/log";

                    // Version and APK path stay empty strings when the package lookup fails, and
                    // are still sent in the descriptor.
                    String sourceDir = "";
                    String versionName = "";
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        versionName = packageInfo.versionName;

                        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                        sourceDir = applicationInfo.sourceDir;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Any exception here, for example a SecurityException from getDeviceId, is
                    // printed and leaves the remaining values empty; a failure in the device ID
                    // step skips the MAC lookup entirely.
                    String deviceId = "";
                    String macAddress = "";
                    try {
                        final TelephonyManager telephonyManager =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        deviceId = telephonyManager.getDeviceId();
                        if (deviceId == null) {
                            deviceId = "";
                        }

                        final WifiManager wifiMan = (WifiManager) context.getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE);
                        final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                        if (wifiInfo != null) {
                            macAddress = wifiInfo.getMacAddress();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Raw map turned into the JSON descriptor passed as the native uid argument;
                    // key names, including MACAdrr, are sent exactly as written.
                    Map ddicMap = new HashMap();
                    ddicMap.put("PackageID", context.getPackageName());
                    ddicMap.put("Version", versionName);
                    ddicMap.put("IMEI", deviceId);
                    ddicMap.put("MACAdrr", macAddress);
                    ddicMap.put("InstanceID", InstanceID.getInstance(context).getId());

                    // The GPS entry is the toString of LocationMonitor's location history, read
                    // only after waitForLocation returns on this worker thread.
                    LocationMonitor.getInstance().waitForLocation(context);
                    String locationStr = LocationMonitor.getInstance().getLocationHistory().toString();
                    ddicMap.put("GPS", locationStr);
                    ddicMap.put("SourceDir", sourceDir);

                    JSONObject ddicJson = new JSONObject(ddicMap);

                    // The reporter below sets requestDone on STATUS_FINISH; the finally block sets
                    // it on every other exit.
                    actLicenseNative(context,
                                    new IActivationStatusReporter() {
                                        public void onReportStatus(int statusCode, int errorCode, int extraCode) {
                                            StringBuilder statusStr = new StringBuilder();
                                            statusStr.append("LSA status: ");
                                            statusStr.append(statusCode);
                                            statusStr.append(" error: ");
                                            statusStr.append(errorCode);
                                            statusStr.append(" percent: ");
                                            statusStr.append(extraCode);

                                            // The parameter errorCode shadows the field, so
                                            // LicenseActivator.this is needed to store the native
                                            // code where getActLSErrorCode reads it.
                                            if (statusCode == STATUS_FINISH) {
                                                requestDone = true;
                                                LicenseActivator.this.errorCode = errorCode;
                                            }

                                        }
                                    },
                                    context.getFilesDir().getAbsolutePath(),    // internal storage
                                    _licenseDir,
                                    logFileDir,                    // log file
                                    ddicJson.toString(), licenseKey, userKey,
                                    true        // enable refresh
                            );
                } catch (Exception e) {
                    // Any exception from descriptor building or the native call becomes errorCode
                    // 3.
                    e.printStackTrace();
                    errorCode = 0x00000003;
                } finally {
                    // Runs on every exit path, including the early permission return, so a later
                    // activation can start and the caller's wait ends.
                    activationRunning = false;
                    requestDone = true;
                }
            }
        });
        activationThread.start();

        // Polls every 100 ms; an interrupt is printed and the loop keeps waiting, so interrupting
        // the caller does not release it.
        while (!requestDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The backup runs with refresh disabled; if another backup is flagged as running, this
        // method throws even though activation has already finished.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            BackupResult backupResult = backupLicenseInternal(context, _licenseDir, licenseKey, userKey);
            appendLog(_licenseDir, "BackupLicense error: " + backupResult.getRetValue());
            appendLog(_licenseDir, "BackupLicense BackupString: " + backupResult.getMessage());
        }
    }

    /**
     * Appends one line to <pathToSave>/_lsa_/license_log.txt, creating the directory as needed; a
     * null or empty path writes nothing. Each line holds the date and time, a plus sign, the short
     * zone name, the Java thread ID, then the message, ended by a tab and a newline.
     */
    private static void appendLog(String pathToSave, String logMsg) {
        if (pathToSave == null || pathToSave.isEmpty()) {
            return;
        }
        String fileName = "license_log.txt";
        String s = pathToSave + "/_lsa_";

        File myDir = new File(s);
        // The mkdirs result is not checked; if the directory can't be created, the FileWriter
        // below throws an IOException, which is printed.
        if (!myDir.exists())
            myDir.mkdirs();

        try {
            File file = new File(s + "/" + fileName);
            // true opens the file in append mode, so earlier entries are kept.
            FileWriter fileWritter = new FileWriter(file, true);
            BufferedWriter writer = new BufferedWriter(fileWritter);
            // SimpleDateFormat formats in the default zone, so the short name appended after the
            // plus sign is the zone the time is expressed in.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone tz = TimeZone.getDefault();
            Date current = new Date();

            final String tid = "tid on java: " + Long.toString(Thread.currentThread().getId());
            String log = new StringBuilder()
                    .append(sdf.format(current)).append("+").append(tz.getDisplayName(false, TimeZone.SHORT)).append(" ")
                    .append(tid)
                    .append(" ")
                    .append(logMsg)
                    .toString();
            writer.write(log + "\t\n");
            writer.close();
            fileWritter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validation order is context, licenseKey, userKey. The first failing check returns its code
     * without starting a thread. Otherwise this blocks until the worker ends, and returns the result
     * of the native backup, run with refresh enabled, or else the worker's error code.
     */
    public BackupResult backupLicense(final Context context,
                                      String licenseDir,
                                      String licenseKey,
                                      String userKey)
            throws LicenseActivatorException {
        // Validation failures return this result with only the code set and the message left as
        // "", without starting location updates.
        BackupResult backupResult = new BackupResult();
        if (context == null) {
            backupResult.setRetValue(0x23003004);

            return backupResult;
        }
        if (licenseKey == null || licenseKey.isEmpty()) {
            backupResult.setRetValue(0x23003001);
            ;

            return backupResult;
        }
        if (userKey == null || userKey.isEmpty()) {
            backupResult.setRetValue(0x23003002);

            return backupResult;
        }
        // Defaulted only after the key checks pass.
        if (licenseDir == null || licenseDir.isEmpty()) {
            licenseDir = context.getFilesDir().getAbsolutePath();
        }

        final String _licenseDir = licenseDir;

        // As in requestLicenseServer, location updates start before the running check.
        LocationMonitor.getInstance().initialize(context);
        LocationMonitor.getInstance().requestLocationUpdates(context);

        // backupRunning is shared with backupLicenseInternal, so a public backup started while the
        // post-activation backup is flagged, or the reverse, throws.
        if (backupRunning) {
            throw new LicenseActivatorException("Another backup license process is running");
        }
        backupRunning = true;
        backupDone = false;
        Thread backupThread = new Thread(new Runnable() {
            public void run() {
                try {
                    int hasWriteExternalPermission = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // On denial the worker returns early; the finally block then wraps errorCode 1
                    // into the returned BackupResult.
                    if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
                        errorCode = ERR_NO_WRITE_EXTERNAL_PERMISSION;
                        return;
                    }

                    String packageName = context.getPackageName();
                    String[] nameParts = packageName.split(Pattern.quote("."));
                    String logFileDir = Environment.getExternalStorageDirectory().getPath() + "/evbefen/"
                            + nameParts[nameParts.length - 1] + "/log";

                    String sourceDir = "";
                    String versionName = "";
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        versionName = packageInfo.versionName;

                        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                        sourceDir = applicationInfo.sourceDir;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String deviceId = "";
                    String macAddress = "";
                    try {
                        final TelephonyManager telephonyManager =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        deviceId = telephonyManager.getDeviceId();
                        if (deviceId == null) {
                            deviceId = "";
                        }

                        final WifiManager wifiMan = (WifiManager) context.getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE);
                        final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                        if (wifiInfo != null) {
                            macAddress = wifiInfo.getMacAddress();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    Map ddicMap = new HashMap();
                    ddicMap.put("PackageID", context.getPackageName());
                    ddicMap.put("Version", versionName);
                    ddicMap.put("IMEI", deviceId);
                    ddicMap.put("MACAdrr", macAddress);
                    ddicMap.put("InstanceID", InstanceID.getInstance(context).getId());

                    LocationMonitor.getInstance().waitForLocation(context);
                    String locationStr = LocationMonitor.getInstance().getLocationHistory().toString();
                    ddicMap.put("GPS", locationStr);
                    ddicMap.put("SourceDir", sourceDir);

                    JSONObject ddicJson = new JSONObject(ddicMap);

                    // Stored in the instance field rather than a local, since the calling thread
                    // reads it after its polling loop.
                    LicenseActivator.this.backupResult = backupLicenseNative(
                            context,
                            context.getFilesDir().getAbsolutePath(),    // internal storage
                            _licenseDir,
                            logFileDir,                    // log file
                            ddicJson.toString(), licenseKey, userKey,
                            true        // enable refresh
                    );

                    // Set only after the native call returns, so the finally block can tell
                    // success from failure.
                    backupDone = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCode = 0x00000003;
                } finally {
                    backupRunning = false;
                    // Failure paths get a synthesized result holding errorCode, 1 for missing
                    // permission or 3 for an exception, with an empty message.
                    if (!backupDone) LicenseActivator.this.backupResult = new BackupResult(errorCode, "");
                    backupDone = true;
                }
            }
        });
        backupThread.start();

        // Same 100 ms polling as requestLicenseServer; interrupts don't end it.
        while (!backupDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reads the instance field the worker wrote before setting backupDone, not the local used
        // for validation failures.
        return this.backupResult;
    }

    /**
     * Validates context, licenseKey and userKey, then defaults licenseDir, then checks
     * backupString, returning the first failing code without starting a thread. The backup string
     * must split on & into exactly three parts: a&b&c and a&&c pass, a&b fails, and a&b&c& passes
     * because split drops trailing empty parts. Otherwise it blocks until the worker ends and
     * returns the native result, or errorCode on failure.
     */
    public int restoreLicense(final Context context,
                              String licenseDir,
                              String licenseKey,
                              String userKey,
                              String backupString)
            throws LicenseActivatorException {
        if (context == null) {

            return 0x23003004;
        }
        if (licenseKey == null || licenseKey.isEmpty()) {

            return 0x23003001;
        }
        if (userKey == null || userKey.isEmpty()) {

            return 0x23003002;
        }
        if (licenseDir == null || licenseDir.isEmpty()) {
            licenseDir = context.getFilesDir().getAbsolutePath();
        }
        if (backupString == null || backupString.isEmpty()) {

            return 0x23003003;
        }
        if (backupString.split("&").length != 3) {

            return 0x23003003;
        }

        final String _licenseDir = licenseDir;

        // Cleared before the worker starts; a failed run replaces it with errorCode in the finally
        // block.
        restoreResult = 0;

        LocationMonitor.getInstance().initialize(context);
        LocationMonitor.getInstance().requestLocationUpdates(context);

        // Thrown after the input checks and the location request, before any thread starts.
        if (restoreRunning) {
            throw new LicenseActivatorException("Another restore license process is running");
        }
        restoreRunning = true;
        restoreDone = false;
        Thread restoreThread = new Thread(new Runnable() {
            public void run() {
                try {
                    int hasWriteExternalPermission = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Denial returns early, and the finally block then returns 1 through
                    // restoreResult.
                    if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
                        errorCode = ERR_NO_WRITE_EXTERNAL_PERMISSION;
                        return;
                    }

                    String packageName = context.getPackageName();
                    String[] nameParts = packageName.split(Pattern.quote("."));
                    String logFileDir = Environment.getExternalStorageDirectory().getPath() + "/evbefen/"
                            + nameParts[nameParts.length - 1] + "/log";

                    String sourceDir = "";
                    String versionName = "";
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        versionName = packageInfo.versionName;

                        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                        sourceDir = applicationInfo.sourceDir;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String deviceId = "";
                    String macAddress = "";
                    try {
                        final TelephonyManager telephonyManager =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        deviceId = telephonyManager.getDeviceId();
                        if (deviceId == null) {
                            deviceId = "";
                        }

                        final WifiManager wifiMan = (WifiManager) context.getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE);
                        final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                        if (wifiInfo != null) {
                            macAddress = wifiInfo.getMacAddress();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    Map ddicMap = new HashMap();
                    ddicMap.put("PackageID", context.getPackageName());
                    ddicMap.put("Version", versionName);
                    ddicMap.put("IMEI", deviceId);
                    ddicMap.put("MACAdrr", macAddress);
                    ddicMap.put("InstanceID", InstanceID.getInstance(context).getId());

                    LocationMonitor.getInstance().waitForLocation(context);
                    String locationStr = LocationMonitor.getInstance().getLocationHistory().toString();
                    ddicMap.put("GPS", locationStr);
                    ddicMap.put("SourceDir", sourceDir);

                    JSONObject ddicJson = new JSONObject(ddicMap);

                    // backupString is passed unchanged as the last native argument; this native
                    // call takes no refresh flag.
                    restoreResult = restoreLicenseNative(
                            context,
                            context.getFilesDir().getAbsolutePath(),    // internal storage
                            _licenseDir,
                            logFileDir,                    // log file
                            ddicJson.toString(), licenseKey, userKey,
                            backupString
                    );

                    // Set only on success, so the finally block knows whether to substitute
                    // errorCode.
                    restoreDone = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCode = 0x00000003;
                } finally {
                    restoreRunning = false;
                    if (!restoreDone) restoreResult = errorCode;
                    restoreDone = true;
                }
            }
        });
        restoreThread.start();

        while (!restoreDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Visible here because restoreResult is written before the volatile restoreDone flag.
        return restoreResult;
    }

    /**
     * When licenseDir is null or empty, picks it from how the app is installed, then asks native
     * code whether the license is active. A non-system app uses its internal files directory. A
     * system app that was never updated uses the parent folder of its APK and saves that path to
     * _lsa_/license_location.txt. An updated system app reads the first line of that file, or, if
     * it can't, passes a pipe-separated list of system app folders.
     */
    public boolean isActLicense(Context context, String licenseKey, String secInfo,
                                String licenseDir) {
        if (licenseDir == null || licenseDir.isEmpty()) {
            boolean firstVersion;
            // Neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP set means a regular install, which
            // uses the internal files directory.
            if ((context.getApplicationInfo().flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                firstVersion = true;
            } else {
                firstVersion = false;
            }
            if (firstVersion) {
                licenseDir = context.getFilesDir().getAbsolutePath();
            } else {
                boolean installedInternal;
                // Reached only for system apps: one not updated derives and saves its location,
                // while an updated one reads the saved value instead.
                if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                    installedInternal = false;
                } else {
                    installedInternal = true;
                }
                if (installedInternal) {
                    try {
                        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                        String sourceDir = applicationInfo.sourceDir;
                        File sourceDirFile = new File(sourceDir);
                        // For sourceDir /system/app/Foo/Foo.apk the license directory becomes
                        // /system/app/Foo.
                        licenseDir = sourceDirFile.getParent();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    File evbefenDirFile = new File(context.getFilesDir().getAbsolutePath() + "/_lsa_");
                    if (!evbefenDirFile.exists()) {
                        if (!evbefenDirFile.mkdirs()) {
                            new StringBuilder("IrisCapture>> create ").append(evbefenDirFile.getAbsolutePath()).append(" fail");
                        }
                    }
                    // Overwrites the file with the chosen directory and no trailing newline, so
                    // the branch below can read it back with a single readLine.
                    File licenseLocationFile = new File(context.getFilesDir().getAbsolutePath() + "/_lsa_/license_location.txt");
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(licenseLocationFile);
                        fileOutputStream.write(licenseDir.getBytes());
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    boolean licenseLocationRead = false;
                    File licenseLocationFile = new File(context.getFilesDir().getAbsolutePath() + "/_lsa_/license_location.txt");
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(licenseLocationFile));
                        String tempLicenseDir;
                        // Only the first line is used; an empty file leaves licenseLocationRead
                        // false.
                        if ((tempLicenseDir = br.readLine()) != null) {
                            licenseDir = tempLicenseDir;
                            licenseLocationRead = true;
                        }
                        br.close();
                    } catch (IOException e) {
                        // falls back to the system app paths below
                    }

                    // For package com.example.app this yields
                    // /system/app/com.example.app|/system/priv-app/com.example.app|/system/vendor/app/com.example.app,
                    // passed whole to the native check.
                    if (!licenseLocationRead) {
                        String licensePath = "/system/app/" + context.getPackageName();
                        licensePath += "|/system/priv-app/" + context.getPackageName();
                        licensePath += "|/system/vendor/app/" + context.getPackageName();
                        licenseDir = licensePath;
                    }
                }
            }
        }

        // A directory supplied by the caller skips all the lookup above and reaches the native
        // check unchanged.
        boolean ret_val = isActLicenseNative(context.getFilesDir().getAbsolutePath(), licenseDir, licenseKey, secInfo);

        return ret_val;
    }

    /**
     * Returns the native fingerprint string unchanged.
     */
    public String generateFingerprint() {
        return generateFingerprintNative();
    }


    /**
     * Same flow as backupLicense, but private and called by requestLicenseServer on API 29 and
     * above after activation; it shares backupRunning, backupDone and backupResult with
     * backupLicense.
     */
    private BackupResult backupLicenseInternal(final Context context,
                                               String licenseDir,
                                               String licenseKey,
                                               String userKey)
            throws LicenseActivatorException {
        BackupResult backupResult = new BackupResult();
        if (context == null) {
            backupResult.setRetValue(0x23003004);

            return backupResult;
        }
        if (licenseKey == null || licenseKey.isEmpty()) {
            backupResult.setRetValue(0x23003001);
            ;

            return backupResult;
        }
        if (userKey == null || userKey.isEmpty()) {
            backupResult.setRetValue(0x23003002);

            return backupResult;
        }
        if (licenseDir == null || licenseDir.isEmpty()) {
            licenseDir = context.getFilesDir().getAbsolutePath();
        }

        final String _licenseDir = licenseDir;

        LocationMonitor.getInstance().initialize(context);
        LocationMonitor.getInstance().requestLocationUpdates(context);

        if (backupRunning) {
            throw new LicenseActivatorException("Another backup license process is running");
        }
        backupRunning = true;
        backupDone = false;
        Thread backupThread = new Thread(new Runnable() {
            public void run() {
                try {
                    int hasWriteExternalPermission = ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
                        errorCode = ERR_NO_WRITE_EXTERNAL_PERMISSION;
                        return;
                    }

                    String packageName = context.getPackageName();
                    String[] nameParts = packageName.split(Pattern.quote("."));
                    String logFileDir = Environment.getExternalStorageDirectory().getPath() + "/evbefen/"
                            + nameParts[nameParts.length - 1] + "/log";

                    String sourceDir = "";
                    String versionName = "";
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        versionName = packageInfo.versionName;

                        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                        sourceDir = applicationInfo.sourceDir;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String deviceId = "";
                    String macAddress = "";
                    try {
                        final TelephonyManager telephonyManager =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        deviceId = telephonyManager.getDeviceId();
                        if (deviceId == null) {
                            deviceId = "";
                        }

                        final WifiManager wifiMan = (WifiManager) context.getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE);
                        final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                        if (wifiInfo != null) {
                            macAddress = wifiInfo.getMacAddress();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    Map ddicMap = new HashMap();
                    ddicMap.put("PackageID", context.getPackageName());
                    ddicMap.put("Version", versionName);
                    ddicMap.put("IMEI", deviceId);
                    ddicMap.put("MACAdrr", macAddress);
                    ddicMap.put("InstanceID", InstanceID.getInstance(context).getId());

                    LocationMonitor.getInstance().waitForLocation(context);
                    String locationStr = LocationMonitor.getInstance().getLocationHistory().toString();
                    ddicMap.put("GPS", locationStr);
                    ddicMap.put("SourceDir", sourceDir);

                    JSONObject ddicJson = new JSONObject(ddicMap);

                    // Refresh false is the only difference from the native call in the public
                    // backupLicense.
                    LicenseActivator.this.backupResult = backupLicenseNative(
                            context,
                            context.getFilesDir().getAbsolutePath(),    // internal storage
                            _licenseDir,
                            logFileDir,                    // log file
                            ddicJson.toString(), licenseKey, userKey,
                            false        // disable refresh
                    );

                    backupDone = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCode = 0x00000003;
                } finally {
                    backupRunning = false;
                    // As in backupLicense, a failure yields errorCode with an empty message.
                    if (!backupDone) LicenseActivator.this.backupResult = new BackupResult(errorCode, "");
                    backupDone = true;
                }
            }
        });
        backupThread.start();

        while (!backupDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return this.backupResult;
    }

    /**
     * Returns the shared errorCode: after requestLicenseServer it holds the code reported with
     * STATUS_FINISH, 1 for missing permission or 3 for an exception, and backup and restore
     * failures also set it. requestLicenseServer doesn't reset it, so a run ending without any of
     * these keeps the earlier value.
     */
    public int getActLSErrorCode() {
        return errorCode;
    }

    /**
     * Argument mapping as called: lsaDir gets the internal files directory, uid the JSON device
     * descriptor, user_key the licenseKey and secret_key the userKey. The reporter is typed
     * Object; the worker records the outcome only when its onReportStatus is called with
     * STATUS_FINISH. The returned int is not read.
     */
    private static native int actLicenseNative(Context context,
                                               Object reporter,
                                               String lsaDir,
                                               String licenseDir,
                                               String logPath,
                                               String uid,
                                               String user_key,
                                               String secret_key,
                                               boolean enable_refresh
    );

    /**
     * Returns the BackupResult that both backup methods hand back to their callers; it takes the
     * same arguments as actLicenseNative, minus the reporter.
     */
    private static native BackupResult backupLicenseNative(Context context,
                                                           String lsaDir,
                                                           String licenseDir,
                                                           String logPath,
                                                           String uid,
                                                           String user_key,
                                                           String secret_key,
                                                           boolean enable_refresh
    );

    /**
     * Takes the three-part backup string as backuped_info in place of the refresh flag; its int
     * becomes restoreLicense's return value.
     */
    private static native int restoreLicenseNative(Context context,
                                                   String lsaDir,
                                                   String licenseDir,
                                                   String logPath,
                                                   String uid,
                                                   String user_key,
                                                   String secret_key,
                                                   String backuped_info
    );

    /**
     * licenseDir may be a single directory or the pipe-separated fallback list built in
     * isActLicense.
     */
    private static native boolean isActLicenseNative(String lsaDir, String licenseDir,
                                                     String license_key, String sec_info);

    private static native String generateFingerprintNative();
}
