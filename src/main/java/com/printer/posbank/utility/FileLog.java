/*
 * Appends timestamped, tagged log lines to PrinterLog.txt at the external storage root, and dumps
 * raw byte arrays to timestamp-named .bin files there. println checks the message and storage
 * state, creates the log file when it is absent and calls writeFile, which formats the line with
 * getLog and appends it. Failures are printed and reported only through return values, or
 * swallowed in createBinaryFile.
 */
package com.printer.posbank.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLog
{
/**
 * Resolved once, when the class is loaded.
 */
private static final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/PrinterLog.txt";
	
	public static int println(String tag, String message)
	{
		// Returns -1 for a null or empty message, unmounted storage, or a failed create or write;
		// otherwise returns the message length in chars, not the number of bytes written.
		if ((message == null) || (message.length() == 0)) return -1;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File logFile = new File(PATH);
			if (logFile.exists())
			{
				if (writeFile(logFile, tag, message))
				{
					return message.length();
				} else
				{
					return -1;
				}
			} else
			{
				try{
					// createNewFile returning false, as when the file already exists, is treated
					// as failure.
					if (!logFile.createNewFile()) {
						return -1;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
				
				if (writeFile(logFile, tag, message))
				{
					return message.length();
				} else
				{
					return -1;
				}
			}
		} else 
		{
			return -1;
		}
	}
	
	private static byte[] getLog(String tag, String message)
	{
		// Line layout: month-day time with milliseconds and zone offset, then ": tag(n): message"
		// and a newline, where n is the line number of stack frame index 2; the text is encoded
		// with the platform charset.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSSZ", Locale.getDefault());
		
		StringBuffer logBuffer = new StringBuffer(sdf.format(new Date(System.currentTimeMillis())));
		logBuffer.append(": ").append(tag).append("(")
				.append(Thread.currentThread().getStackTrace()[2].getLineNumber())
				.append("): ").append(message).append("\n");
		
		return logBuffer.toString().getBytes();
	}
	
	private static boolean writeFile(File destinationFile, String tag, String message)
	{
		FileOutputStream bw;
		try {
			// Append mode, so earlier lines are kept.
			bw = new FileOutputStream(destinationFile, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			bw.write(getLog(tag, message));
		} catch (IOException e) {
			e.printStackTrace();
			try {
				bw.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			return false;
		}
		
		try {
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public static void createBinaryFile(byte[] data)
	{
		// Names the file after the current second, so calls within the same second append to one
		// file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"
				+sdf.format(new Date(System.currentTimeMillis()))+".bin";
		File file = new File(PATH);
		
		FileOutputStream fos;
		try
		{
			fos = new FileOutputStream(file, true);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		
		try
		{
			fos.write(data);
		} catch (IOException e)
		{
			e.printStackTrace();
			try
			{
				fos.close();
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
			return;
		}
		
		try
		{
			fos.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
