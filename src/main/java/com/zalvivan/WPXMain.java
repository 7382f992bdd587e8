/*
 * Offers a static Bluetooth printer API backed by one hidden WPXMain instance held by Bean. init
 * picks either the low energy control (wblec) or the classic control (wbc), and most later calls
 * branch on isBleModel to reach that one. Devices found by a BLE scan or by classic discovery
 * broadcasts pass through addDevice. addDevice filters them by name substrings, reports them to
 * the registered SearchCallBack and records them by address in bondMap or unBondMap. init must run
 * first, since most methods only log and return until isInit is set.
 */
package com.zalvivan;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvivan.util.CallBack;
import com.zalvivan.util.ConnCallBack;
import com.zalvivan.util.GeneralAttributes;
import com.zalvivan.util.WPXUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class WPXMain {
	public static final String TAG = WPXMain.class.getSimpleName();
	/**
	 * Default name filter, restored by clearFilter after it empties the list.
	 */
	private static final String tag = "NP100";
	private WPXBluetoothControl wbc;
	private WPXBleControl wblec;
	/**
	 * Set once by init and read by nearly every method to choose between wblec and wbc, so only
	 * the control matching this flag is ever created.
	 */
	private boolean isBleModel = false;// 默认是经典蓝牙
	private boolean isInit = false;
	private Application app;
	/**
	 * Substrings matched against device names with indexOf, so "NP100" admits a name like
	 * "NP100-A1"; init appends "NP100" before anything else.
	 */
	private ArrayList<String> filter = new ArrayList<String>();
	private SearchCallBack callBack;
	private BluetoothDevice device;
	private String macAddress;
	/**
	 * Each BLE scan report goes to addDevice with isBle true, so BLE results are recorded in
	 * unBondMap whatever their bond state.
	 */
	private BluetoothAdapter.LeScanCallback bleScanCallback = new BluetoothAdapter.LeScanCallback() {
		@SuppressLint("NewApi")
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			WPXUtils.log(TAG, "onLeScan");
			addDevice(device, true);
		}
	};
	/**
	 * Registered only in classic mode; turns discovery broadcasts into addDevice calls and
	 * SearchCallBack events.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			WPXUtils.log(TAG, "onReceive action:" + action);
			// ACTION_FOUND is checked first because it is the only action that carries a device to
			// record.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// 获取到设备对象
				BluetoothDevice btdevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				addDevice(btdevice, false);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action)) {
				WPXUtils.log(TAG, "搜索蓝牙设备中...");
				if (callBack != null) {
					callBack.startSearch();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				System.out.println("设备搜索完毕");
				WPXUtils.log(TAG, "init");
				if (callBack != null) {
					callBack.stopSearch();
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				if (callBack != null) {
					callBack.onStateChange();
				}
			}
		}
	};

	/**
	 * Keyed by MAC address; addDevice only inserts when the address is absent, so the first device
	 * object seen for an address is the one kept.
	 */
	private HashMap<String, BluetoothDevice> bondMap = new HashMap<String, BluetoothDevice>();
	private HashMap<String, BluetoothDevice> unBondMap = new HashMap<String, BluetoothDevice>();

	/**
	 * 添加设备列表
	 * 
	 * @param btdevice
	 * @param isBle
	 */
	@SuppressLint("NewApi")
	private static void addDevice(BluetoothDevice btdevice, boolean isBle) {
		// Works on the singleton because it is static. A device that arrives while no
		// SearchCallBack is registered is dropped and not recorded, so register the callback
		// before searching.
		WPXUtils.log(TAG, "addDevice");
		if (Bean.getInstance().callBack != null) {
			String name = btdevice.getName();
			String add = btdevice.getAddress();
			int state = btdevice.getBondState();

			// Devices wbc reports as bonded skip the name filter; in BLE mode wbc is null, so
			// every BLE device has to pass the filter.
			boolean isCanAdd = Bean.getInstance().wbc != null
					&& Bean.getInstance().wbc.isBondDevice(add); // 可以匹配已配对的设备进行过滤
			if (!isCanAdd) {
				int len = Bean.getInstance().filter.size();
				if (len > 0) {// 设置有过滤器
					for (String f : Bean.getInstance().filter) {
						// A null name never matches, so unnamed devices are rejected whenever
						// filters are set and the device is not bonded.
						if (name != null && name.indexOf(f) != -1) { // 设备名称与配置的过滤器有一个匹配成功
							isCanAdd = true;
							break;// 中断循环
						}
					}
				} else { // 没有设置过滤器，进行添加
					isCanAdd = true;
				}
			}
			if (isCanAdd) {
				// searching fires on every accepted report, including repeat reports of an address
				// already in a map.
				Bean.getInstance().callBack.searching(btdevice);
				if (isBle) { // 如果是BLE设备标准
					if (!Bean.getInstance().unBondMap.keySet().contains(add)) {
						Bean.getInstance().unBondMap.put(add, btdevice);
					}
				} else { // 经典蓝牙进行设备分类
					if (state == BluetoothDevice.BOND_BONDED) {
						if (!Bean.getInstance().bondMap.keySet().contains(add)) {
							// 记录已经配对的蓝牙设备
							Bean.getInstance().bondMap.put(add, btdevice);
						}
					} else {
						if (!Bean.getInstance().unBondMap.keySet()
								.contains(add)) {
							// 记录没有配对的设备
							Bean.getInstance().unBondMap.put(add, btdevice);
						}
					}
				}
			}
		}
	}

	/**
	 * initialize WPXMain, default is classic Bluetooth
	 * 
	 * @param app
	 */
	public static void init(Application app) {
		init(app, false);
	}

	/**
	 * initialize WPXMain
	 * 
	 * @param app
	 *            application's objects change your application to
	 *            android.app.Application's subclass, after that you can get it
	 *            with getApplication()
	 * @param isBle
	 *            true: Bluetooth low energy, false: classic bluetooth
	 */
	public static void init(Application app, boolean isBle) {
		// The default filter is appended before the null check, so a call with a null app still
		// changes the filter list but leaves isInit false.
		WPXUtils.log(TAG, "init");
		//设置过滤器，默认值为NP100
		Bean.getInstance().filter.add("NP100");
		if (app != null) {
			Bean.getInstance().isInit = true;// 表明已初始化成功
			Bean.getInstance().isBleModel = isBle;
			Bean.getInstance().app = app;
			if (isBle) { // 使用低功耗蓝牙
				Bean.getInstance().wblec = WPXBleControl.Bean.getInstance();
				Bean.getInstance().wblec.init(app);
			} else { // 使用经典蓝牙
				Bean.getInstance().wbc = WPXBluetoothControl.Bean.getInstance();
				Bean.getInstance().wbc.init(app);
				// Only classic mode needs the receiver, because BLE results arrive through
				// bleScanCallback instead.
				regReceiver();
			}
		}
	}

	/**
	 * Register a broadcast receiver for device found, discovery started,
	 * discovery finished and adapter state changes
	 */
	@SuppressLint("NewApi")
	public static void regReceiver() {
		// Needs app to be set, which init does before calling this.
		WPXUtils.log(TAG, "regReceiver");
		// 注册广播接收蓝牙设备的状态改变的通知
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		Bean.getInstance().app
				.registerReceiver(Bean.getInstance().receiver, intentFilter);
	}

	/**
	 * unregister a broadcast receiver
	 */
	public static void unregReceiver() {
		WPXUtils.log(TAG, "unregReceiver");
		if (Bean.getInstance().app != null) {
			Bean.getInstance().app.unregisterReceiver(Bean.getInstance().receiver);
		}
	}

	/**
	 * Clear some memory
	 */
	public static void destory() {
		// Each mode tears down only its own control, and the receiver is only handled in classic
		// mode, matching how init set things up.
		WPXUtils.log(TAG, "destory");
		Bean.getInstance().isInit = false;// 表明已经销毁
		Bean.getInstance().app = null;
		// 判断当前是经典蓝牙还是低功耗蓝牙
		if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
			if (Bean.getInstance().wblec != null) {
				Bean.getInstance().wblec.disconnectDevice(); // 关闭连接
			}
		} else { // 经典蓝牙操作
			unregReceiver();
			if (Bean.getInstance().wbc != null) {
				Bean.getInstance().wbc.disconnectDevice(); // 关闭连接
			}
		}
	}

	/**
	 * add a callBack method @see {@link SearchCallBack}
	 * 
	 * @param callBack
	 *            register a interface, listen device searching
	 */
	public static void addSerachDeviceCallBack(SearchCallBack callBack) {
		// A callback passed before init is not kept, and passing null stops addDevice from
		// recording anything.
		WPXUtils.log(TAG, "addSerachDeviceCallBack");
		if (Bean.getInstance().isInit) {
			Bean.getInstance().callBack = callBack; // 注册接口
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
	}

	/**
	 * add filter(Filter by device's name )
	 * 
	 * @param filter
	 *            String[] filter = { "printer", "HD-88DM" };
	 */
	public static void addFilter(String[] filter) {
		// Names already in the list are not added twice; a null or empty array changes nothing.
		WPXUtils.log(TAG, "addFilter");
		if (Bean.getInstance().isInit) {
			if (filter == null || filter.length < 1) {
				return;
			}
			for (String f : filter) {
				if (!Bean.getInstance().filter.contains(f)) { // 过滤器不存在
					Bean.getInstance().filter.add(f);
				}
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
	}

	/**
	 * Leaves only the default tag, so devices named with "NP100" still pass afterwards.
	 */
	public static void clearFilter() {
		WPXUtils.log(TAG, "clearFilter");
		if (Bean.getInstance().isInit) {
			Bean.getInstance().filter.clear();
			Bean.getInstance().filter.add(tag);// 默认设置
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
	}

	/**
	 * open Bluetooth
	 */
	public static void openBluetooth() {
		WPXUtils.log(TAG, "openBluetooth");
		if (Bean.getInstance().isInit) {
			if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
				Bean.getInstance().wblec.openBluetooth();
			} else { // 经典蓝牙
				Bean.getInstance().wbc.openBluetooth();
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
	}

	/**
	 * start search
	 */
	public static void startSearchDevices() {
		// The maps are not cleared here, so results from earlier searches stay alongside new ones.
		// In classic mode, startSearch and stopSearch reach the callback through the receiver's
		// broadcasts.
		WPXUtils.log(TAG, "startSearchDevices");
		if (Bean.getInstance().isInit) {
			if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
				Bean.getInstance().wblec.startSearchBleDevices(
						Bean.getInstance().callBack,
						Bean.getInstance().bleScanCallback);
			} else { // 经典蓝牙
				Bean.getInstance().wbc.startSearchDevices();
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
	}

	/**
	 * stop search
	 */
	public static void stopSearchDevices() {
		WPXUtils.log(TAG, "stopSearchDevices");
		if (Bean.getInstance().isInit) {
			if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
				Bean.getInstance().wblec.stopSearchBleDevices(
						Bean.getInstance().callBack,
						Bean.getInstance().bleScanCallback);
			} else { // 经典蓝牙
				// Classic mode hands wbc a CallBack whose doSomeThing forwards to the registered
				// SearchCallBack's stopSearch.
				Bean.getInstance().wbc.stopSearchDevices(new CallBack() {
					@Override
					public void doSomeThing() {
						if (Bean.getInstance().callBack != null) {
							Bean.getInstance().callBack.stopSearch();
						}
					}
				});
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
	}

	/**
	 * Returns the same live map as getSearchUnBondDevices; in BLE mode every accepted device is
	 * stored there.
	 */
	public static HashMap<String, BluetoothDevice> getSearchBleDevices() {
		WPXUtils.log(TAG, "closeBluetooth");
		if (!Bean.getInstance().isInit) {
			WPXUtils.log(TAG, "未初始化！");
		}
		return Bean.getInstance().unBondMap;
	}

	/**
	 * Holds only classic devices that were bonded when found. The live map is returned even before
	 * init, after logging.
	 */
	public static HashMap<String, BluetoothDevice> getSearchBondDevices() {
		WPXUtils.log(TAG, "closeBluetooth");
		if (!Bean.getInstance().isInit) {
			WPXUtils.log(TAG, "未初始化！");
		}
		return Bean.getInstance().bondMap;
	}

	/**
	 * @return HashMap<String, BluetoothDevice>
	 */
	public static HashMap<String, BluetoothDevice> getSearchUnBondDevices() {
		// The caller gets the map object itself, so later results from addDevice show up in it.
		WPXUtils.log(TAG, "closeBluetooth");
		if (!Bean.getInstance().isInit) {
			WPXUtils.log(TAG, "未初始化！");
		}
		return Bean.getInstance().unBondMap;
	}

	/**
	 * get device state
	 * 
	 * @return int [BluetoothAdapter.java]
	 *         BluetoothAdapter.STATE_OFF<BR>
	 *         BluetoothAdapter.STATE_ON<BR>
	 *         BluetoothAdapter.STATE_TURNING_OFF<BR>
	 *         BluetoothAdapter.STATE_TURNING_ON<BR>
	 */
	@SuppressLint("NewApi")
	public static int getAdapterState() {
		WPXUtils.log(TAG, "getAdapterState");
		if (Bean.getInstance().isInit) {
			if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
				return Bean.getInstance().wblec.getAdapterState();
			} else { // 经典蓝牙
				return Bean.getInstance().wbc.getAdapterState();
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
		// -1 marks "not initialized" and lies outside the BluetoothAdapter STATE_ values.
		return -1;
	}// END getAdapterState

	/**
	 * close Bluetooth
	 */
	public static void closeBluetooth() {
		WPXUtils.log(TAG, "closeBluetooth");
		if (Bean.getInstance().isInit) {
			if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
				Bean.getInstance().wblec.closeBluetooth();
			} else { // 经典蓝牙
				Bean.getInstance().wbc.closeBluetooth();
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
	}

	public static boolean isBluetoothEnabled() {
		WPXUtils.log(TAG, "isBluetoothEnabled");
		if (Bean.getInstance().isInit) {
			if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
				return Bean.getInstance().wblec.isBluetoothEnabled();
			} else { // 经典蓝牙
				return Bean.getInstance().wbc.isBluetoothEnabled();
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
		return false;
	}// END isBluetoothEnabled

	/**
	 * @see {@link BluetoothAdapter#getBondedDevices()}
	 * @return {@link BluetoothDevice}
	 */
	public static Set<BluetoothDevice> getBondedDevices() {
		// Returns null before init but an empty set when nothing matches, so callers must handle
		// both cases.
		if (Bean.getInstance().isInit) {
			Set<BluetoothDevice> allBond;
			if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
				allBond = Bean.getInstance().wblec.getBondedDevices();
			} else {
				allBond = Bean.getInstance().wbc.getBondedDevices();
			}
			// A LinkedHashSet keeps the order in which the control returned the devices.
			Set<BluetoothDevice> temp = new LinkedHashSet<BluetoothDevice>();
			if (allBond != null) {
				for (BluetoothDevice device : allBond) {
					if (device != null) {
						String name = device.getName();
						// 是否包含过滤字符串
						for (String f : Bean.getInstance().filter) {
							// Unlike addDevice, bonded devices are filtered here too. With filter
							// ["NP100"], "NP100 X" is kept and "Headset" or an unnamed device is
							// left out.
							if (name != null && name.indexOf(f) != -1) { // 设备名称与配置的过滤器有一个匹配成功
								temp.add(device);
								break;// 中断当前循环
							}
						}
					}
				}
			}
			return temp;
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
		return null;
	}// END getBondedDevices

	/**
	 * Resolves the address through the control of the mode chosen at init, BLE or classic.
	 */
	public static void connectDeviceBackground(final String macAddress,
			ConnCallBack ccb) {
		// Reads wblec or wbc without checking isInit, so it needs init to have run in the matching
		// mode.
		final BluetoothDevice device = Bean.getInstance().isBleModel ? Bean.getInstance().wblec
				.getDeviceByAddress(macAddress) : Bean.getInstance().wbc.getDeviceByAddress(macAddress);
		connectDeviceBackground(device, ccb);
	}

	/**
	 * A null or empty address returns false before the init check. Otherwise macAddress is stored
	 * before connecting, so getConnMacAddress reports the requested address even when the
	 * connection fails.
	 */
	public static boolean connectDevice(String macAddress) {
		if (TextUtils.isEmpty(macAddress)) {
			return false;
		}
		if (Bean.getInstance().isInit) {
			Bean.getInstance().macAddress = macAddress;
			if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
				return Bean.getInstance().wblec.connectDevice(macAddress);
			} else {
				return Bean.getInstance().wbc.connectDevice(macAddress);
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
		return false;
	}

	public static boolean isConnected() {
		if (Bean.getInstance().isInit) {
			if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
				return Bean.getInstance().wblec.isConnected();
			} else {
				return Bean.getInstance().wbc.isConnected();
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
		return false;
	}

	/**
	 * ccb may be null, and the connection is still attempted in that case.
	 */
	public static void connectDeviceBackground(
			final BluetoothDevice btdevice, final ConnCallBack ccb) {
		// The Runnable is posted to the main looper, so the connect itself runs on the main thread
		// about 100 ms later.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean isConn = connectDevice(btdevice);
				if (ccb != null) {
					if (isConn) {
						ccb.doSucessed(isConn);
					} else {
						ccb.doFailed(isConn);
					}
				}
			}
		}, 100);
	}

	/**
	 * connect a device @see {@link BluetoothDevice}
	 * 
	 * @param btdevice
	 * @return
	 */
	public static boolean connectDevice(BluetoothDevice btdevice) {
		// The only method that sets device; connecting through the String overload leaves device
		// holding whatever was there before.
		WPXUtils.log(TAG, "connectDevice");
		if (btdevice != null) {
			if (Bean.getInstance().isInit) {
				Bean.getInstance().device = btdevice;
				String macAddress = btdevice.getAddress();
				Bean.getInstance().macAddress = macAddress;
				// Routes through the String overload so both modes share one connect path; that
				// overload stores macAddress again.
				return connectDevice(macAddress);
			} else {
				WPXUtils.log(TAG, "未初始化！");
			}
		} else {
			WPXUtils.log(TAG, "设备为null！");
		}
		return false;
	}

	/**
	 * @return {@link BluetoothDevice}
	 */
	public static BluetoothDevice getConnDevice() {
		// Returns the last device passed to connectDevice(BluetoothDevice), whether or not that
		// connection succeeded.
		return Bean.getInstance().device;
	}

	/**
	 * @return String： the address of the device connected
	 */
	public static String getConnMacAddress() {
		return Bean.getInstance().macAddress;
	}

	/**
	 * disconnect the device
	 */
	public static void disconnectDevice() {
		WPXUtils.log(TAG, "disconnectDevice");
		if (Bean.getInstance().isInit) {
			if (Bean.getInstance().isBleModel) { // 低功耗蓝牙
				Bean.getInstance().wblec.disconnectDevice();
			} else {
				Bean.getInstance().wbc.disconnectDevice();
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
	}

	/**
	 * Always sends through the classic control wbc; in BLE mode wbc is unset and nothing is sent.
	 */
	public static void printCommand(byte[] buffer) {
		// The connection is checked on each call, and bytes sent while disconnected are logged and
		// dropped.
		WPXUtils.log(TAG, "printCommon");
		if (Bean.getInstance().isInit) {
			if (Bean.getInstance().wbc != null && Bean.getInstance().wbc.isConnected()) { // 设备连接对象判断
				Bean.getInstance().wbc.printByteArray(buffer);
			} else {
				WPXUtils.log(TAG, "设备未连接，请重新连接！");
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
	}

	/**
	 * Each gt array is handed to wbc.print after instructions; in BLE mode wbc is unset and
	 * nothing is sent.
	 */
	public static void printCommand(byte[] instructions, byte[]... gt) {
		WPXUtils.log(TAG, "printCommon");
		if (Bean.getInstance().isInit) {
			if (Bean.getInstance().wbc != null && Bean.getInstance().wbc.isConnected()) { // 设备连接对象判断
				Bean.getInstance().wbc.print(instructions, gt);
			} else {
				WPXUtils.log(TAG, "设备未连接，请重新连接！");
			}
		} else {
			WPXUtils.log(TAG, "未初始化！");
		}
	}

	/**
	 * send content printed
	 */
	public static void sendSelfData() {
		// Unlike most methods this checks wbc rather than isInit, so in BLE mode it does nothing.
		WPXUtils.log(TAG, "sendSelfData");
		if (Bean.getInstance().wbc != null) {
			// 判断是否有连接的存在
			if (Bean.getInstance().wbc.isConnected()) {
				try {
					// 自检信息：指令与文本交替拼接
					byte[][] bs = new byte[14][];
					// Assembles the self-test page as 14 parts, with command arrays from
					// GeneralAttributes.byteCommands alternating with GBK-encoded text.
					bs[0] = GeneralAttributes.byteCommands[0];
					bs[1] = GeneralAttributes.byteCommands[4];
					bs[2] = GeneralAttributes.byteCommands[6];
					bs[3] = GeneralAttributes.byteCommands[15];
					bs[4] = "\nPRINTCO".getBytes("gbk");
					bs[5] = GeneralAttributes.byteCommands[3];
					bs[6] = GeneralAttributes.byteCommands[5];
					bs[7] = GeneralAttributes.byteCommands[15];
					bs[8] = "\n无限移动互联网+\n智能蓝牙热敏打印机\n\nINTERFACE  INFORMATION\n"
							.getBytes("gbk");
					bs[9] = GeneralAttributes.byteCommands[13];
					bs[10] = "\nNAME:NP100\nADDR:D8:ED:DD:58:4D:00\nMODE:BLE4.0 & BT3.00\n"
							.getBytes("gbk");
					bs[11] = GeneralAttributes.byteCommands[15];
					bs[12] = "\n**COMPLETED**\n\n\n".getBytes("gbk");
					bs[13] = GeneralAttributes.byteCommands[0];
					// sumByteArray joins the parts, in order, into the single buffer that gets
					// sent.
					byte[] buffer = WPXUtils.sumByteArray(bs);
					// Builds a log line from each byte's getInt2Byte value followed by ", ".
					StringBuffer sb = new StringBuffer();
					for (byte b : buffer) {
						sb.append(WPXUtils.getInt2Byte(b) + ", ");
					}
					// The two deletions remove the trailing ", ", so "a, b, " becomes "a, b".
					sb.deleteCharAt(sb.length() - 1);
					sb.deleteCharAt(sb.length() - 1);
					WPXUtils.log(TAG, "buffer={" + sb.toString() + "}");
					Bean.getInstance().wbc.printByteArray(buffer);
				} catch (IOException e) {
					// Catches the UnsupportedEncodingException that getBytes("gbk") can throw,
					// which is a subclass of IOException; in that case nothing is printed.
					e.printStackTrace();
					WPXUtils.log(TAG, "设置指令失败！");
				}
			} else {
				WPXUtils.log(TAG, "设备未连接，请重新连接！");
			}
		}
	}// END sendSelfData

	/**
	 * get a interface of BluetoothPrint{@link IBluetoothPrint}
	 * 
	 * @return the classic Bluetooth control, or null if not initialized
	 */
	public static IBluetoothPrint getBluetoothPrint() {
		// Also null in BLE mode, because wbc is only created for classic Bluetooth.
		if (Bean.getInstance().wbc != null) {
			return Bean.getInstance().wbc;
		}
		return null;
	}

	/**
	 * The instance is created when Bean is first loaded, which happens on the first getInstance
	 * call.
	 */
	private static final class Bean {
		private static final WPXMain wpx = new WPXMain();

		/**
		 * The lock guards only the lookup; the fields of WPXMain are read and written without
		 * synchronization.
		 */
		private static synchronized WPXMain getInstance() {
			return wpx;
		}
	}

	/**
	 * Events for a device search; every accepted device is reported to searching.
	 */
	public interface SearchCallBack {
		/**
		 * In classic mode this is called from the receiver when ACTION_DISCOVERY_STARTED arrives.
		 */
		public abstract void startSearch();

		/**
		 * Receives each device that passes addDevice's filters, including repeat reports.
		 */
		public abstract void searching(BluetoothDevice btdevice);

		/**
		 * In classic mode this can come from ACTION_DISCOVERY_FINISHED or from the CallBack passed
		 * in stopSearchDevices.
		 */
		public abstract void stopSearch();

		/**
		 * Called when the adapter broadcasts ACTION_STATE_CHANGED, which only happens once the
		 * receiver is registered in classic mode.
		 */
		public abstract void onStateChange();
	}
}// END WPXMain
