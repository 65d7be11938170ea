/*
 * Checks IrisCapture's licence start-up: the licence log written by getInstance and by the
 * constructor, the reload on demand, the single timed reload after boot, and that the engine keeps
 * working when the licence is refused.
 */
package com.evbefen.mqel704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IrisCaptureStartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final CaptureRig rig = new CaptureRig();

    /**
     * Each line must be a timestamp with a zone, then "tid on java:" and a thread number, then the
     * message and a trailing tab. The number of lines must match exactly.
     */
    private static void assertLog(List<String> lines, String... messages) {
        assertEquals(messages.length, lines.size());
        for (int i = 0; i < messages.length; i++)
            assertTrue(lines.get(i), lines.get(i).matches(
                    "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\+\\S+ tid on java: \\d+ " + messages[i] + "\t"));
    }

    @Test
    public void startRefusesTheLicenceAndWorksBehindIt() throws Exception {
        IrisCapture capture = rig.singleton(tmp.getRoot().getPath());
        // The rig counts one refusal at start and one more for each reload.
        assertEquals(1, rig.licenceFails.size());
        File log = new File(tmp.getRoot(), "_lsa_/license_log.txt");
        assertLog(Files.readAllLines(log.toPath()), "initIrisCapture start - SDK version: 33640094", "initIrisCapture end");

        capture.reloadLicense(rig.app);
        assertEquals(2, rig.licenceFails.size());
        assertLog(Files.readAllLines(log.toPath()).subList(2, 4), "IrisCapture reloadLicense start",
                "IrisCapture reloadLicense end");

        // getInstance returns the existing singleton and ignores its new arguments.
        assertSame(capture, IrisCapture.getInstance(rig.app, null, "other", "other", null));
        assertEquals(33640094, IrisCapture.getSdkVersion());
        assertEquals("EvbeFen_MQEL704_v2.1", IrisCapture.getSdkDescription());
        // the refused licence leaves the engine working
        assertEquals(CaptureSetting.EYE_MODE.EM_DUAL_EYES, capture.getCaptureSetting().getCurrentEyeMode());
    }

    @Test
    public void reloadsTheLicenceOnceTenMinutesAfterBoot() throws Exception {
        rig.singleton(tmp.getRoot().getPath());
        File log = new File(tmp.getRoot(), "_lsa_/license_log.txt");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));

        // the reload thread looks at the uptime every 5 s
        for (int i = 0; i < 150 && Files.readAllLines(log.toPath()).size() < 4; i++)
            Thread.sleep(100);
        // Polling up to 150 times 100 ms, 15 s in all, spans several of those checks. The reload's
        // two lines follow the two start lines.
        assertLog(Files.readAllLines(log.toPath()).subList(2, 4), "from reboot reloadLicense start",
                "from reboot reloadLicense end");
        assertEquals(2, rig.licenceFails.size());
    }

    @Test
    public void licenceLogGoesToTheFilesDirByDefault() throws Exception {
        // The plain constructor, given no path, writes the log under getFilesDir.
        new IrisCapture(rig.app);
        File log = new File(rig.app.getFilesDir(), "_lsa_/license_log.txt");
        assertLog(Files.readAllLines(log.toPath()), "initIrisCapture start - SDK version: 33640094", "initIrisCapture end");
    }
}
