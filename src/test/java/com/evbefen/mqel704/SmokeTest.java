package com.evbefen.mqel704;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Context ctx = RuntimeEnvironment.getApplication();
        final int[] fails = {0};
        IrisCapture c = IrisCapture.getInstance(ctx, () -> fails[0]++, "c", "l", null);
        assertEquals(1, fails[0]);
        assertEquals("The license is invalid.", new GemResult(GemResult.IDDK_LICENSE_INVALID).toString());
    }
}
