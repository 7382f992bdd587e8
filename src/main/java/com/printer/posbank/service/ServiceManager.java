/*
 * Sits between an application and one printer connection: connect and discovery calls pass
 * straight to a ConnectivityManager, while the executeCommand variants build or pick byte
 * commands, write them through that manager and record a process number in the PrinterHandler. The
 * PrinterHandler is built first and handed to the ConnectivityManager, and every call shares both
 * until shutDown sets them to null. Per-connection settings (model, code page, speed, density)
 * live in fields here, and disconnect resets only the code page. Failures go to the application
 * Handler as messages that carry the printer object hash code.
 */
package com.printer.posbank.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.printer.posbank.Printer;
import com.printer.posbank.connectivity.ConnectivityManager;
import com.printer.posbank.utility.Command;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public final class ServiceManager
{
	public static final String TAG = "ServiceManager";
	
	/**
	 * Copies Printer.D so debug logging here follows the same switch.
	 */
	public static final boolean D = Printer.D;
	
	/**
	 * Width that getMaxWidth returns for every model.
	 */
	static final int MAX_WIDTH_3INCH = 512;
	static final int MAX_WIDTH_3INCH_203DPI = 576;
	
	static final int MODEL_A11S = 111;
	static final int MODEL_A11P = 112;
	
	private static final String A11S = "A11 Standard";
	private static final String A11P = "A11 PRIME";
	private ConnectivityManager mConnectivityManager;
	private PrinterHandler mPrinterHandler;
	
	private Context mContext;
	private Handler mApplicationHandler;
	
	private int mPrinterModel;
	/**
	 * Sent as the obj of each message to the application Handler so the receiver can tell which
	 * printer object sent it.
	 */
	private final int mPrinterObjectHashCode;
	private int mCodePage = -1; //  -1 => no code page selected.
	
	static final String ASSETS_NEC = "nec";
	static final String ASSETS_ST = "st";
	static final String ASSETS_RX = "rx";
	
	private int mPrintSpeed;
	private int mPrintDensity;

	
	
	public ServiceManager(int printerHashCode, Context context, Handler applicationHandler, Looper mainLooper)
	{
		mContext = context;
		mApplicationHandler = applicationHandler;
		mPrinterObjectHashCode = printerHashCode;
		
		// A null looper selects the PrinterHandler constructor that takes no looper; otherwise the
		// handler is bound to the given looper.
		if (mainLooper == null)
		{
			mPrinterHandler = new PrinterHandler(this, mContext, mApplicationHandler);
		}
		else
		{
			mPrinterHandler = new PrinterHandler(this, mContext, mApplicationHandler, mainLooper);
		}
		
		// Created after the handler because it takes the handler as a constructor argument.
		mConnectivityManager = new ConnectivityManager(mContext, mPrinterHandler);
	}
	
	int getPrinterObjectHashCode()
	{
		return mPrinterObjectHashCode;
	}
	
	
	public void connect(String macAddress, boolean isBonded) 
	{
		mConnectivityManager.connect(macAddress, isBonded);
	}
	
	public void connect(String ipAddress, int portNumber, int timeout) 
	{
		mConnectivityManager.connect(ipAddress, portNumber, timeout);
		
		// A timeout of zero or less schedules no watchdog.
		if (timeout > 0)
		{
			// Daemon timer that fires once, timeout milliseconds after the connect request
			// returns, and does not keep the process alive.
			Timer timer = new Timer(true);
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Read into a local and checked for null so a timer that fires after shutDown
					// returns quietly.
					PrinterHandler handler = mPrinterHandler;
					if (handler == null) return;
					int current = handler.getCurrentProcess();
					if (D)
					{
						Log.d(TAG, "TimerTask.run() -> PrinterHandler.currentProcess: "+current);
					}
					
					// still in process 22 when the timeout elapses
					if (current == 22) disconnect();
				}
			}, timeout);
		}
	}

	public void connect() 
	{
		mConnectivityManager.connect();
	}

	public void findUsbPrinters() 
	{
		mConnectivityManager.findUsbPrinters();
	}
	
	public void connect(UsbDevice device) 
	{
		mConnectivityManager.connect(device);
	}

	public void findNetworkPrinters(int timeout) 
	{
		mConnectivityManager.findNetworkPrinters(timeout);
	}

	public String getMacAddress()
	{
		return mConnectivityManager.getMacAddress();
	}

	public void disconnect()
	{
		// The code page returns to -1 so the next connection must select one again, and handler
		// state is reset before the link is closed.
		mCodePage = -1;
		mPrinterHandler.initialize();
		mConnectivityManager.disconnect();
	}

	public void shutDown() 
	{
		// After this both collaborators are null, so any later call that uses them throws
		// NullPointerException.
		disconnect();
		mConnectivityManager = null;
		mPrinterHandler = null;
	}

	public void findBluetoothPrinters() 
	{
		mConnectivityManager.findBluetoothPrinters();
	}

	public int getPrinterModel()
	{
		return mPrinterModel;
	}
	
	/**
	 * Set printer model
	 * @param modelName	model name
	 * @return true if the model name is recognized
	 */
	boolean setPrinterModel(String modelName)
	{
		// Substring match, with A11 Standard tested first; a name containing only A11 PRIME yields
		// MODEL_A11P. An unmatched name leaves mPrinterModel unchanged and returns false, and a
		// null name throws.
		if (modelName.indexOf(A11S) >=0)
		{
			mPrinterModel = MODEL_A11S;
			if (D) Log.d(TAG, A11S);
			return true;
		}
		else if (modelName.indexOf(A11P) >=0)
		{
			mPrinterModel = MODEL_A11P;
			if (D) Log.d(TAG, A11P);
			return true;
		}
		return false;
	}
	
	public int getMaxWidth()
	{
		// Every model, including an unrecognized one, gets MAX_WIDTH_3INCH (512).
		switch (mPrinterModel)
		{
			case MODEL_A11S:
			case MODEL_A11P:
			default:
				return MAX_WIDTH_3INCH;			
		}
	}
	
	public int getCodePage()
	{
		if (D) Log.d(TAG, "getCodePage(): "+mCodePage);
		return mCodePage;
	}
	public void setCodePage(int codePageID)
	{
		if (D) Log.d(TAG, "setCodePage("+mCodePage);
		mCodePage = codePageID;
	}
	
	
	int getPrintSpeed()
	{
		return mPrintSpeed;
	}
	
	void setPrintSpeed(int speed)
	{
		mPrintSpeed = speed;
	}
	
	int getPrintDensity()
	{
		return mPrintDensity;
	}
	
	void setPrintDenstiy(int denstiy)
	{
		mPrintDensity = denstiy;
	}
	
	public void executeCommand(byte[] command, boolean isStatusRequired)
	{
		// A null command is ignored entirely, including any status request.
		if (command != null)
		{
			// An initialization command resets the handler process to 0 before it is written.
			if (Arrays.equals(command, Command.INITIALIZATION))
			{
				mPrinterHandler.setCurrentProcess(0);
			}
			
			mConnectivityManager.write(command);
			
			if (isStatusRequired)
			{
				// Process 1 is recorded before the manufacturer query is written, so it is already
				// set when the query goes out.
				mPrinterHandler.setCurrentProcess(1);
				mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);	
			}
		}
	}
	
	/**
	 * 
	 * @param commandID		Process id of the command
	 * @param command		Pass the command as byte array (for process 21 the path of the file to send)
	 */
	public void executeCommand(int commandID, byte[] command)
	{
		// Each handled case records commandID as the process; 22, 19 and 20 record it before
		// writing (19 and 20 then also query the manufacturer), while 21 records it only after the
		// file contents are written.
		switch(commandID)
		{
			case 22 :
				mPrinterHandler.setCurrentProcess(commandID);
				mConnectivityManager.write(command);
				break;
				
			case 19 :
				mPrinterHandler.setCurrentProcess(commandID);
				mConnectivityManager.write(command);
				mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
				break;
				
			case 20 :
				mPrinterHandler.setCurrentProcess(commandID);
				mConnectivityManager.write(command);
				mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
				break;
				
			case 9 :
				mPrinterHandler.setCurrentProcess(commandID);
				mConnectivityManager.write(command);
				// no break: the command is then also checked as a file path below
				
			case 21 :
				// The bytes are read as a path in the platform charset; only names ending in bin
				// or fls are loaded, and any other name does nothing.
				String filePath = new String(command);
				if (filePath.endsWith("bin")
					|| filePath.endsWith("fls") )
				{
					File file = new File(filePath);
					FileInputStream fileInputStream = null;
					try {
						fileInputStream = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// A missing file is reported as message 13 carrying the printer hash code,
						// and nothing is written.
						mApplicationHandler.obtainMessage(13, getPrinterObjectHashCode()).sendToTarget();
						break;
					}
					
					int fileSize = 0;
					try {
						// The buffer is sized from available(); on failure the stream is closed
						// here because the finally below is not reached.
						fileSize = fileInputStream.available();
					} catch (IOException e) {
						e.printStackTrace();
						try
						{
							fileInputStream.close();
						} catch (IOException e1)
						{
							e1.printStackTrace();
						}
						break;
					}
					
					command = new byte[fileSize];
					
					try {
						fileInputStream.read(command);
					} catch (IOException e) {
						e.printStackTrace();
						// The finally block still closes the stream before this break leaves the
						// switch.
						break;
					}finally{
						try
						{
							fileInputStream.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					// The file contents replace the passed bytes; for case 9 this is a second
					// write, after the path bytes were already sent.
					mConnectivityManager.write(command);
					mPrinterHandler.setCurrentProcess(commandID);
				}
				break;
				
			default:
				
				break;
		}
	}
	
	/**
	 * 
	 * @param commandID		Process id of the command
	 * @param value			Pass parameter to the command as int
	 */
	public void executeCommand(int commandID, int value)
	{
		ByteBuffer commandBuffer;
		
		switch(commandID)
		{
		case 5 :
			
			// The value picks which identification query is sent; 1, 2, 3 and 65 to 69 each wrap
			// one fixed Command array.
			commandBuffer = ByteBuffer.allocate(Command.PRINTER_ID_MODEL_ID.length);
			switch(value)
			{
			case 1 :
				commandBuffer = ByteBuffer.wrap(Command.PRINTER_ID_MODEL_ID);
				break;
				
			case 2 :
				commandBuffer = ByteBuffer.wrap(Command.PRINTER_ID_TYPE_ID);
				break;
				
			case 3 :
				commandBuffer = ByteBuffer.wrap(Command.PRINTER_ID_FEATURE_ID);
				break;
				
			case 65 :
				commandBuffer = ByteBuffer.wrap(Command.PRINTER_ID_FIRMWARE_VERSION);
				break;
				
			case 66 :
				commandBuffer = ByteBuffer.wrap(Command.PRINTER_ID_MANUFACTURER);
				break;
				
			case 67 :
				commandBuffer = ByteBuffer.wrap(Command.PRINTER_ID_PRINTER_MODEL);
				break;
				
			case 68 :
				commandBuffer = ByteBuffer.wrap(Command.PRINTER_ID_PRODUCT_SERIAL);
				break;
				
			case 69 :
				commandBuffer = ByteBuffer.wrap(Command.PRINTER_ID_CODE_PAGE);
				break;
			}
			mPrinterHandler.setCurrentProcess(commandID);
			mConnectivityManager.write(commandBuffer.array());
			break;
			
		case 3 :
			
			mPrinterHandler.setCurrentProcess(commandID);
			mConnectivityManager.write(Command.REAL_TIME_OFF_LINE_STATUS);
			break;
			
		case 4 :
			
			mPrinterHandler.setCurrentProcess(commandID);
			mConnectivityManager.write(Command.REAL_TIME_PAPER_ROLL_SENSOR_STATUS);
			break;
			
		case 13 :
			mPrinterHandler.setCurrentProcess(commandID);
			mConnectivityManager.write(Command.PRINTER_ID_CODE_PAGE);
			break;
			
		case 18 :
			mPrinterHandler.setCurrentProcess(commandID);
			mConnectivityManager.write(Command.NV_IMAGE_KEY_CODE_LIST);
			break;

		case 10 :
			// The code page is stored for every value, but a command is sent only for values up to
			// 47: 16 sends CHARACTER_CODE_PAGE followed by the byte 16, and no process is
			// recorded.
			mCodePage = value;
			
			if (value <= 47)
			{
				commandBuffer = ByteBuffer.allocate(Command.CHARACTER_CODE_PAGE.length+1);
				commandBuffer.put(Command.CHARACTER_CODE_PAGE);
				commandBuffer.put((byte)mCodePage);
				mConnectivityManager.write(commandBuffer.array());
			}
			break;
			
		case 11 :
			// Only A11S and A11P take the success path, and only when the rx asset folder lists at
			// least one entry; every other case sends message 3 with arg1 11 and arg2 -1.
			switch(mPrinterModel)
			{
				case MODEL_A11S:
				case MODEL_A11P:
					AssetManager am = mContext.getAssets();
					String[] assets;
					
					try
					{
						assets = am.list(ASSETS_RX);
						if (assets.length > 0)
						{
							mCodePage = value;
							mPrinterHandler.setCurrentProcess(commandID);
							mConnectivityManager.write(Command.MEMORY_SWITCH_SETTING_FUNCTION1);
							// This break leaves the model switch, so the failure message below is
							// skipped.
							break;
						}
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					// no font assets available
					mApplicationHandler.obtainMessage(3, 11, -1, getPrinterObjectHashCode()).sendToTarget();
					break;
					
				default:
					mApplicationHandler.obtainMessage(3, 11, -1, getPrinterObjectHashCode()).sendToTarget();
					break;
			}
			break;
			
		case 32 :
			// With pulseTime 0 the first branch builds the drawer command: value 0 selects pin 2,
			// any other value pin 5, followed by one pulseTime byte.
			byte pulseTime = 0;
			if (pulseTime == 0)
			{
				commandBuffer = ByteBuffer.allocate(Command.DRAWER_CONNECTOR_PIN2.length+1);
				
				if (value == 0)
				{
					commandBuffer.put(Command.DRAWER_CONNECTOR_PIN2);
				}
				else
				{
					commandBuffer.put(Command.DRAWER_CONNECTOR_PIN5);
				}
				
				commandBuffer.put(pulseTime);
				mConnectivityManager.write(commandBuffer.array());
			}
			else if (pulseTime > 0)
			{
				commandBuffer = ByteBuffer.allocate(Command.DRAWER_CONNECTOR_PIN2_REALTIME.length+1);
				
				if (value == 0)
				{
					commandBuffer.put(Command.DRAWER_CONNECTOR_PIN2_REALTIME);
				}
				else
				{
					commandBuffer.put(Command.DRAWER_CONNECTOR_PIN5_REALTIME);
				}
				
				commandBuffer.put(pulseTime);
				mConnectivityManager.write(commandBuffer.array());
			}
			break;
		
		default:
			
			break;
		}
	}
}
