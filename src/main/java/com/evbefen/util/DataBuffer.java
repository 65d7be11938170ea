/*
 * The setter keeps the caller's array itself, so later writes to that array show through getData.
 */
package com.evbefen.util;

/**
 * Holds a byte array that native code fills or reads, such as an iris template.
 */
public final class DataBuffer {

    public byte[] getData() { return this.data; }

    public void setData(byte[] data) { this.data = data; }

    private byte[] data;
}
