/*
 * Boolean box whose public field callers read and overwrite directly.
 */
package com.evbefen.util;

public final class MutableBoolean {
    
    public MutableBoolean(boolean value) 
    {
        this.value = value;
    }
    
    public boolean value;
}
