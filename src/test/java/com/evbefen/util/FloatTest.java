/*
 * Tests the library's own Float wrapper, not java.lang.Float. Equality compares value bits, so NaN
 * equals NaN and 0.0 differs from -0.0. A null argument is handled differently by each method.
 */
package com.evbefen.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class FloatTest {
    @Test
    public void equalityFollowsTheBitsOfTheValue() {
        assertEquals(new Float(java.lang.Float.NaN), new Float(java.lang.Float.NaN));
        assertNotEquals(new Float(0.0f), new Float(-0.0f));
        // The double 1.5 narrows exactly, while 1e40 overflows float to infinity.
        assertEquals(new Float(1.5f), new Float(1.5d));
        assertNotEquals(new Float(1.5f), java.lang.Float.valueOf(1.5f));
        assertTrue(new Float(java.lang.Float.NaN).isNaN());
        assertTrue(new Float(1e40d).isInfinite());
    }

    @Test
    public void nullIsZeroForCopiesUnchangedForSetsAndEqualForCompares() {
        Float f = new Float(2.0f);
        f.setValue((Float) null);
        assertEquals(2.0f, f.getValue(), 0.0f);
        assertEquals(0.0f, new Float((Float) null).getValue(), 0.0f);
        assertEquals(0, f.compareTo(null));
        assertTrue(f.compareTo(new Float(3.0f)) < 0);
        assertFalse(f.equals(null));
    }
}
