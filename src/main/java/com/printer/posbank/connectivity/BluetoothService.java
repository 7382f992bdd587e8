/*
 * Manages a Bluetooth RFCOMM link to a printer, on top of ConnectivityService, which holds the
 * handler, the state and the two thread fields. connect cancels any running threads and starts a
 * ConnectThread. That thread stops discovery, opens the socket and, on success, calls connected.
 * connected swaps in a ConnectedThread, posts the device name to the handler and sets the
 * connected state. ConnectedThread posts every incoming chunk to the handler and writes outgoing
 * data in paced chunks. Failures are reported through connectionFailed or connectionLost.
 */
package com.printer.posbank.connectivity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.printer.posbank.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class BluetoothService extends ConnectivityService {
    private static final String TAG = "BluetoothService";
    /**
     * The same UUID is used for both the secure and the insecure socket calls.
     */
    private static final UUID MY_UUID_INSECURE =  UUID.fromString("00001101-0000-1000-8000-00805f9B34fb");

    static final String[] MAC_ADDRESS_PREFIXES = {"00:19:01", "74:F0:7D"};	
    /**
     * Fetched once; it is used here only to cancel discovery before connecting.
     */
    private final BluetoothAdapter mAdapter;

    BluetoothService(Handler handler) {
        super(handler);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Synchronized, like connected, so the thread fields are never swapped by two callers at once.
     * Cancelling the old threads first leaves at most one connect attempt or live link.
     */
    synchronized void connect(BluetoothDevice device, boolean secure) {
        if (D) Log.d(TAG, "connect to: " + device);
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // 1 = connecting
        setState(1);
    }
	
    /**
     * Runs on the ConnectThread after a successful connect and replaces any existing threads with
     * one reader/writer for the new socket.
     */
    synchronized void connected(BluetoothSocket socket, BluetoothDevice device, final String socketType) {
        if (D) Log.d(TAG, "connected, Socket Type: " + socketType);
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();
        // 4 = device name message
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // 2 = connected
        setState(2);
    }
    
  
  
	private class ConnectThread extends ConnectivityService.ConnectThread {
		private final BluetoothSocket mmSocket;	
		private final BluetoothDevice mmDevice;	
		private String mSocketType;
		
        
		@SuppressLint("NewApi")
		ConnectThread(BluetoothDevice device, boolean secure) {
		    mmDevice = device;
		    BluetoothSocket tmp = null;
		    mSocketType = secure ? "Secure" : "Insecure";
		    try {
		    	
		        // The secure flag, or a device model name containing either of two substrings,
		        // selects createRfcommSocketToServiceRecord; every other case uses the insecure
		        // variant.
		        if (secure || Build.MODEL.indexOf("ME173X")>=0 || Build.MODEL.indexOf("Lenovo")>=0) {
		        			        
				    tmp = device.createRfcommSocketToServiceRecord(MY_UUID_INSECURE);
				    if (D) { Log.d(TAG, "createRfcommSocketToServiceRecord -> BluetoothSocket: " + tmp); }				    							
				    
		        }
		        else {
		        	tmp  = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
					if (D) { Log.d(TAG, "createInsecureRfcommSocketToServiceRecord -> BluetoothSocket: " + tmp); }				    							
		        	
		        }
		    } catch (IOException e) {
		        Log.e(TAG, "Socket Type: " + mSocketType + " create() failed", e);
		    }			
		    
		    // mmSocket stays null if socket creation threw; run then reports a connection failure
		    // and cancel does nothing.
		    mmSocket = tmp;
        }


        public void run() {
            if (D) Log.i(TAG, "BEGIN mConnectThread SocketType: " + mSocketType);
            setName("ConnectThread" + mSocketType);
            // Discovery is stopped first because an ongoing device scan slows down a connection
            // attempt.
            mAdapter.cancelDiscovery();
            if (mmSocket == null) {
                connectionFailed();
                return;
            }
            try {
                // Blocks until the link is up or fails; a failure closes the socket and reports
                // through connectionFailed.
                mmSocket.connect();
            } catch (IOException e) {
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() " + mSocketType + " socket during connection failure", e2);
                }
                connectionFailed();
                return;
            }
            
            // The field is cleared under the service lock before calling connected; otherwise
            // connected would cancel this thread and close the socket it has just opened.
            synchronized (BluetoothService.this) {
                mConnectThread = null;	
            }
            connected(mmSocket, mmDevice, mSocketType);
		}
		
		/**
		 * Closing the socket makes a blocking connect in run throw, which ends the attempt.
		 */
		void cancel() {
		    if (mmSocket == null) {
		        return;
		    }
		    try {
		        mmSocket.close();
		    } catch (IOException e) {
		        Log.e(TAG, "close() of connect " + mSocketType + "socket failed", e);
		    }
		}
		
	} // ConnectThread
	
	
	
    private class ConnectedThread extends ConnectivityService.ConnectedThread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
		/**
		 * Chunk size and pause for large writes, chosen by device model in the constructor.
		 */
		private final int maxPacketSize;
  		private final int sleepTime;
        ConnectedThread(BluetoothSocket socket, String socketType) {
            if (D) Log.d(TAG, "create ConnectedThread: " + socketType);
			// One device model gets smaller chunks of 200 bytes and shorter 40 ms pauses; all
			// others use 500 bytes and 50 ms.
			if(android.os.Build.MODEL.equals("K012")){
				maxPacketSize = 200;
				sleepTime = 40;

			}else{
				maxPacketSize = 500;
				sleepTime = 50;
			}
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            // Either stream is null if fetching it threw.
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
        
        public void run() {
            if (D) Log.i(TAG, "BEGIN mConnectedThread");
            // The buffer is reused, so each message carries a copy of only the bytes just read.
            byte[] buffer = new byte[1024];
            int bytes;
            while (true) {
                try {
                    bytes = mmInStream.read(buffer);
                    // A negative count means the stream has ended: the link is reported lost and
                    // the loop exits.
                    if (bytes < 0) {
                    	connectionLost();
                        break;
                    }
                    if (D) Log.d(TAG, "[" + bytes + "] read(" + Utility.toHexString(Utility.copyOfRange(buffer, 0, bytes)) + ")");
                    // 2 = read message
                    mHandler.obtainMessage(2, bytes, -1, Utility.copyOfRange(buffer, 0, bytes)).sendToTarget();
                } catch (IOException e) {
                    if (D) Log.w(TAG, "disconnected", e);
                    connectionLost();
                    break;
                }
            }
        }
        
        void write(byte[] buffer) {
            try {

            	// Only buffers longer than maxPacketSize are split. For example, 1200 bytes with a
            	// size of 500 are written as 500, 500 and 200 bytes from offsets 0, 500 and 1000,
            	// with a pause after each. A buffer of exactly 500 bytes goes out in a single
            	// write followed by a 10 ms pause.
            	if(buffer.length>maxPacketSize){
					for(int i = 0; i < buffer.length; i+=maxPacketSize) {
						mmOutStream.write(buffer, i, i+maxPacketSize<=buffer.length ? maxPacketSize : buffer.length-i);
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}else {
					mmOutStream.write(buffer);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

              // 3 = write message
              mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();

            } catch (IOException e) {
                // When a write throws, no write message is posted to the handler.
                Log.e(TAG, "Exception during write", e);
            }
        }
        
        /**
         * Closing the socket also makes the blocking read in run throw, so the reader ends through
         * connectionLost.
         */
        void cancel() {
            try {
            	mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    } // ConnectedThread

} // BluetoothService
