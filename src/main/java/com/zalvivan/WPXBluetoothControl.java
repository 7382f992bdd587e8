/*
 * Drives a Bluetooth receipt printer from a single shared instance reached through the nested Bean
 * holder. Callers run init to capture the default adapter, optionally scan, then connectDevice
 * opens an RFCOMM socket and keeps its output stream. Text, barcode, QR and image calls turn their
 * input into ESC/POS-style byte commands and write them to that stream; bitmaps are packed to one
 * bit per dot and sent in 36-row bands. The isConnection flag gates printing and is cleared on
 * disconnect or on a failed write.
 */
package com.zalvivan;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.zalvivan.util.CallBack;
import com.zalvivan.util.GeneralAttributes;
import com.zalvivan.util.WPXUtils;
import com.zalvivan.util.ZXingCodeCreate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * @Tittle: 蓝牙打印控制
 */
public final class WPXBluetoothControl implements IBluetoothMethod, IBluetoothPrint {
	public final static String TAG = WPXBluetoothControl.class.getSimpleName();

	public final static boolean isCommon = false;
	/**
	 * Fixed service UUID used to create the RFCOMM socket in connectDevice.
	 */
	private final static UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Application app;
	private BluetoothAdapter adapter;
	/**
	 * Addresses of bonded devices gathered by startSearchDevices; entries are only added, never
	 * removed or cleared.
	 */
	private List<String> bondDeviceAddresses = new ArrayList<>();
	private BluetoothSocket bluetoothSocket = null;
	private OutputStream outputStream = null;
	/**
	 * Set true only after the socket connects and its stream is obtained; cleared by
	 * disconnectDevice and by an IOException while writing.
	 */
	private boolean isConnection = false;

