/*
 * Tests LicenseActivator in a Robolectric app without network. With storage permission granted,
 * every server call ends with ERR_NO_INTERNET_CONNECTION; without it, the calls end with
 * ERR_NO_WRITE_EXTERNAL_PERMISSION. Argument checks come before the permission check, since the
 * validation test grants nothing and still gets argument codes. Activation writes a log under
 * <licence folder>/_lsa_/license_log.txt, which log() reads back. Further tests cover a second
 * activation while one is waiting on LocationMonitor, how isActLicense chooses and records its
 * licence folder, and the fingerprint format.
 */
package com.evbefen.android.licenseactivator;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.evbefen.android.licenseactivator.LicenseActivator.ERR_NO_INTERNET_CONNECTION;
import static com.evbefen.android.licenseactivator.LicenseActivator.ERR_NO_WRITE_EXTERNAL_PERMISSION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivatorTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per method, so each test starts with its own activator.
     */
    private final LicenseActivator activator = LicenseActivator.produceActivator();

    private List<String> log(String licenseDir) throws Exception {
        return Files.readAllLines(new File(licenseDir, "_lsa_/license_log.txt").toPath());
    }

    @Test
    public void activationCannotConnectAndLogsTheBackupThatFollows() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        String dir = tmp.getRoot().getPath();
        activator.requestLicenseServer(app, dir, "licence-key", "user-key");
        assertEquals(ERR_NO_INTERNET_CONNECTION, activator.getActLSErrorCode());
        List<String> log = log(dir);
        assertEquals(2, log.size());
        // Each line holds a timestamp with its zone offset, "tid on java:" with a thread number,
        // and the message, ending in a tab; the failed backup after the failed activation gives
        // error 3 then an empty backup string.
        assertTrue(log.get(0), log.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\+\\S+ tid on java: \\d+ "
                + "BackupLicense error: " + ERR_NO_INTERNET_CONNECTION + "\t"));
        assertTrue(log.get(1), log.get(1).endsWith(" BackupLicense BackupString: \t"));
    }

    @Test
    public void backupCannotConnect() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        BackupResult result = activator.backupLicense(app, null, "licence-key", "user-key");
        assertEquals(ERR_NO_INTERNET_CONNECTION, result.getRetValue());
        assertEquals("", result.getMessage());
    }

    @Test
    public void restoreCannotConnect() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        assertEquals(ERR_NO_INTERNET_CONNECTION, activator.restoreLicense(app, null, "licence-key", "user-key", "a&b&c"));
    }

    @Test
    public void backupAndRestoreValidateTheirArguments() throws Exception {
        // Codes by argument: a null context gives 0x23003004; a null or empty licence key gives
        // 0x23003001; a null or empty user key gives 0x23003002. For restore, a null backup
        // string, or one with four &-separated parts, gives 0x23003003; "a&b&c" passes the check.
        assertEquals(0x23003004, activator.backupLicense(null, null, "k", "u").getRetValue());
        assertEquals(0x23003001, activator.backupLicense(app, null, "", "u").getRetValue());
        assertEquals(0x23003002, activator.backupLicense(app, null, "k", null).getRetValue());
        assertEquals(0x23003004, activator.restoreLicense(null, null, "k", "u", "a&b&c"));
        assertEquals(0x23003001, activator.restoreLicense(app, null, null, "u", "a&b&c"));
        assertEquals(0x23003002, activator.restoreLicense(app, null, "k", "", "a&b&c"));
        assertEquals(0x23003003, activator.restoreLicense(app, null, "k", "u", null));
        assertEquals(0x23003003, activator.restoreLicense(app, null, "k", "u", "a&b&c&d"));
    }

    @Test
    public void withoutStoragePermissionEachCallReturnsCode1() throws Exception {
        String dir = tmp.getRoot().getPath();
        // No permission is granted here, so activation, backup and restore all stop at the storage
        // check.
        activator.requestLicenseServer(app, dir, "k", "u");
        assertEquals(ERR_NO_WRITE_EXTERNAL_PERMISSION, activator.getActLSErrorCode());
        assertTrue(log(dir).get(0).endsWith(" BackupLicense error: " + ERR_NO_WRITE_EXTERNAL_PERMISSION + "\t"));
        assertEquals(ERR_NO_WRITE_EXTERNAL_PERMISSION,
                LicenseActivator.produceActivator().backupLicense(app, dir, "k", "u").getRetValue());
        assertEquals(ERR_NO_WRITE_EXTERNAL_PERMISSION,
                LicenseActivator.produceActivator().restoreLicense(app, dir, "k", "u", "a&b&c"));
    }

    @Test
    public void secondActivationWhileOneRunsThrows() throws Exception {
        // Location permission makes activation wait for a fix. Fixes 180 minutes old are too stale
        // to end that wait.
        shadowOf(app).grantPermissions(STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // With only stale fixes the first worker waits for a location: Robolectric's clock stands
        // still, so the 20 s limit never passes until a recent fix arrives.
        LocationMonitorTest.feed(app, GPS_PROVIDER, 180 * LocationMonitorTest.MINUTE, 0);
        LocationMonitorTest.feed(app, NETWORK_PROVIDER, 180 * LocationMonitorTest.MINUTE, 0);
        String dir = tmp.getRoot().getPath();
        Thread first = new Thread(() -> {
            try {
                activator.requestLicenseServer(app, dir, "k", "u");
            } catch (LicenseActivatorException e) {
                throw new AssertionError(e);
            }
        });
        first.start();
        // Polls until the first worker parks in its timed wait for a location, or has already
        // ended.
        while (first.isAlive() && first.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        // While the first activation is still running, a second one, even from another activator,
        // throws.
        assertThrows(LicenseActivatorException.class,
                () -> LicenseActivator.produceActivator().requestLicenseServer(app, dir, "k", "u"));
        // A fix with age 0 ends the first worker's wait, and it then fails on the missing network.
        LocationMonitorTest.feed(app, GPS_PROVIDER, 0, 0);
        first.join(10000);
        assertFalse(first.isAlive());
        assertEquals(ERR_NO_INTERNET_CONNECTION, activator.getActLSErrorCode());
    }

    @Test
    public void isActLicenseFindsTheLicenceFolderByHowTheAppIsInstalled() throws Exception {
        File location = new File(app.getFilesDir(), "_lsa_/license_location.txt");
        ApplicationInfo info = app.getApplicationInfo();
        // A user app uses its files folder and records nothing.
        assertFalse(activator.isActLicense(app, "k", "s", null));
        assertFalse(location.exists());

        // A system app records the folder of its APK.
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.sourceDir = "/system/app/Demo/Demo.apk";
        assertFalse(activator.isActLicense(app, "k", "s", null));
        String apkDir = "/system/app/Demo";
        assertEquals(apkDir, new String(Files.readAllBytes(location.toPath())));

        // An updated system app reads that record back and leaves it as it is; without one it
        // falls back to the three system paths and still records nothing.
        info.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        // With FLAG_UPDATED_SYSTEM_APP, the existing record is read and its content stays
        // unchanged.
        assertFalse(activator.isActLicense(app, "k", "s", null));
        assertEquals(apkDir, new String(Files.readAllBytes(location.toPath())));
        assertTrue(location.delete());
        // With no record to read, nothing new is written.
        assertFalse(activator.isActLicense(app, "k", "s", null));
        assertFalse(location.exists());
    }

    @Test
    public void fingerprintIsTheSameHexOnEveryCall() {
        String fingerprint = activator.generateFingerprint();
        // Sixteen lowercase hex digits, and the same value from a second activator.
        assertTrue(fingerprint, fingerprint.matches("[0-9a-f]{16}"));
        assertEquals(fingerprint, LicenseActivator.produceActivator().generateFingerprint());
    }
}
