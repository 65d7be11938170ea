/*
 * Four eye-side constants, each pairing a printed label with an int code that
 * IrisReg.getResultTemplates sends to native code to pick which template to fetch.
 */
package com.evbefen.mirisreg704;

//Eye side information of Iris template
public final class EyeSide {
	final int value;   
	private final String label;       
    public static final EyeSide UNKNOWN = new EyeSide("UNKNOWN", 0);          
    public static final EyeSide RIGHT   = new EyeSide("RIGHT", 1);          
    public static final EyeSide LEFT    = new EyeSide("LEFT", 2);             
    public static final EyeSide BOTH    = new EyeSide("BOTH", 3);      
   
    /**
     * Private, so only these four instances exist.
     */
    private EyeSide(String label, int value){  
    	this.label = label;
        this.value = value;
    }
    
    @Override
    public final String toString() {
        return label;
    }
}
