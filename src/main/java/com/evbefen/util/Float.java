/*
 * Holds one mutable float that can be copied, compared, hashed and serialized; equality and
 * hashing both rest on the float's raw bit pattern.
 */
package com.evbefen.util;

public class Float implements java.io.Serializable, Comparable<Float>
{
    // +
    // Constructors
    // -

    public Float()
    {
        this.value = 0.0f;
    }
    
    public Float(float val)
    {
        this.value = val;
    }
    
    public Float(double dval)
    {
        // The narrowing cast rounds to the nearest float, and magnitudes beyond float range, such
        // as 1e40, become infinity.
        this.value = (float)dval;
    }
    
    public Float(Float another)
    {
        // A null source copies as zero.
        if(null == another)
            this.value = 0.0f;
        else
            this.value = another.value;
    }
    
    // +
    // Value
    // -
    
    public float getValue() { return this.value; }
    public void setValue(float any) { this.value = any; }
    public void setValue(Float another) 
    {
        // Null leaves the current value unchanged.
        if(null == another) 
            return;
        
        this.value = another.value; 
    }
    
    // +
    // Comparable<Float>
    // -
    
    @Override
    public int compareTo(Float another) 
    {
        // Null compares as equal rather than throwing.
        if(null == another)
            return 0;
        
        // Boxed comparison orders -0.0 below 0.0 and NaN above every other value.
        return java.lang.Float.valueOf(value).compareTo(java.lang.Float.valueOf(another.value));
    }
    
    
    // +
    // operations
    // -
    
    public void increment() { value = value + 1.0f; }
    /**
     * Steps of one are lost to rounding past 2^24, e.g. 16777216f + 1 stays 16777216f.
     */
    public void decrement() { value = value - 1.0f; }
    
    @Override
    public String toString() { return java.lang.Float.valueOf(value).toString(); }
    
    @Override
    public int hashCode() { return java.lang.Float.floatToIntBits(value); }
    
    public boolean isNaN() { return java.lang.Float.isNaN(this.value); }
    public boolean isInfinite() { return java.lang.Float.isInfinite(this.value); }
    
    @Override
    public boolean equals(Object another) 
    {
        
        boolean res = false;
        if( null != another && another instanceof Float)
        {
            // floatToIntBits maps every NaN to one pattern, so NaN equals NaN, while 0.0f and
            // -0.0f differ.
            res = this.hashCode() == ((Float)another).hashCode();
        }
       
        return res;
    }
    
    //
    // internal
    private float value;
    
    //
    // Serialized
    private static final long serialVersionUID = 1360826667806852942L;    
}
