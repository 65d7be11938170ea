package com.evbefen.irienvoy.driver;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

/**
 * Static logging helpers. Every method does nothing while enableLog is false, and the flag is
 * shared by all callers.
 */
public class UsbLog {

	/** Log's Tag. */
	public static final String TAG = "USB Controller";
	
	/** Log to SD card Path. */
	private static final String LOG_PATH = "/evbefen/logs/";
	
	/** Enable Log Debugs */
	public static boolean enableLog = false;
	
	/** All Logs */
	public static final int LEVEL_ALL           = 0x0000;
	
	/** Control Message and Commands Logs */
	public static final int LEVEL_DRIVER        = 0x0001;

	/** Firmware Logs */
	public static final int LEVEL_FIRMWARE		= 0x0002;
	
	/** Receiving or Transmitting Data Logs to Firmware */
	public static final int LEVEL_STN			= 0x0004;
	
	/** Application Logs */
	public static final int LEVEL_APPLICATION   = 0x0008; 	

	/**
	 * Application Logs Settings 
	 * 0x0000 : Show All Logs
     * Others : Show Following Logs;
	 */
	static int logLevel = LEVEL_ALL;


	/**
	* Format the value of the object passed in parameter as a log line
	* 
	* @param type : value to be logged
	*/
    public static <T> void writeToLogCat(T type) {
		if (enableLog) {
			new StringBuilder("-->").append(String.valueOf(type)).append("<--");
		}
	}

	/**
	* Write the value of the object passed in parameter to the file
	* 
	* @param type : value to be written
	* @param level : log level of the value
	*/
	public static <T> void writeToFile(T type, int level) {

		// LEVEL_ALL (0) passes every message; otherwise logLevel is a bitmask. For example, 0x0003
		// passes LEVEL_DRIVER and LEVEL_FIRMWARE but not LEVEL_STN.
		if (enableLog && (logLevel == LEVEL_ALL || (logLevel & level) != 0)) {

			Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			int sec = calendar.get(Calendar.SECOND);

			// The file lives under the external storage root, one per day. Any I/O failure below
			// is caught and only passed to writeToLogCat.
			String path = Environment.getExternalStorageDirectory().getPath()
					+ LOG_PATH;
			String filename = path + "Log_" + day + "_" + month + "_" + year
					+ ".txt";

			
			File logPath = new File(path);
			if (!(logPath.exists())) {
				writeToLogCat("LOG_PATH not existed !");
				if (!(logPath.mkdirs())) {
					writeToLogCat("Failed to create log directory !");
					return;
				} else {
					writeToLogCat("Create log directory ok !");
				}
			}

			try {
				File file = new File(filename);

				// If file does not exists,
				// then create it.
				if (!file.exists()) {
					if (file.createNewFile() == false) {
						writeToLogCat("Cannot create file!");
					}
				}
	
				// Append mode lets entries from all calls on one day accumulate in the same file.
				// Both streams are closed, even when the write fails.
				try (FileOutputStream fOut = new FileOutputStream(file, true);
						OutputStreamWriter osw = new OutputStreamWriter(fOut)) {
					// Write the string to the file
					osw.append(hour+":" +min+":" + sec + ":" +String.valueOf(type) + "\n");
				}

			} catch (Exception e) {
				writeToLogCat("Failed to create log file !");
			}
		}
	}

	/**
	* Delete content of current opened file
	*/
	public static void clearFile() {

		// Rebuilds the same daily name as writeToFile, so both formulas must stay identical. A
		// missing directory or file returns without creating anything.
		if (enableLog) {
			// Get current time
			Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);
			
			String path = Environment.getExternalStorageDirectory().getPath() + LOG_PATH;
			String filename = path + "Log_" + day + "_" + month + "_" + year + ".txt";

			File logPath = new File(path);
			writeToLogCat(path);
			if (!(logPath.exists())) {
				return;
			}
			try {
				File file = new File(filename);
				writeToLogCat(filename);
				if (!(file.exists())) {
					return;
				}
				// Opening with append false truncates the file to zero length; nothing is written.
				FileOutputStream fOut = new FileOutputStream(file, false);
				OutputStreamWriter osw = new OutputStreamWriter(fOut);
				osw.close();
				// close streams
				fOut.close();
				writeToLogCat("Clear log file successfully!");
			} catch (Exception e) {
				writeToLogCat("Failed to clear log file !");
			}
		}	
	}

	public static void disableLog() {
		enableLog = false;
	}

	public static void enableLog() {
		enableLog = true;
	}

}
