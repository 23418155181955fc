/*
 * Writes each message both to the Android log and, with a timestamp, to log.txt in the app's
 * storage directory; i and e differ only in the Android log level, and the file line is the same
 * for both.
 */
package com.teltetec.utils;

import android.util.Log;

import com.teltetec.aswear.ASWear;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class ALog {

	public static void i(String TAG, String text)
	{
		Log.i(TAG, text);
		appendLog(text);
	}

	public static void e(String TAG, String text)
	{
		Log.e(TAG, text);
		appendLog(text);
	}

	private static void appendLog(String text)
	{    
		// The file is reopened in append mode on every call and flushed and closed before
		// returning, so each line is on disk once the call ends; IO failures are printed, never
		// thrown.
		File logFile = new File(ASWear.AppSoreDir, "log.txt"); 
		if (!logFile.exists())
		{
			try
			{
				logFile.createNewFile();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (logFile.exists()) {
			// true sets the append-to-file flag
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
				text = new String(text.getBytes("UTF-8"));
				SimpleDateFormat  sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = sDateFormat.format(System.currentTimeMillis());
				buf.write(date + "\t" + text + "\n");   
				buf.flush();   
			}   
			catch (FileNotFoundException e) {  
				e.printStackTrace();  
			}   
			catch (IOException e) { 
				e.printStackTrace();  
			}  
		}
	}

}
