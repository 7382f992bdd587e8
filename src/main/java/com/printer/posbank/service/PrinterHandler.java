/*
 * Relays events from the printer connection to the application handler and turns the printer's
 * byte replies into application messages, mostly tagged with the printer object's hash code. Bytes
 * read are first checked for a leading 4-byte automatic status frame. The rest goes to
 * dispatchMessage, which uses mCurrentProcess to choose how to parse it. For most processes the
 * bytes are gathered in mReceiveBuffer until a whole reply is present. Handling a reply usually
 * resets mCurrentProcess to 0, and some replies send the next command in a chain (3→4, 11→13, and
 * a new connection→22).
 */
package com.printer.posbank.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.printer.posbank.Printer;
import com.printer.posbank.property.CodePageManager;
import com.printer.posbank.utility.Command;
import com.printer.posbank.utility.Encryptor;
import com.printer.posbank.utility.Utility;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 프린터에서 다시 메쌔지를 받아오는 경우 처리하는 Class<p> 
 * {@link ServiceManager}와 함께 사용 해야함.<br>
 */
public final class PrinterHandler extends android.os.Handler 
{
	/**
	 * 프린터 응답 데이터 버퍼의 크기<br>
	 * 프린터로 부터 받은 데이터는 <code>mReceiveBuffer</code>에 보관되어 있다가 처리 한다<br>
	 */
	private static final int RECEIVE_BUFFER_CAPACITY = 1024;

    private static final String TAG = "PrinterHandler";
    
    private static final boolean D = Printer.D;
    
	/**
	 * Number of the command whose reply is awaited; 0 means none. It chooses the parsing branch in
	 * dispatchMessage and whether incoming bytes are buffered.
	 */
	private int mCurrentProcess;
	
	private ServiceManager mServiceManager;
	
    private Context mContext;
    
    /**
     * Target of every outgoing message; the printer object hash code in obj lets the application
     * tell printers apart.
     */
    private Handler mApplicationHandler;
    
    /**
     * 프린터로부터의 응답 결과를 임시적으로 저장하고 있는 버퍼 
     */
    private ByteBuffer mReceiveBuffer;
    
    /**
     * 디바이스 상태 조회 결과
     */
    private int mStatus;
    
    private byte[] mMemorySwitch2;
    
    //자동 상태 체크와 관련된 자원
	private final byte[] NORMAL_STATUS = new byte[] { 0x10, 0x00, 0x00, 0x0F };
	/**
	 * Last automatic status frame seen. It starts equal to NORMAL_STATUS, so a first frame
	 * reporting a normal state is not sent to the application.
	 */
	private byte[] mAutoStatusBack = new byte[4];
    
    /**
     * PrinterHandler 생성자<br>
     * @param servicemanager
     * @param context
     * @param application
     */
    public PrinterHandler(ServiceManager servicemanager, Context context, Handler application) 
    {
		super();
		mServiceManager = servicemanager;
		mContext = context;
		mApplicationHandler = application;
		mCurrentProcess = 0;
		for(int i=0;i<mAutoStatusBack.length;i++)
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		mReceiveBuffer = ByteBuffer.allocate(RECEIVE_BUFFER_CAPACITY);
	}
    
    public PrinterHandler(ServiceManager servicemanager, Context context, Handler application, Looper looper) 
    {
		// Same as the other constructor, but handleMessage runs on the thread of the given looper.
		super(looper);
		mServiceManager = servicemanager;
		mContext = context;
		mApplicationHandler = application;
		mCurrentProcess = 0;
		for(int i=0;i<mAutoStatusBack.length;i++)
			mAutoStatusBack[i] = NORMAL_STATUS[i];
		mReceiveBuffer = ByteBuffer.allocate(RECEIVE_BUFFER_CAPACITY);
	}
    
    int getCurrentProcess()
    {
    	return mCurrentProcess;
    }
    
    void setCurrentProcess(int currentProcess)
    {
    	mCurrentProcess = currentProcess;
    	// Emptied so that bytes left from an earlier reply are not parsed as part of the new one.
    	mReceiveBuffer.clear();
    }
    
    void initialize()
    {
    	mCurrentProcess = 0;
    	// Resets the awaited process and the remembered status, but leaves mReceiveBuffer as it
    	// is.
    	for(int i=0;i<mAutoStatusBack.length;i++)
    		mAutoStatusBack[i] = NORMAL_STATUS[i];
    }
    
