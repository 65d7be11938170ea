package com.evbefen.mqel704;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ErrorLogException extends Exception {
	
    public ErrorLogException() {
	}
    
    /**
     * The message is always fixed. invalPar goes only to the file, and a null value throws.
     */
    public ErrorLogException(String invalPar) {
		super("IDDK Invalid value");
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		try {
			// Relative path with no append flag, so each call replaces the previous line.
			FileWriter filew = new FileWriter("Iddk1500Errors.txt");
			try (BufferedWriter bw = new BufferedWriter(filew)) {
				bw.write(dateFormat.format(date) + ": " + invalPar.toString()
						+ "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
