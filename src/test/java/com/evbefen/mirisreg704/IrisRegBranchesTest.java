/*
 * Exercises IrisReg's refusals and its setting-dependent paths through the Eyes rig:
 * de-duplication, bad labels and templates, the genuine threshold, password-protected galleries
 * and capacity limits. setUp gives each test a fresh Eyes, whose reg and set it works on, and
 * tearDown closes it so the shared instances are reset. found and matched are output holders that
 * IrisReg fills. matched is reused across calls, so each assertion on it reads the last call's
 * result.
 */
package com.evbefen.mirisreg704;

import static com.evbefen.mirisreg704.Eyes.A;
import static com.evbefen.mirisreg704.Eyes.A2;
import static com.evbefen.mirisreg704.Eyes.B;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbefen.mqel704.GemResult;
import com.evbefen.util.DataBuffer;
import com.evbefen.util.Float;
import com.evbefen.util.MutableBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** The registration's branches: de-duplication, labels, bad templates, threshold, password, limits. */
@RunWith(RobolectricTestRunner.class)
public class IrisRegBranchesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Eyes eyes;
    private IrisReg reg;
    private IRegSetting set;
    private final ArrayList<MatchResult> found = new ArrayList<>();
    private final MutableBoolean matched = new MutableBoolean(false);

    @Before
    public void setUp() throws Exception {
        eyes = new Eyes(tmp.getRoot());
        reg = eyes.reg;
        set = eyes.set;
    }

    @After
    public void tearDown() throws Exception {
        eyes.close();
    }

    @Test
    public void deduplicationOnRefusesAnEnrolledEyeAndOffLetsItIn() throws Exception {
        eyes.enrol("ann", A);
        // With de-duplication on, the A2 capture (same person as A, other noise) is refused under
        // a new label, while B, another person, still enrols.
        assertEquals(GemResult.IDDK_OK, set.enableDeduplication(true));
        assertTrue(set.isDeduplicationEnabled());
        eyes.see(A2);
        assertEquals(GemResult.IDDK_IREG_REG_DEDUPLICATED, reg.enrollCapture("ann again"));
        eyes.see(B);
        assertEquals(GemResult.IDDK_OK, reg.enrollCapture("bob"));

        // With de-duplication off again, the same A2 capture enrols under the label that was just
        // refused. This shows the refusal came from de-duplication and left no entry behind.
        set.enableDeduplication(false);
        assertFalse(set.isDeduplicationEnabled());
        eyes.see(A2);
        assertEquals(GemResult.IDDK_OK, reg.enrollCapture("ann again"));
    }

    @Test
    public void emptyRepeatedAndUnknownLabelsAreRefused() throws Exception {
        eyes.enrol("ann", A);
        // The capture from enrol is still attached, so each call fails on its label and not on a
        // missing capture.
        assertEquals(GemResult.IDDK_IREG_INVALID_PARAMETER, reg.enrollCapture(""));
        assertEquals(GemResult.IDDK_STORAGE_PERSON_ALREADY_EXISTS, reg.enrollCapture("ann"));
        assertEquals(GemResult.IDDK_STORAGE_PERSON_NOT_FOUND, reg.verifyCapture("nobody", matched));
        assertEquals(GemResult.IDDK_STORAGE_PERSON_NOT_FOUND, reg.unenroll("nobody"));
        assertEquals(GemResult.IDDK_STORAGE_PERSON_NOT_FOUND, reg.getEnrolleeTemplate("nobody", new DataBuffer()));
        assertEquals(GemResult.IDDK_STORAGE_PERSON_NOT_FOUND, reg.getIrisTemplateInfo("nobody", new TemplateInfo()));
    }

    @Test
    public void bytesThatAreNoTemplateAreRefused() throws Exception {
        // A capture is attached first, so compare11WithTemplate fails on the junk bytes and not on
        // a missing capture.
        eyes.see(A);
        byte[] junk = "no template".getBytes();
        DataBuffer buf = new DataBuffer();
        buf.setData(junk);
        assertEquals(GemResult.IDDK_IREG_INVALID_PARAMETER, reg.enrollTemplate("ann", buf));
        assertEquals(GemResult.IDDK_IREG_INVALID_PARAMETER, reg.identifyTemplate(junk, found));
        assertEquals(GemResult.IDDK_IREG_INVALID_PARAMETER, reg.compareTemplates(junk, junk, new Float()));
        assertEquals(GemResult.IDDK_IREG_INVALID_PARAMETER, reg.compare11WithTemplate(junk, matched));
        // matched started false and stays false, so a refused comparison does not report a match.
        assertFalse(matched.value);
    }

    @Test
    public void thresholdChangesFlipAMatch() throws Exception {
        byte[] ann = eyes.enrol("ann", A);
        eyes.see(A2);
        // Threshold 1 lets ann's distance through, so identify yields d, the distance of A2 from
        // A.
        set.setGenuineThreshold(1f);
        reg.identify(found);
        float d = found.get(0).getDistance();

        // Just below d the same capture matches in none of verify, one-to-one or identify; at
        // exactly d it matches, so a match needs distance <= threshold.
        assertEquals(GemResult.IDDK_OK, set.setGenuineThreshold(d - 0.001f));
        reg.verifyCapture("ann", matched);
        assertFalse(matched.value);
        reg.compare11WithTemplate(ann, matched);
        assertFalse(matched.value);
        reg.identify(found);
        assertTrue(found.isEmpty());

        set.setGenuineThreshold(d);
        reg.verifyCapture("ann", matched);
        assertTrue(matched.value);
        reg.compare11WithTemplate(ann, matched);
        assertTrue(matched.value);

        // Thresholds outside 0..1 are refused and leave the last valid value, d, in place.
        assertEquals(GemResult.IDDK_IREG_INVALID_PARAMETER, set.setGenuineThreshold(1.5f));
        assertEquals(GemResult.IDDK_IREG_INVALID_PARAMETER, set.setGenuineThreshold(-0.1f));
        assertEquals(d, set.getGenuineThreshold(), 0f);
    }

    @Test
    public void galleryWithPasswordLoadsOnlyWithIt() throws Exception {
        String path = new File(tmp.getRoot(), "locked.bin").getPath();
        // Loading a path that has no file yet returns OK and makes it the gallery, so ann's
        // enrolment ends up in that file under the password.
        assertEquals(GemResult.IDDK_OK, set.loadGalleryWithPwd(path, "secret"));
        eyes.enrol("ann", A);
        // release closes the gallery, so the loads below have to read the file back from disk.
        reg.release();

        assertEquals(GemResult.IDDK_STORAGE_LOAD_USER_GALLERY_FAILED, set.loadGallery(path));
        assertEquals(GemResult.IDDK_STORAGE_LOAD_USER_GALLERY_FAILED, set.loadGalleryWithPwd(path, "guess"));
        // A failed load leaves no gallery path set.
        assertEquals("", set.getGalleryPath());
        assertEquals(GemResult.IDDK_OK, set.loadGalleryWithPwd(path, "secret"));
        ArrayList<String> ids = new ArrayList<>();
        reg.getAllIDs(ids);
        assertEquals(Collections.singletonList("ann"), ids);
    }

    @Test
    public void enrolmentsPastTheLimitsAreRefused() throws Exception {
        // The loops follow the limits the gallery reports instead of fixed numbers;
        // IrisRegJobsTest sees 100 ids and 150 slots.
        GalleryInfo info = new GalleryInfo();
        reg.getGalleryInfo(info);
        // Only B's left-eye template is used, so each id takes one slot and the id limit is
        // reached long before the slot limit.
        DataBuffer oneEye = eyes.templates(B)[0];
        for (int i = 0; i < info.maxUserIds(); i++)
            assertEquals(GemResult.IDDK_OK, reg.enrollTemplate("id" + i, oneEye));
        assertEquals(GemResult.IDDK_STORAGE_EXCEED_MAX_ALLOWED_USERS, reg.enrollTemplate("one more", oneEye));

        // The second part starts from an empty gallery, and each id now holds both eyes. With 150
        // slots, id0 plus ids 1..74 make 75 ids and fill every slot, so one more is refused on
        // slots while still under 100 ids.
        reg.release();
        DataBuffer bothEyes = new DataBuffer();
        bothEyes.setData(eyes.enrol("id0", A));
        for (int i = 1; i < info.maxIrisTplSlots() / 2; i++)
            assertEquals(GemResult.IDDK_OK, reg.enrollTemplate("id" + i, bothEyes));
        assertEquals(GemResult.IDDK_STORAGE_EXCEED_MAX_ALLOWED_IRIS_TEMPLATES, reg.enrollTemplate("one more", bothEyes));
    }
}