    @Override
	public void handleMessage(Message msg) 
    {
		switch (msg.what)
		{
			case 1:
			{
				if(D) Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				
				switch (msg.arg1)
				{
					// On state 2 the model is queried instead of passing the state on. The
					// application learns of state 2 only after dispatchMessage accepts the model
					// reply.
					case 2:
					{	
						// 연결되면 프린터 모델을 조회함
						try {
							// Blocks this handler's thread for 100 ms before the query is sent.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mServiceManager.executeCommand(22, Command.PRINTER_ID_PRINTER_MODEL);
					    break;
					}
					
					default:
					{
						// Every other state goes to the application with the same what, arg1 and
						// arg2, and the hash code in obj.
						mApplicationHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
					    break;
					}
				}
			    break;
			}
			
			case 2:
			{
		        final int bytes = msg.arg1;
		        
		        // A count of zero or less is ignored, and readBuf is never read then.
		        if(bytes > 0)
		        {
			        byte[] readBuf = (byte[]) msg.obj;
			        
			        // construct a string from the valid bytes in the buffer
			        if(D)
			        {
			        	String readMessage = new String(readBuf, 0, bytes);
			        	Log.d(TAG, "[" + bytes + "] MESSAGE_READ: " + Utility.toHexString(Utility.copyOfRange(readBuf, 0, bytes)) + "\nreadMessage: " + readMessage);
			        }
			        
			        // When the chunk starts with a status frame, those 4 bytes are consumed. For
			        // example, 10 bytes read passes bytes 4 to 9 on, and exactly 4 bytes passes
			        // nothing on.
			        boolean message = handleAutoStatusBack(readBuf, bytes);
			        
			        if(message)
			        {
			        	if(bytes > 4)
			        	{
			        		dispatchMessage(Utility.copyOfRange(readBuf, 4, bytes));
			        	}
			        }
			        else
			        	dispatchMessage(Utility.copyOfRange(readBuf, 0, bytes));
		        }
			    break;
			}
			
			case 3:
			{
				// Only a pending process 21 reacts here: it is cleared and the application gets
				// what 3, arg1 21.
				switch(mCurrentProcess)
				{
					case 21:
					{
						mCurrentProcess = 0;
						mApplicationHandler.obtainMessage(3, 21, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
						
						break;
					}
				}
		        
		        break;
			}
			
			case 4:
			{
				String connectedDeviceName = msg.getData().getString("device_name");
				// This handler only supplies a pooled Message; sending it through
				// mApplicationHandler makes that handler its target.
				Message send = obtainMessage(4, mServiceManager.getPrinterObjectHashCode());

				Bundle bundle = new Bundle();
				bundle.putString("device_name", connectedDeviceName);
				send.setData(bundle);

				mApplicationHandler.sendMessage(send);
				
			    break;
			}
			
			case 5:
			{
				String toast = msg.getData().getString("toast");
				Message send = obtainMessage(5, mServiceManager.getPrinterObjectHashCode());

				Bundle bundle = new Bundle();
				bundle.putString("toast", toast);
				send.setData(bundle);

				mApplicationHandler.sendMessage(send);
				
			    break;
			}
			
			case 6:
			{
				if(D) Log.d(TAG, (String) msg.obj);
			    break;
			}
			
			case 7:
			case 10:
			case 11:
			{
				// Forwarded with what and obj unchanged, without the printer hash code.
				mApplicationHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
				
				break;
			}
			
			case 12:
			{
				mApplicationHandler.obtainMessage(msg.what, msg.obj).sendToTarget();

			    break;
			}
			
		} //"switch" block end (what)
	} //"handleMessage(Message msg)" method end
    
    /**
     * Returns <code>true</code> if the buffer starts with an auto status back message.<br>
     * If the status differs from the last one, it is reported to the application.
     * Otherwise returns <code>false</code>.
     * @param readBuf the buffer
     * @param bytes the Buffer Length
     * @return <code>true</code> if the Auto Status
     */
    private boolean handleAutoStatusBack(byte[] readBuf, int bytes)
    {
		// A frame is recognised only by byte 1 being 0x00 and byte 3 being 0x0F. The length check
		// keeps the indexes inside the read data.
		if(bytes >= 4 && readBuf[1] == 0x00 && readBuf[3] == 0x0f)
		{
			byte[] status = Utility.copyOfRange(readBuf, 0, 4);
			// A frame equal to the last one still returns true, but nothing is reported.
			if(!Arrays.equals(status, mAutoStatusBack)) //상태가 바뀐 경우에만 알림
			{
				mAutoStatusBack = status;
				// Bits are remapped. Byte 0 bits 0x08, 0x20 and 0x40 keep their place; byte 1 bit
				// 0x20 becomes 0x02 and bit 0x40 becomes 0x04; byte 2 adds 0x0C only if both of
				// its 0x0C bits are set. For example, frame 18 20 0C 0F gives 0x08|0x02|0x0C =
				// 0x0E.
				int value = 0;
	
				if((status[0] & 0x08) == 0x08)
					value |= 0x08;
	
				if((status[0] & 0x20) == 0x20)
					value |= 0x20;
	
				if((status[0] & 0x40) == 0x40)
					value |= 0x40;
	
				if((status[1] & 0x20) == 0x20)
					value |= 0x02;
	
				if((status[1] & 0x40) == 0x40)
					value |= 0x04;
	
				if ((status[2] & 0x0C) == 0x0C)
		        {
		            value |= 0x0C;
		        }
	            
				mApplicationHandler.obtainMessage(2, 6, value, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
		    }
			return true;
    	}
		else
			return false;
    }
    
    /**
     * 프린터로 부터 받은 메시지를 현재 처리 중인 작업에 따라 분석하여 애플리케이션에 전달<br>
     * @param message 프린터로 부터 받은 데이터
     */
    public void dispatchMessage(byte[] message)
    {
    	// 이 작업들은 응답을 버퍼에 모으지 않고 바로 처리함
    	if(mCurrentProcess != 3
    			&& mCurrentProcess != 4
    			&& mCurrentProcess != 9
    			&& mCurrentProcess != 19
    			&& mCurrentProcess != 20
    			)
    	{
	    	// Processes 3, 4, 9, 19 and 20 read the chunk directly instead. If the buffer would
	    	// overflow, it is cleared and only the new chunk is kept.
	    	try
			{
				mReceiveBuffer.put(message);
			}
			catch(BufferOverflowException e)
			{
				if(Printer.D) e.printStackTrace();
				mReceiveBuffer.clear();
				mReceiveBuffer.put(message);
			}
    	}
    	
    	if(D)
    	{
    		Log.d(TAG, "dispatchMessage(" + Utility.toHexString(message) + ")");
        	Log.d(TAG, "CurrentProcess: " + mCurrentProcess + ", ReceiveBuffer: " + Utility.toHexString(Utility.copyOfRange(mReceiveBuffer.array(), 0, mReceiveBuffer.position())));
    	}
    	
    	switch(mCurrentProcess)
    	{
    		// With nothing awaited, bytes pile up until text containing "_POS BANK" appears, and
    		// then they are discarded.
    		case 0:
    		{
    			if(new String(mReceiveBuffer.array(), 0, mReceiveBuffer.position()).trim().indexOf("_POS BANK") >= 0)
        		{
	    			mReceiveBuffer.clear();
        		}
    			
    			break;
    		}
    		
    		case 1:
    		{
    			// The same marker ends process 1, and the application gets what 8.
    			if(new String(mReceiveBuffer.array(), 0, mReceiveBuffer.position()).trim().indexOf("_POS BANK") >= 0)
        		{
		    		mCurrentProcess = 0;
		    		mApplicationHandler.obtainMessage(8, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
			    	mReceiveBuffer.clear();
        		}
    			
    			break;
    		}
    		
    		case 3:
    		{
    			// Only single-byte chunks count; each flag bit found is ORed into mStatus.
    			if(message.length == 1)
    			{
	    			if((message[0] & 0x04) == 0x04) mStatus |= 0x04;
					if((message[0] & 0x08) == 0x08) mStatus |= 0x08;
					if((message[0] & 0x20) == 0x20) mStatus |= 0x20;
					if((message[0] & 0x40) == 0x40) mStatus |= 0x40;
					
					// Set before command 4 is sent so that its reply lands in case 4 and not here.
					mCurrentProcess = 4;
					
					mServiceManager.executeCommand(4, 0);
	    		}
    			
    			break;
    		}
    		
    		case 4:
    		{
    			if(message.length == 1)
    			{
	    			// 0x60 is added only when both bits are set. For example, first reply 0x0C
	    			// then 0x60 gives mStatus 0x6C in arg2. mStatus is then cleared for the next
	    			// query.
	    			if((message[0] & 0x60) == 0x60) mStatus |= 0x60; //status
					
					mCurrentProcess = 0;
					
					mApplicationHandler.obtainMessage(2, 2, mStatus, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
				    
					mStatus = 0x00;
				}
    			
    			break;
    		}
    		
    		case 5:
    		{
    			// '_'로 시작해서 NUL로 끝나는 응답
    			if(mReceiveBuffer.get(0) == 95 && mReceiveBuffer.get(mReceiveBuffer.position()-1) == 0)
        		{
    				mCurrentProcess = 0;
    				// Bytes after the '_' are copied up to the first NUL, and trim() removes zero
    				// padding. For example, "_ABC" plus NUL with position 5 gives a 4-byte temp
    				// and the id "ABC".
    				byte[] temp = new byte[mReceiveBuffer.position()-1];
    				for(int i=1;i<mReceiveBuffer.position();i++)
		            {
		            	if(mReceiveBuffer.get(i) != 0)
		            		temp[i-1] = mReceiveBuffer.get(i);
		            	else
		            		break;
		            }
    				
    				String printerId = new String(temp);
    				
    				printerId = printerId.trim();
    				
    				Message msg = mApplicationHandler.obtainMessage(2, 5, -1, mServiceManager.getPrinterObjectHashCode());
    				Bundle data = new Bundle();
				    data.putString("printer_id", printerId);
				    msg.setData(data);
				    mApplicationHandler.sendMessage(msg);

				    mReceiveBuffer.clear();
        		}
    			
    			break;
    		}
    		
    		/*
    		 * Direct IO
    		 */
    		case 9:
    		{
    			// Each direct IO chunk is delivered at once in "direct_io". After the first chunk
    			// the process is 0, so any later bytes are buffered under case 0.
    			mCurrentProcess = 0;
			    
			    Message msg = mApplicationHandler.obtainMessage(2, 9, -1, mServiceManager.getPrinterObjectHashCode());
    			Bundle data = new Bundle();
    			data.putByteArray("direct_io", message);
    			msg.setData(data);
			    mApplicationHandler.sendMessage(msg);
			    
    			break;
			}
    		
    		case 11:
    		{
    			// Waits for a reply starting with 37 20 00. The buffer is sized from the fixed
    			// command lengths, and the code-page command is inserted in the KS5601 slot.
    			if(mReceiveBuffer.get(0) == 0x37 && mReceiveBuffer.get(1) == 0x20 && mReceiveBuffer.get(2) == 0x00)
    			{
    				//Load kks5601, big5, gb2312, shift_jis image.
    				
    				int length = 0;
    				
    				length = Command.MEMORY_SWITCH_SETTING_FUNCTION3.length
    						+ Command.DOUBLE_BYTE_FONT.length
    						+ Command.MEMORY_SWITCH_SETTING_FUNCTION3.length
    						+ Command.KS5601.length
    						+ Command.ENABLE_PRINTER.length
    						+ Command.MEMORY_SWITCH_SETTING_FUNCTION2.length;
    				
    				ByteBuffer buffer = ByteBuffer.allocate(length);
    				
    				buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3);
    				buffer.put(Command.DOUBLE_BYTE_FONT);
    				buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3);
    				buffer.put(CodePageManager.getCodePageCommand(mServiceManager.getCodePage(), true));
    				
    				buffer.put(Command.ENABLE_PRINTER);
    				buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION2);
    				
    				mServiceManager.executeCommand(buffer.array(), false);
    				
    				//specify only nec printer
    				String manufacture = null;
    				// Models 111 and 112 select the "nec" asset folder for the font image.
    				switch(mServiceManager.getPrinterModel())
    				{
    					case 111:
    					case 112:
    						manufacture = "nec";
    						break;
    				}
    				
    				// Code pages 124 to 127 each send a decrypted font image from that folder.
    				// Other code pages send none.
    				switch(mServiceManager.getCodePage())
			    	{
				    	case 124:
				    	{
				    		//Load the ks5601 from binary file
				    		mServiceManager.executeCommand(Encryptor.decrypt(Utility.getBinary(mContext, manufacture + "/ks5601.bin")), false);
				    		break;
				    	}
				    	
				    	case 125:
				    	{
				    		//Load the big5 from binary file
				    		mServiceManager.executeCommand(Encryptor.decrypt(Utility.getBinary(mContext, manufacture + "/big5.bin")), false);
				    		break;
				    	}
				    	
				    	case 126:
				    	{
				    		//Load the gb2312 from binary file
				    		mServiceManager.executeCommand(Encryptor.decrypt(Utility.getBinary(mContext, manufacture + "/gb2312.bin")), false);
				    		break;
				    	}
				    	
				    	case 127:
				    	{
				    		//Load the shift_jis from binary file
				    		mServiceManager.executeCommand(Encryptor.decrypt(Utility.getBinary(mContext, manufacture + "/shift_jis.bin")), false);
				    		break;
				    	}
			    	}
    				
    				// Chains to command 13, whose reply case 13 reports to the application as what
    				// 3, arg1 11.
    				mCurrentProcess = 13;
    				mServiceManager.executeCommand(13, 0);
    				
	    			
    				mReceiveBuffer.clear();
    			}
    			
    			break;
    		}
    		
    		case 13:
    		{
    			// Completes on a '_'-started, NUL-ended reply. Its content is not examined.
    			if(mReceiveBuffer.get(0) == 95 && mReceiveBuffer.get(mReceiveBuffer.position()-1) == 0)
        		{
	    			mCurrentProcess = 0;
		    		
	    			mApplicationHandler.obtainMessage(3, 11, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
	    			mReceiveBuffer.clear();
        		}
    			
    			break;
    		}
    		
    		/*
    		 * NV Image Key Query
    		 */
		    case 18:
		    {
		    	// Needs at least 4 bytes that start with 37 72 40 and end in 00.
		    	if(mReceiveBuffer.position() >= 4
		    			&& mReceiveBuffer.get(0) == 0x37
		    			&& mReceiveBuffer.get(1) == 0x72
		    			&& mReceiveBuffer.get(2) == 0x40
		    			&& mReceiveBuffer.get(mReceiveBuffer.position()-1) == 0x00)
		    	{
		    		mCurrentProcess = 0;
		    		
		    		// The single byte 6 is sent back once the full reply is received.
		    		mServiceManager.executeCommand(new byte[] {6}, false);
		    		
		    		//인식코드값 정리 (두 자리 숫자 문자)
					ArrayList<Integer> tempNVImageKeyCodeList = new ArrayList<Integer>();
		    		// Each key is two ASCII digits starting at index 3. For example, 37 72 40 '0'
		    		// '1' '1' '2' 00 gives keys 1 and 12. A NUL before the end stops parsing.
		    		for(int i=3;i<mReceiveBuffer.position()-1; i+=2)
		    		{
		    			if(mReceiveBuffer.get(i) != 0)
					    	tempNVImageKeyCodeList.add(Integer.valueOf((mReceiveBuffer.get(i) - 48) * 10 + (mReceiveBuffer.get(i+1) - 48)));
		    			else
		    				break;
		    		}
		    		
		    		Message msg = mApplicationHandler.obtainMessage(2, 18, -1, mServiceManager.getPrinterObjectHashCode());
		    		
		    		// If no keys are found, the message goes out without a bundle.
		    		if(tempNVImageKeyCodeList.size() > 0)
		    		{
				    	int[] nvImageKeyCode = new int[tempNVImageKeyCodeList.size()];
				    	
				    	for(int i=0;i<nvImageKeyCode.length;i++)
				    		nvImageKeyCode[i] = tempNVImageKeyCodeList.get(i).intValue();
				    	
				    	Arrays.sort(nvImageKeyCode);
						
				    	Bundle data = new Bundle();
						data.putIntArray("nv_image_key_codes", nvImageKeyCode);
						msg.setData(data);
		    		}
				    
				    mApplicationHandler.sendMessage(msg);

					mReceiveBuffer.clear();
				}
		    	
		    	break;
		    }
		    
		    case 19:
		    {
		    	// Processes 19 and 20 finish on the first chunk received, whatever its content.
		    	mCurrentProcess = 0;
				mApplicationHandler.obtainMessage(3, 19, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
		    	
		    	break;
		    }
		    
		    case 20:
		    {
		    	mCurrentProcess = 0;
				mApplicationHandler.obtainMessage(3, 20, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
		    	
		    	break;
		    }
		    
		    /*
    		 * 프린터 모델 확인
    		 */
    		case 22:
    		{
	    		// Only the bytes up to position() are decoded; zero padding is removed by trim().
	    		String modelName = new String(mReceiveBuffer.array(), 0, mReceiveBuffer.position()).trim();
	    		
	    		// Accepts a '_'-started, NUL-ended reply, or any text containing "300". If
	    		// setPrinterModel rejects the name, the connection is dropped and the application
	    		// gets no state 2.
	    		if((mReceiveBuffer.get(0) == 95 && mReceiveBuffer.get(mReceiveBuffer.position()-1) == 0) || modelName.indexOf("300") >= 0)
	    		{
	    			if(mServiceManager.setPrinterModel(modelName))
	    				mApplicationHandler.obtainMessage(1, 2, -1, mServiceManager.getPrinterObjectHashCode()).sendToTarget();
	    			else
	    			{
	    				mServiceManager.disconnect();
	    			}
	    			
	    			mCurrentProcess = 0;
	    			
	    			mReceiveBuffer.clear();
	    		}
	    		
	    		break;
    		}
    		
    		// Any other process only leaves the bytes in the buffer.
    		default:
    		{
    			break;
    		}
    		
    	}
    }
}
