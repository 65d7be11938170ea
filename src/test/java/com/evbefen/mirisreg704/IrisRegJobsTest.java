/*
 * Runs each of IrisReg's main jobs, R1 to R6, once through the Eyes rig: start-up and release,
 * attaching captures, enrolling, identifying, verifying and comparing, and keeping a gallery file.
 * setUp builds a fresh Eyes and tearDown closes it, so each test starts with an empty gallery,
 * threshold 0.32 and de-duplication off. found is refilled by every identify call.
 */
package com.evbefen.mirisreg704;

import static com.evbefen.mirisreg704.Eyes.A;
import static com.evbefen.mirisreg704.Eyes.A2;
import static com.evbefen.mirisreg704.Eyes.B;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evbefen.mqel704.GemResult;
import com.evbefen.mqel704.IrisCapture;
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
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/** One test a job, R1 to R6. */
@RunWith(RobolectricTestRunner.class)
public class IrisRegJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Eyes eyes;
    private IrisReg reg;
    private final ArrayList<MatchResult> found = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        eyes = new Eyes(tmp.getRoot());
        reg = eyes.reg;
    }

    @After
    public void tearDown() throws Exception {
        eyes.close();
    }

    @Test
    public void r1StartsReloadsTheRefusedLicenceAndReleases() throws Exception {
        assertSame(reg, IrisReg.getInstance());
        // No result is asserted for reloadLicense; the calls after it must still work.
        reg.reloadLicense();
        assertEquals(GemResult.IDDK_OK, reg.getIRegSetting().setGenuineThreshold(0.25f));
        // A value set through getIRegSetting reads back through eyes.set, so both refer to the
        // same settings.
        assertEquals(0.25f, eyes.set.getGenuineThreshold(), 0f);
        eyes.enrol("ann", A);

        // After release the gallery is empty and no capture is attached, so identify reports
        // IDDK_NO_CAPTURE. Once see attaches a new capture, ann enrols again without a
        // duplicate-label error.
        reg.release();
        ArrayList<String> ids = new ArrayList<>();
        assertEquals(GemResult.IDDK_OK, reg.getAllIDs(ids));
        assertTrue(ids.isEmpty());
        assertEquals(GemResult.IDDK_NO_CAPTURE, reg.identify(found));
        eyes.see(A);
        assertEquals(GemResult.IDDK_OK, reg.enrollCapture("ann"));
    }

    @Test
    public void r2AttachesAndDetaches() throws Exception {
        eyes.see(A);
        assertEquals(GemResult.IDDK_OK, reg.identify(found));
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates an IrisCapture without running any constructor, and attach
        // returns 1 for it. The identify that follows still succeeds on the earlier capture, so a
        // failed attach keeps the old one.
        IrisCapture noContext = (IrisCapture) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(IrisCapture.class);
        assertEquals(1, reg.attach(noContext));
        assertEquals(GemResult.IDDK_OK, reg.identify(found));

        // Attaching null detaches the capture, so every capture-based call then reports
        // IDDK_NO_CAPTURE.
        assertEquals(GemResult.IDDK_OK, reg.attach(null));
        assertEquals(GemResult.IDDK_NO_CAPTURE, reg.identify(found));
        assertEquals(GemResult.IDDK_NO_CAPTURE, reg.enrollCapture("ann"));
        assertEquals(GemResult.IDDK_NO_CAPTURE, reg.getResultTemplates(new DataBuffer(), null, null));
        // an address that is no live capture context
        Field context = IrisReg.class.getDeclaredField("mJniContext");
        context.setAccessible(true);
        // A direct 8-byte buffer holding the long 8 at offset 0 is sent with IrisReg's own
        // context, and the command must answer IDDK_IS_INVALID_PARAMETER.
        ByteBuffer other = ByteBuffer.allocateDirect(8).putLong(0, 8);
        assertEquals(GemResult.IDDK_IS_INVALID_PARAMETER, new NativeHelperImpl(context.getLong(reg)).doCommand(0x08000001, other));
    }

    @Test
    public void r3EnrolsCapturesAndTemplates() throws Exception {
        assertEquals(GemResult.IDDK_OK, reg.enrollTemplate("bob", eyes.templates(B)[0]));
        eyes.see(A);
        assertEquals(GemResult.IDDK_OK, reg.enrollCapture("ann"));
        ArrayList<String> ids = new ArrayList<>();
        reg.getAllIDs(ids);
        // getAllIDs lists ids in enrolment order: bob, enrolled from a template, comes before ann,
        // enrolled from the later capture.
        assertEquals(Arrays.asList("bob", "ann"), ids);
    }

    @Test
    public void r4IdentifiesBestFirst() throws Exception {
        byte[] ann = eyes.enrol("ann", A);
        eyes.enrol("bob", B);
        eyes.see(A2);
        // At threshold 0.32 only ann matches A2, and bob stays out of found.
        assertEquals(GemResult.IDDK_OK, reg.identify(found));
        assertEquals(1, found.size());
        assertEquals("ann", found.get(0).getId());
        float d = found.get(0).getDistance();
        assertTrue(d > 0 && d < 0.1f);
        // The score is 100 * (1 - d), rounded; for example, d = 0.05 gives 95.
        assertEquals(Math.round(100 * (1 - d)), found.get(0).getTotalScore());

        // Threshold 1 admits every enrollee, so identifyCapture returns both, smallest distance
        // first. bob's distance above 0.32 is why he was left out before.
        eyes.set.setGenuineThreshold(1f);
        assertEquals(GemResult.IDDK_OK, reg.identifyCapture(found));
        assertEquals("ann", found.get(0).getId());
        assertEquals("bob", found.get(1).getId());
        assertTrue(found.get(1).getDistance() > 0.32f);

        assertEquals(GemResult.IDDK_OK, reg.identifyTemplate(ann, found));
        // ann's stored template identified against the gallery finds ann herself at distance 0 and
        // score 100.
        assertEquals(0f, found.get(0).getDistance(), 0f);
        assertEquals(100, found.get(0).getTotalScore());
    }

    @Test
    public void r5VerifiesAndCompares() throws Exception {
        byte[] ann = eyes.enrol("ann", A), bob = eyes.enrol("bob", B);
        eyes.see(A2);
        MutableBoolean matched = new MutableBoolean(false);
        // verifyCapture checks the attached A2 capture against one label and compare11WithTemplate
        // checks it against a given template; both set matched by the 0.32 threshold.
        assertEquals(GemResult.IDDK_OK, reg.verifyCapture("ann", matched));
        assertTrue(matched.value);
        assertEquals(GemResult.IDDK_OK, reg.verifyCapture("bob", matched));
        assertFalse(matched.value);
        assertEquals(GemResult.IDDK_OK, reg.compare11WithTemplate(ann, matched));
        assertTrue(matched.value);
        assertEquals(GemResult.IDDK_OK, reg.compare11WithTemplate(bob, matched));
        assertFalse(matched.value);

        Float score = new Float();
        // compareTemplates yields a distance and no match flag; ann and bob come out above 0.32
        // and below 1. The threshold is checked afterwards to show that comparing leaves it
        // unchanged.
        assertEquals(GemResult.IDDK_OK, reg.compareTemplates(ann, bob, score));
        assertTrue(score.getValue() > 0.32f && score.getValue() < 1f);
        assertEquals(0.32f, eyes.set.getGenuineThreshold(), 0f);
    }

    @Test
    public void r6KeepsTheGallery() throws Exception {
        String path = new File(tmp.getRoot(), "gallery.bin").getPath();
        // Before loading, no gallery path is set; loading a path with no file yet succeeds and
        // sets it.
        assertEquals("", eyes.set.getGalleryPath());
        assertEquals(GemResult.IDDK_OK, eyes.set.loadGallery(path));
        assertEquals(path, eyes.set.getGalleryPath());
        byte[] ann = eyes.enrol("ann", A);
        DataBuffer left = new DataBuffer(), right = new DataBuffer(), unknown = new DataBuffer();
        // Only the left and right templates come from A's capture; unknown gets no data.
        assertEquals(GemResult.IDDK_OK, reg.getResultTemplates(left, right, unknown));
        assertNull(unknown.getData());
        assertEquals(GemResult.IDDK_OK, reg.enrollTemplate("ann-left", left));
        eyes.enrol("bob", B);
        assertEquals(GemResult.IDDK_OK, reg.unenroll("bob"));

        ArrayList<String> ids = new ArrayList<>();
        reg.getAllIDs(ids);
        assertEquals(Arrays.asList("ann", "ann-left"), ids);
        GalleryInfo info = new GalleryInfo();
        assertEquals(GemResult.IDDK_OK, reg.getGalleryInfo(info));
        // ann holds two templates and ann-left one, and bob's two were removed by unenroll, which
        // gives 3 slots.
        assertEquals(3, info.countIrisTplSlots());
        assertEquals(100, info.maxUserIds());
        assertEquals(150, info.maxIrisTplSlots());
        assertEquals(2, info.maxIrisTemplatesPerId());
        TemplateInfo t = new TemplateInfo();
        assertEquals(GemResult.IDDK_OK, reg.getIrisTemplateInfo("ann", t));
        // ann holds one left and one right iris and no unknown, 2 in all. The template version is
        // 1 and the creator version equals the capture SDK's version.
        assertEquals(Arrays.asList(1, IrisCapture.getSdkVersion(), 1, 1, 0, 2), Arrays.asList(t.getTemplateVersion(),
                t.getCreatorVersion(), t.getLeftIrisCount(), t.getRightIrisCount(), t.getUnknownIrisCount(), t.getTotalIrisCount()));

        // Reloading after release brings back both ids in order and ann's template byte for byte,
        // so the gallery was written to the file.
        reg.release();
        assertEquals("", eyes.set.getGalleryPath());
        assertEquals(GemResult.IDDK_OK, eyes.set.loadGallery(path));
        ids.clear();
        reg.getAllIDs(ids);
        assertEquals(Arrays.asList("ann", "ann-left"), ids);
        DataBuffer back = new DataBuffer();
        assertEquals(GemResult.IDDK_OK, reg.getEnrolleeTemplate("ann", back));
        assertArrayEquals(ann, back.getData());
    }
}
