/*
 * Finds printers on the local network by UDP broadcast, running two discovery protocols at once
 * and collecting the IPv4 addresses that printers report into a shared set. run() takes a
 * multicast lock on old API levels, starts one DatagramSocketThread per protocol, and then starts
 * a watcher thread that waits on a two-count latch for up to the timeout. Each worker binds its
 * local port, starts a sender that repeats the request every 100 ms, and receives replies until a
 * receive times out or it is stopped. The watcher then stops both workers, copies the set under
 * its lock and posts it to the handler, or posts null when the set is empty.
 */
package com.printer.posbank.connectivity;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.printer.posbank.Printer;
import com.printer.posbank.utility.Utility;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BroadcastThread extends Thread {
	private static final String TAG = BroadcastThread.class.getSimpleName();
	private static final boolean D = Printer.D;

	private static final int LAN_LOCAL_PORT = 48780;
	private static final int LAN_REMOTE_PORT = 48781;
	private static final String LAN_SEARCH_REQUEST = "FIND";
	private static final String LAN_SEARCH_RESPONSE = "IMIN";

	private static final int WLAN_LOCAL_PORT = 9000;
	private static final int WLAN_REMOTE_PORT = 3337;
	private static final String WLAN_SEARCH_REQUEST = "__[I_F]__[PRT_REG]";
	private static final String WLAN_SEARCH_RESPONSE = "__[I_F]__[REG_RSP]";

	/**
	 * One count per worker. Counts are only taken in listenForResponses' finally block, so a
	 * worker whose socket failed to open never counts down, and the watcher then waits the full
	 * timeout.
	 */
	private final CountDownLatch mCountDownLatch = new CountDownLatch(2);
	private final Handler mHandler;
	private final int mTimeout;
	private WifiManager.MulticastLock mMulticastLock;
	private Context mContext;

	private DatagramSocketThread mWlanDatagramSocketThread;
	private DatagramSocketThread mLanDatagramSocketThread;

	/**
	 * Written by both worker threads and read by the watcher, always while synchronized on the set
	 * itself. Addresses are stored as dotted strings, so repeated replies from one printer
	 * collapse into one entry.
	 */
	private HashSet<String> mIpAdressSet;

	public BroadcastThread(Context context, Handler handler, int timeout) {
		mContext = context;
		mHandler = handler;
		mTimeout = timeout;
		mIpAdressSet = new HashSet<String>();
	}

	@Override
	public void run() {
		// acquire a multicast lock on API level 10 and lower
		if (Build.VERSION.SDK_INT <= 10) {
			mMulticastLock = ((WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE))
					.createMulticastLock("MulticastLock");
			mMulticastLock.acquire();
		}

		// start UDP socket threads to receive response from printer
		mWlanDatagramSocketThread = new DatagramSocketThread(
				(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE),
				true);
		mWlanDatagramSocketThread.start();

		mLanDatagramSocketThread = new DatagramSocketThread(
				(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE),
				false);
		mLanDatagramSocketThread.start();

		// stop the search threads and report the result when both are done
		// or the timeout expires
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Returns once both workers have counted down or after mTimeout ms. The
					// boolean result is ignored, so both cases lead to the same shutdown.
					mCountDownLatch.await(mTimeout, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The sender loops and the receive loops both check these flags.
				mWlanDatagramSocketThread.mStop = true;
				mLanDatagramSocketThread.mStop = true;

				// The interrupt wakes a worker sleeping between receives so it rechecks mStop.
				// Nulling the fields afterwards does not hide the flag from sender threads,
				// because they hold their own reference to the enclosing worker.
				mWlanDatagramSocketThread.interrupt();
				mWlanDatagramSocketThread = null;
				mLanDatagramSocketThread.interrupt();
				mLanDatagramSocketThread = null;

				HashSet<String> result;
				synchronized (mIpAdressSet) {
					// The copy is taken under the lock, so a late reply added by a worker that is
					// still running cannot change the posted set.
					result = new HashSet<String>(mIpAdressSet);
				}
				if (result.size() == 0) {
					result = null;
				}
				// The release repeats the same SDK check as the acquire, so it only happens when
				// the lock was actually created.
				if (Build.VERSION.SDK_INT <= 10) {
					mMulticastLock.release();
				}

				// The message uses what 12, and its obj is the address set or null.
				mHandler.obtainMessage(12, result).sendToTarget();
			}
		}).start();
	}

	/**
	 * A thread which broadcasts discovery packet and listen for connected
	 * printers
	 */
	private class DatagramSocketThread extends Thread {
		final int mLocalPort;
		final int mRemotePort;
		final String mSearchRequest;
		boolean mStop;
		final WifiManager mWifi;

		/**
		 * The flag only picks the port pair and the request string. parseResponse accepts either
		 * reply prefix on both threads.
		 */
		DatagramSocketThread(WifiManager wifi, boolean connectWlan) {
			if (connectWlan) {
				mLocalPort = WLAN_LOCAL_PORT;
				mRemotePort = WLAN_REMOTE_PORT;
				mSearchRequest = WLAN_SEARCH_REQUEST;
				setName("WLAN search thread");
			} else {
				mLocalPort = LAN_LOCAL_PORT;
				mRemotePort = LAN_REMOTE_PORT;
				mSearchRequest = LAN_SEARCH_REQUEST;
				setName("LAN search thread");
			}
			if (D) {
				Log.i(TAG, getName() + " begins");
			}
			mWifi = wifi;
		}

		@Override
		public void run() {
			DatagramSocket mDatagramSocket = null;
			try {
				// The local ports are fixed. If one is already bound, this throws, and the thread
				// returns before its latch count is taken.
				mDatagramSocket = new DatagramSocket(mLocalPort);
				mDatagramSocket.setBroadcast(true);
				// Each receive waits at most mTimeout ms. A quiet period of that length ends the
				// listen loop.
				mDatagramSocket.setSoTimeout(mTimeout);
			} catch (SocketException e) {
				e.printStackTrace();
				if (D) {
					Log.e(TAG, "Could not send discovery request", e);
				}
				if (mDatagramSocket != null) {
					mDatagramSocket.close();
				}
				return;
			}

			try {
				// Returns at once because the sending runs on its own thread, so requests keep
				// going out while this thread listens on the same socket.
				sendDiscoveryRequest(mDatagramSocket);
				listenForResponses(mDatagramSocket);
			} catch (IOException e) {
				e.printStackTrace();
				if (D) {
					Log.e(TAG, "Could not send discovery request", e);
				}
			}

			mDatagramSocket.close();
		}

		/**
		 * Sends discovery packets until the thread is stopped
		 *
		 * @param socket
		 */
		private void sendDiscoveryRequest(final DatagramSocket socket) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Each pass sends to the subnet broadcast and then to the limited broadcast,
					// pausing 100 ms between passes until mStop is set.
					for (; !mStop;) {
						if (D) {
							Log.d(TAG, "Sending data " + mSearchRequest);
						}

						try {
							DatagramPacket discoveryPacket = new DatagramPacket(
									mSearchRequest.getBytes(),
									mSearchRequest.getBytes().length,
									getBroadcastAddress(), mRemotePort);
							socket.send(discoveryPacket);

							// also send to the limited broadcast address
							discoveryPacket = new DatagramPacket(
									mSearchRequest.getBytes(),
									mSearchRequest.getBytes().length,
									InetAddress.getByName("255.255.255.255"),
									mRemotePort);
							socket.send(discoveryPacket);
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}

		private InetAddress getBroadcastAddress() throws IOException {
			// The broadcast address is derived from the Wi-Fi DHCP lease, and it is null when no
			// lease info exists.
			DhcpInfo dhcp = mWifi.getDhcpInfo();
			if (dhcp == null) {
				if (D) {
					Log.d(TAG, "Could not get dhcp info");
				}
				return null;
			}

			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				// Byte k is taken from the low end, so the lowest byte of the int becomes the
				// first octet.
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}
			return InetAddress.getByAddress(quads);
		}

		private void listenForResponses(DatagramSocket socket)
				throws IOException {
			long startTick = System.currentTimeMillis();
			// The buffer is reused for every receive, which is why each reply is copied out before
			// the next receive overwrites it.
			byte[] buf = new byte[1024];
			try {
				while (!mStop) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					// timeout exception.
					try {
						socket.receive(packet);
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						if (D) {
							Log.d(TAG, "Receive timed out");
						}
						break;
					}

					if (D) {
						String data = new String(packet.getData(), 0,
								packet.getLength());
						Log.d(TAG, "Packet received after "
								+ (System.currentTimeMillis() - startTick) + " " + data);
						Log.d(TAG, Utility.toHexString(packet.getData(), 0, packet.getLength()));
					}

					byte[] responseBytes = Utility.copyOfRange(packet.getData(), 0,
							packet.getLength());
					parseResponse(
							responseBytes,
							((InetSocketAddress) packet.getSocketAddress())
									.getAddress());

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} finally {
				if (D) {
					Log.i(TAG, "CountDownLatch.countDown()");
				}
				mCountDownLatch.countDown();
			}
		}

		/**
		 * Parsing response, get the IP address and add it to the set
		 *
		 * @param bytes
		 * @param inetAddress
		 * @throws IOException
		 */
		private void parseResponse(byte[] bytes, InetAddress inetAddress)
				throws IOException {
			// The reply is decoded with the platform default charset, only to compare its prefix.
			String data = new String(bytes);
			if (D) {
				Log.d(TAG, "Receive \"" + data + "\" from " + inetAddress);
			}

			int index = 0;
			StringBuffer sb = new StringBuffer();
			if (data.startsWith(WLAN_SEARCH_RESPONSE) && bytes.length >= 28) {
				for (int k = 24; k < 28; k++) {
					index = bytes[k] & 0xff;
					sb.append(index);
					if (k < 27) {
						sb.append('.');
					}
				}
				synchronized (mIpAdressSet) {
					mIpAdressSet.add(sb.toString());
				}
			} else if (data.startsWith(LAN_SEARCH_RESPONSE) && bytes.length >= 14) {
				for (int k = 10; k < 14; k++) {
					index = bytes[k] & 0xff;
					sb.append(index);
					if (k < 13) {
						sb.append('.');
					}
				}
				synchronized (mIpAdressSet) {
					mIpAdressSet.add(sb.toString());
				}
			}
		}
	}
}
