/*
 * Checks SDK value classes without Robolectric: GemResult's text for known and unknown codes and
 * its copy constructor, FICCaptureResult's flag bits, and ErrorLogException writing to its error
 * file.
 */
package com.evbefen.mqel704;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class GemResultTest {
    @Test
    public void describesKnownCodesAndCopies() {
        assertEquals("The license is invalid.", new GemResult(GemResult.IDDK_LICENSE_INVALID).toString());
        assertEquals("The UVC device access denied.",
                new GemResult(new GemResult(GemResult.IDDK_UVC_DEVICE_ACCESS_DENIED)).toString());
        assertEquals("Template generation failed.", new GemResult(GemResult.IDDK_IREG_TEMPLATE_GEN_FAILED).toString());
        assertEquals("This user has no template for iris.", new GemResult(GemResult.IDDK_IS_USER_NO_IRIS_TPL).toString());
        // Code 7 has no description of its own, so the fallback text comes back.
        assertEquals("Invalid value", new GemResult(7).toString());
    }

    @Test
    public void captureResultReadsEachFlagOnItsOwn() {
        // 0x05 sets bits 0 and 2, giving left and unknown but no right. 0xFA has bit 1 set and bit
        // 0 clear, so right is reported and left is not.
        FICCaptureResult leftAndUnknown = new FICCaptureResult(0x05);
        assertTrue(leftAndUnknown.hasBestLeftIris());
        assertFalse(leftAndUnknown.hasBestRightIris());
        assertTrue(leftAndUnknown.hasBestUnknownIris());
        assertTrue(new FICCaptureResult(0xFA).hasBestRightIris());
        assertFalse(new FICCaptureResult(0xFA).hasBestLeftIris());
    }

    @Test
    public void errorLogExceptionReplacesItsErrorFile() throws Exception {
        // A relative path, so the file is resolved against the working directory.
        File file = new File("Iddk1500Errors.txt");
        new ErrorLogException("first");
        ErrorLogException e = new ErrorLogException("second");

        // The message is IDDK followed by the unknown-code text, not the given text. The file
        // holds one timestamped line with only the second message, so the second exception
        // replaced the first's content.
        assertEquals("IDDK Invalid value", e.getMessage());
        assertTrue(new String(Files.readAllBytes(file.toPath())).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d: second\n"));
    }
}
