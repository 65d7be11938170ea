/*
 * Int box whose public field callers read and overwrite directly.
 */
package com.evbefen.util;

public final class MutableInt {
    
    public MutableInt(int value) 
    {
        this.value = value;
    }
    
    public int value;
}