	@Override
	public void init(Application app) {
		WPXUtils.log(TAG, "init");
		// Writes into the shared Bean instance, so init must run before any adapter-based method;
		// until then those methods log and return false, null or -1.
		Bean.wbc.app = app;
		Bean.wbc.adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public boolean isConnected() {
		return isConnection;
	}

	@Override
	public void openBluetooth() {
		WPXUtils.log(TAG, "openBluetooth");
		if (Bean.wbc.adapter != null)
			Bean.wbc.adapter.enable();
		else
			WPXUtils.log(TAG, "未初始化！");
	}

	@Override
	public void closeBluetooth() {
		WPXUtils.log(TAG, "closeBluetooth");
		if (Bean.wbc.adapter != null)
			Bean.wbc.adapter.disable();
		else
			WPXUtils.log(TAG, "未初始化！");
	}

	@Override
	public boolean isBluetoothEnabled() {
		WPXUtils.log(TAG, "isBluetoothEnabled");
		if (Bean.wbc.adapter != null)
			return Bean.wbc.adapter.isEnabled();
		WPXUtils.log(TAG, "未初始化！");
		return false;
	}

	/**
	 * Checks only the cached list, so it answers false for every address until startSearchDevices
	 * has run at least once.
	 */
	public boolean isBondDevice(String address) {
		WPXUtils.log(TAG, "startSearchDevices");
		if (Bean.wbc.adapter != null)
			return Bean.wbc.bondDeviceAddresses.contains(address);
		WPXUtils.log(TAG, "未初始化！");
		return false;
	}

	public void startSearchDevices() {
		WPXUtils.log(TAG, "startSearchDevices");
		if (Bean.wbc.adapter != null) {
			// 遍历已经配对的设备
			Set<BluetoothDevice> devices = Bean.wbc.adapter.getBondedDevices();
			if (devices != null) {
				for (BluetoothDevice device : devices) {
					String address = device.getAddress();
					// The contains check keeps the list free of duplicates when a scan is started
					// more than once.
					if (!Bean.wbc.bondDeviceAddresses.contains(address))
						Bean.wbc.bondDeviceAddresses.add(address);
				}
			}
			Bean.wbc.adapter.startDiscovery();
		} else
			WPXUtils.log(TAG, "未初始化！");
	}

	public void stopSearchDevices(CallBack cb) {
		WPXUtils.log(TAG, "stopSearchDevices");
		if (Bean.wbc.adapter != null) {
			Bean.wbc.adapter.cancelDiscovery();
			// The callback runs only after discovery is cancelled; with no adapter it is skipped.
			if (cb != null)
				cb.doSomeThing();
		} else
			WPXUtils.log(TAG, "未初始化！");
	}

	@Override
	public Set<BluetoothDevice> getBondedDevices() {
		if (Bean.wbc.adapter != null)
			return Bean.wbc.adapter.getBondedDevices();
		WPXUtils.log(TAG, "未初始化！");
		return null;
	}

	@Override
	public void disconnectDevice() {
		WPXUtils.log(TAG, "disconnectDevice");
		// The flag is cleared first so that print paths stop even if closing the socket or stream
		// throws.
		Bean.wbc.isConnection = false;
		closeSocket();
		closeOutPutStream();
	}

	public void closeSocket() {
		WPXUtils.log(TAG, "closeSocket");
		if (bluetoothSocket != null) {
			try {
				bluetoothSocket.close();
				// The reference is dropped only on a successful close; if close throws, the old
				// socket object stays in the field.
				bluetoothSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void closeOutPutStream() {
		WPXUtils.log(TAG, "closeOutPutStream");
		if (outputStream != null) {
			try {
				outputStream.close();
				outputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A socket that reports it is no longer connected triggers a full disconnect, so the next
	 * print attempt is refused until connectDevice is called again.
	 */
	private boolean isSocketConnected() {
		boolean isConn = bluetoothSocket.isConnected();
		if (!isConn) {
			disconnectDevice();
		}
		return isConn;
	}

	public void printByteArray(byte[] buffer) {
		WPXUtils.log(TAG, "printByteArray");
		print(buffer);
	}

	@Override
	public boolean connectDevice(BluetoothDevice device) {
		if (device == null)
			return false;
		return connectDevice(device.getAddress());
	}

	@Override
	public boolean connectDevice(String address) {
		WPXUtils.log(TAG, "connectDevice");
		if (TextUtils.isEmpty(address)) {
			WPXUtils.log(TAG, "设备地址为null！");
			return false;
		}
		// Returns true without checking the address, so asking for a different printer while
		// connected keeps the current link.
		if (Bean.wbc.isConnection)
			return true;
		try {
			BluetoothDevice device = Bean.wbc.adapter.getRemoteDevice(address);
			bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
			// Blocks until the remote device accepts or throws; any exception here leaves
			// isConnection false and returns false.
			bluetoothSocket.connect();
			outputStream = bluetoothSocket.getOutputStream();
			Bean.wbc.isConnection = true;
			// Discovery is cancelled once connected, as an ongoing scan can slow the open RFCOMM
			// link.
			if (Bean.wbc.adapter.isDiscovering()) {
				WPXUtils.log(TAG, "close bluetoothadapter");
				Bean.wbc.adapter.cancelDiscovery();
			}
		} catch (Exception e) {
			e.printStackTrace();
			WPXUtils.log(TAG, "connected faild!");
			return false;
		}
		WPXUtils.log(TAG, "connected sucess!");
		return true;
	}

	@Override
	public void print(byte[] buffer, byte[]... param) {
		WPXUtils.log(TAG, "print");
		if (Bean.wbc.isConnection && buffer != null && isSocketConnected()) {
			try {
				byte[] buf = buffer;
				// A call with no extra arguments still gets a non-null empty array, giving a
				// single-element array that holds only buffer; two extras give three parts joined
				// in order by sumByteArray.
				if (param != null) {
					int len = param.length;
					byte[][] b = new byte[len + 1][];
					b[0] = buffer;
					for (int i = 1; i < len + 1; i++) {
						b[i] = param[i - 1];
					}
					buf = WPXUtils.sumByteArray(b);
				} else {
					buf = buffer;
				}
				Bean.wbc.outputStream.write(buf, 0, buf.length);
				Bean.wbc.outputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write marks the link as lost, but the socket and stream stay open until
				// disconnectDevice is called.
				Bean.wbc.isConnection = false;
				Log.d(TAG, "break conn!");
				WPXUtils.log(TAG, "设置指令失败！");
			}
		}
	}

	/**
	 * Maps gravity 1 to centre and 2 to right; 0 and every other value give left alignment.
	 */
	private ArrayList<byte[]> addGravity(ArrayList<byte[]> list, int gravity) {
		if (gravity == 1)
			list.add(GeneralAttributes.INSTRUCTIONS_ESC_ALIGN_CENTER);
		else if (gravity == 0)
			list.add(GeneralAttributes.INSTRUCTIONS_ESC_ALIGN_LEFT);
		else if (gravity == 2)
			list.add(GeneralAttributes.INSTRUCTIONS_ESC_ALIGN_RIGHT);
		else
			list.add(GeneralAttributes.INSTRUCTIONS_ESC_ALIGN_LEFT);
		return list;
	}

	/**
	 * Only size 2 selects double-size characters; 0, 1 and any other value send the default size.
	 */
	private ArrayList<byte[]> addTextSize(ArrayList<byte[]> list, int size) {
		if (size == 0)
			list.add(GeneralAttributes.INSTRUCTIONS_GS_CHARACTER_SIZE_DEFUALT);
		else if (size == 1)
			list.add(GeneralAttributes.INSTRUCTIONS_GS_CHARACTER_SIZE_DEFUALT);
		else if (size == 2)
			list.add(GeneralAttributes.INSTRUCTIONS_GS_CHARACTER_DOUBLE_SIZE);
		else
			list.add(GeneralAttributes.INSTRUCTIONS_GS_CHARACTER_SIZE_DEFUALT);
		return list;
	}

	/**
	 * Builds the command prefix in this order: optional printer reset, alignment, character size
	 * (text type 0 only), then any raw commands from the describe's setting list.
	 */
	private byte[][] getDescribe2ByteArray(Describe describe) {
		ArrayList<byte[]> list = new ArrayList<>();
		if (describe.isDefault())
			list.add(GeneralAttributes.INSTRUCTIONS_ESC_INIT);

		describe.isBlod();
		int gravity = describe.getGravity();
		int size = describe.getTextSize();
		describe.getWidth();
		describe.getHeight();
		describe.getWidthP();
		describe.getHeightP();

		ArrayList<byte[]> setting = describe.getSetting();
		int type = describe.getType();
		// Types other than 0 to 3 add no alignment, so only the reset and the setting commands are
		// sent.
		switch (type) {
		case 0:
			list = addGravity(list, gravity);
			list = addTextSize(list, size);
			break;
		case 1:
			list = addGravity(list, gravity);
			break;
		case 2:
			list = addGravity(list, gravity);
			break;
		case 3:
			list = addGravity(list, gravity);
			break;
		}
		if (setting != null) {
			int settingsize = setting.size();
			if (settingsize > 0) {
				list.addAll(setting);
			}
		}
		int len = list.size();
		byte[][] buf = new byte[len][];
		for (int i = 0; i < len; i++) {
			buf[i] = list.get(i);
		}
		return buf;
	}

	public void printLine() {
		try {
			// Text is encoded as GBK so Chinese characters reach the printer in the encoding it
			// expects.
			print("\n".getBytes("gbk"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void printText(String text) {
		printText(text, null);
	}

	@Override
	public void printText(String text, Describe describe) {
		WPXUtils.log(TAG, "printText");
		try {
			if (!TextUtils.isEmpty(text)) {
				if (describe != null) {
					// The style commands are written and flushed separately before the text, and a
					// newline is prefixed so the text starts on a fresh line.
					doDescribeData(describe);
					print("\n".concat(text).getBytes("gbk"));
				} else
					print("\n".concat(text).getBytes("gbk"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void printOne(String one) {
		printOne(one, null);
	}

	@Override
	public void printOne(String one, Describe describe) {
		WPXUtils.log(TAG, "printOne");
		if (!TextUtils.isEmpty(one)) {
			// A null bitmap from the generator is ignored by printBitmap, so failed encodings
			// print nothing.
			Bitmap bitmap = ZXingCodeCreate.createOneDCode(one);
			printBitmap(bitmap, describe);
		}
	}

	@Override
	public void printTwo(String two) {
		printTwo(two, null);
	}

	@Override
	public void printTwo(String two, Describe describe) {
		WPXUtils.log(TAG, "printTwo");
		if (!TextUtils.isEmpty(two)) {
			Bitmap bitmap = ZXingCodeCreate.createTwoDCode(two);
			printBitmap(bitmap, describe);
		}
	}

	@Override
	public void printImage(String path) {
		printImage(path, null);
	}

	@Override
	public void printImage(String path, Describe describe) {
		WPXUtils.log(TAG, "printImage");
		if (!TextUtils.isEmpty(path)) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			printBitmap(bitmap, describe);
		}
	}

	@Override
	public void printImage(Resources res, int imgResId) {
		printImage(res, imgResId, null);
	}

	@Override
	public void printImage(Resources res, int imgResId, Describe describe) {
		WPXUtils.log(TAG, "printImage");
		// A zero resource id is treated as no image and nothing is printed.
		if (imgResId != 0) {
			Bitmap bitmap = BitmapFactory.decodeResource(res, imgResId);
			printBitmap(bitmap, describe);
		}
	}

	@Override
	public void printDraw(String path) {
		printDraw(path, null);
	}

	@Override
	public void printDraw(String path, Describe describe) {
		WPXUtils.log(TAG, "printDraw");
		if (!TextUtils.isEmpty(path)) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			printBitmap(bitmap, describe);
		}
	}

	@Override
	public void printBitmap(Bitmap bitmap) {
		printBitmap(bitmap, null);
	}

	@Override
	public void printBitmap(Bitmap bitmap, Describe describe) {
		WPXUtils.log(TAG, "printBitmap");
		// Unlike print, this checks only the flag and not the socket state, and the caller's
		// bitmap is recycled afterwards, so it must not be reused.
		if (Bean.wbc.isConnection && bitmap != null) {
			try {
				int position = 0;
				// With no describe, position stays 0 and is passed to repairBitmap as the
				// placement value.
				if (describe != null)
					position = describe.getGravity();
				doDescribeData(describe);
				outputStream.write("\n".getBytes(), 0, "\n".getBytes().length);
				outputStream.flush();
				Bitmap bmp = WPXUtils.repairBitmap(bitmap, position);
				// isCommon is a compile-time false, so images always go through printBitmapSelf.
				if (isCommon) {
					printBitmapCommon(bmp);
				} else {
					printBitmapSelf(bmp);
				}
				if (outputStream != null) {
					outputStream.flush();
					outputStream.write("\n".getBytes(), 0, "\n".getBytes().length);
					outputStream.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Bean.wbc.isConnection = false;
				Log.d(TAG, "break conn!");
			}
			bitmap.recycle();
		}
	}

	private void doDescribeData(Describe describe) throws IOException {
		if (describe != null) {
			byte[] buf = WPXUtils.sumByteArray(getDescribe2ByteArray(describe));
			outputStream.write(buf, 0, buf.length);
			outputStream.flush();
		}
	}

	// ---普通图片发送，未使用---
	private void printBitmapCommon(Bitmap bitmap) throws IOException {
		WPXUtils.log(TAG, "printBitmapCommon");
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int width;
		// Scales to at most 384 dots wide and cuts the height into strips of at most 255 rows;
		// e.g. w=768, h=1000 gives xx=2, width=384, hh=500, size=2 and height=250.
		float xx = (w * 1.0f) / 384.0f;
		width = (xx >= 1.0f) ? 384 : w;
		int hh = (int) ((xx >= 1.0f) ? (h / xx) : h);
		int size = (hh % 0xff > 0) ? (hh / 0xff + 1) : (hh / 0xff);
		int height = hh / size;
		Bitmap newB;
		byte[] data;
		Log.d(TAG,"w="+w+", h="+h+", width="+width+", height="+height);
		for (int i = 0; i < size; i++) {
			int x = 0, y = i * height;
			Log.d(TAG,"x="+x+", y="+y);
			newB = Bitmap.createBitmap(bitmap, x, y, width, height, new Matrix(), true);
			Log.d(TAG,"newB.getWidth()="+newB.getWidth()+", newB.getHeight()="+newB.getHeight());
			data = WPXUtils.decodeBitmap(newB);
			if (data != null && outputStream != null) {
				outputStream.write(data, 0, data.length);
			}
			newB.recycle();
		}
		Bean.wbc.outputStream.write("\n".getBytes(), 0, "\n".getBytes().length);
	}

	// ---自定义发送方式---
	private void printBitmapSelf(Bitmap bmp) throws IOException {
		WPXUtils.log(TAG, "printBitmapSelf");
		if (bmp == null) {
			return;
		}
		int pixelCount = bmp.getHeight() * bmp.getWidth();
		int byteCount = bmp.getByteCount();
		// Bytes per pixel is derived from the buffer size; a 2-byte result takes the 16-bit path,
		// any other value goes to the byte path with that stride.
		int bytePrePixel = byteCount / pixelCount;

		int nh = bmp.getHeight();
		// Output holds WW (48) bytes per row, i.e. 384 dots at one bit each, so the bitmap must
		// already be 384 wide for the rows to line up.
		byte[] outbuf = new byte[nh * WW];
		if (bytePrePixel == 2) {
			ShortBuffer buf = ShortBuffer.allocate(pixelCount * 2);
			bmp.copyPixelsToBuffer(buf);
			buf.flip();
			short[] inpixel = new short[pixelCount];
			buf.get(inpixel);
			// convert
			WPXUtils.convertToBytes16(inpixel, outbuf);
		} else {
			ByteBuffer buf = ByteBuffer.allocate(byteCount);
			bmp.copyPixelsToBuffer(buf);
			buf.flip();
			byte[] inpixel = new byte[bmp.getByteCount()];
			buf.get(inpixel);
			// convert 
			WPXUtils.convertToBytes(inpixel, outbuf, bytePrePixel);
		}
		doPrintBitmap(outbuf, nh);
		bmp.recycle();
	}

	/**
	 * LEN is one 36-row band at 48 bytes per row: 384*36/8 = 1728 bytes.
	 */
	private final static int LEN = 384 * 36 >> 3;
	private final static int HH = 36;
	private final static int WW = 48;
	private void doPrintBitmap(byte[] bufin, int nhight) throws IOException {
		WPXUtils.log(TAG, "doPrintBitmap");
		byte[] end = WPXUtils.addSuffix2Paper((byte) 64);
		// Splits rows into full 36-row bands and a remainder; e.g. 100 rows give 2 bands of 1728
		// bytes and 28 leftover rows sent as 28*48 = 1344 bytes.
		int nline = nhight / HH;
		int nLeft = nhight % HH;
		byte[] buf = new byte[LEN + 8];
		byte[] ins = WPXUtils.addSuffix2Instructions(GeneralAttributes.INSTRUCTIONS_GS_PRINT_BITMAP,
				(byte) (WW & 0xFF), (byte) ((WW >> 8) & 0xFF), (byte) (HH & 0xFF), (byte) ((HH >> 8) & 0xFF));
		// The first 8 bytes of buf hold the raster command with its width (48) and height (36)
		// bytes and are reused for every band.
		System.arraycopy(ins, 0, buf, 0, 8);

		if (nline > 0) {
			for (int i = 0; i < nline; i++) {
				System.arraycopy(bufin, i * LEN, buf, 8, LEN);
				outputStream.write(buf);
				outputStream.write(end);
			}
		}
		if (nLeft > 0) {
			// For the last short band, byte 6 of the header is overwritten with its row count,
			// which is below 36 and so fits in one byte.
			buf[6] = (byte) (nLeft & 0xFF);
			System.arraycopy(bufin, nline * LEN, buf, 8, nLeft * WW);
			outputStream.write(buf, 0, nLeft * WW + 8);
			// The paper-feed suffix also gets the remainder row count, and the short pause lets
			// the printer take in the partial band before it is sent.
			end[2] = buf[6];
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			outputStream.write(end);
		}
		// A final print command and flush end the image.
		byte[] p = GeneralAttributes.INSTRUCTIONS_GS_PRINT2LINE_PRINT;
		outputStream.write(p);
		outputStream.flush();
	}

	// ---get method---
	@Override
	public int getAdapterState() {
		WPXUtils.log(TAG, "getAdapterState");
		if (Bean.wbc.adapter != null)
			return Bean.wbc.adapter.getState();
		WPXUtils.log(TAG, "未初始化！");
		// -1 marks an uninitialised controller, apart from the real adapter state values.
		return -1;
	}

	@Override
	public BluetoothDevice getDeviceByAddress(String address) {
		WPXUtils.log(TAG, "getDeviceByAddress");
		if (Bean.wbc.adapter != null)
			return Bean.wbc.adapter.getRemoteDevice(address);
		WPXUtils.log(TAG, "未初始化！");
		return null;
	}

	public static final class Bean {
		/**
		 * Created eagerly when Bean loads; every instance method reads and writes this object's
		 * fields through Bean.wbc.
		 */
		private static WPXBluetoothControl wbc = new WPXBluetoothControl();

		public static synchronized WPXBluetoothControl getInstance() {
			return wbc;
		}
	}
}
