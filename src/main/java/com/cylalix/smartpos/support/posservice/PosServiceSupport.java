/*
 * Wraps a remote POS system service reached over Android binder, using either an older IPosService
 * interface or a v30 interface, chosen in initPosService by isOldVersion(). Most operations check
 * the v30 reference first and fall back to the older one. Calls the older interface lacks are
 * either emulated in this process (file append, file existence, properties, APN, factory reset) or
 * return null or false. initPosService must run first: it stores the Context, gets or starts the
 * service and links a death recipient. When the binder dies, that recipient reconnects,
 * re-registers the stored listeners and wakes any threads waiting for a live binder.
 */
package com.cylalix.smartpos.support.posservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cylalix.smartpos.service.ByteArray;
import com.cylalix.smartpos.service.IPosService;
import com.cylalix.smartpos.service.SmartPosService;
import com.cylalix.smartpos.service.info.AppInfo;
import com.cylalix.smartpos.service.info.BatteryInfo;
import com.cylalix.smartpos.service.info.CpuInfo;
import com.cylalix.smartpos.service.info.DeviceInfo;
import com.cylalix.smartpos.service.info.MemoryInfo;
import com.cylalix.smartpos.service.info.NetworkInfo;
import com.cylalix.smartpos.service.info.StorageInfo;
import com.cylalix.smartpos.service.info.TrafficInfo;
import com.cylalix.smartpos.support.DeviceSupport;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYHceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.APN;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds at most one reference per interface plus the listener objects registered on
 * it. The instance itself is the lock and wait/notify monitor shared by the death callback and the
 * synchronized operations.
 */
public class PosServiceSupport extends DeviceSupport {
    /**
     * These listeners are kept for the older interface so resetPosServiceListener can register the
     * same objects again after the service restarts. securityChipListener and hceListener are
     * created in setPosServiceListener; the three card listeners are created in
     * setCardSearchedListener.
     */
    private TYPosServiceListener securityChipListener;
    private TYPosServiceListener mscCardListener;
    private TYPosServiceListener icCardListener;
    private TYPosServiceListener nfcCardListener;
    private TYPosServiceListener hceListener;
    /**
     * The v30 interface uses this single listener, which carries the card, security chip and HCE
     * callbacks that the older interface splits over separate objects.
     */
    private TYPosServiceListenerV30 posServiceListenerV30;
    /**
     * CCID delegates built in setCcidListener, one per interface. They are kept so they can be
     * registered again after a reconnect.
     */
    private TYCcidDelegate ccidDelegate;
    private TYCcidDelegateV30 ccidDelegateV30;
    /**
     * Stored by initPosService. binderDied reuses it to reconnect, and recovery uses it to send
     * the reset broadcast on the older interface.
     */
    private Context mContext;
    /**
     * Volatile because binderDied replaces it on a binder thread while caller threads read it.
     */
    private volatile IPosService mPosService;
    /**
     * A single initPosService call fills only one of the two references, depending on
     * isOldVersion().
     */
    private volatile com.cylalix.smartpos.service.v30.IPosService mPosServiceV30;
    private final String TAG = getClass().getSimpleName();

    /**
     * Runs on a binder thread when the linked service process dies. It takes the same monitor as
     * the synchronized operations, so it cannot interleave with a running call. The exception is a
     * call that released the monitor by waiting in isBinderAlive or isOVBinderAlive.
     */
    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            synchronized (PosServiceSupport.this) {
                TYLog.w(TAG, "binderDied, get PosService again!");
                // The v30 reference is checked first, in the same order the operations use.
                // Unlinking and nulling the dead reference makes initPosService fetch a fresh
                // binder instead of keeping the dead one.
                if (mPosServiceV30 != null) {
                    mPosServiceV30.asBinder().unlinkToDeath(deathRecipient, 0);
                    mPosServiceV30 = null;
                } else if (mPosService != null) {
                    mPosService.asBinder().unlinkToDeath(deathRecipient, 0);
                    mPosService = null;
                }

                // Reconnection runs while holding the monitor, so callers stay blocked for the
                // whole attempt, which can include the 3000 ms sleep in initPosService. Listeners
                // are re-registered afterwards because the new service process holds none of them.
                initPosService(mContext);
                resetPosServiceListener();
                // Waiters are woken even if reconnection failed. They then re-check the reference
                // and return false if it is still null or dead.
                PosServiceSupport.this.notifyAll();
            }
        }
    };

    public PosServiceSupport() {

    }

    /**
     * Not synchronized and meant to be called before the other methods. The reference is fetched
     * only if not already held. If the fetch yields null, the service component is started
     * explicitly and fetched once more after a fixed 3 * 1000 = 3000 ms sleep on the calling
     * thread. Any exception, including an interrupted sleep or a failed linkToDeath, is printed,
     * and the reference stays as it was at that point.
     */
    public void initPosService(Context context) {
        TYLog.d(TAG, "--------initPosService execute-----");
        try {
            mContext = context;
            // isOldVersion() selects the older IPosService interface; otherwise the v30 interface
            // is used. Both branches run the same fetch, restart and link steps.
            if (isOldVersion()) {
                if (mPosService == null) {
                    mPosService = SmartPosService.get();
                }
                if (mPosService == null) {
                    TYLog.e(TAG, "------posservice is dead and restart it");
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("com.cylalix.smartpos.posservice",
                            "com.cylalix.smartpos.posservice.PosService");
                    intent.setComponent(cn);
                    context.startService(intent);
                    // Fixed delay that gives the started service time to publish its binder. If
                    // the second fetch is still null, nothing retries.
                    Thread.sleep(3 * 1000);
                    mPosService = SmartPosService.get();
                }
                if (mPosService != null) {
                    // Linking the death recipient is what later triggers binderDied and the
                    // automatic reconnect. Without it, a dead service would stay referenced until
                    // a call fails.
                    mPosService.asBinder().linkToDeath(deathRecipient, 0);
                }
            } else {
                if (mPosServiceV30 == null) {
                    mPosServiceV30 = com.cylalix.smartpos.service.v30.SmartPosService.get();
                }
                if (mPosServiceV30 == null) {
                    TYLog.e(TAG, "------posservice is dead and restart it");
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("com.cylalix.smartpos.posservice",
                            "com.cylalix.smartpos.posservice.PosService");
                    intent.setComponent(cn);
                    context.startService(intent);
                    Thread.sleep(3 * 1000);
                    mPosServiceV30 = com.cylalix.smartpos.service.v30.SmartPosService.get();
                }
                if (mPosServiceV30 != null) {
                    mPosServiceV30.asBinder().linkToDeath(deathRecipient, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TYLog.d(TAG, "--------initPosService finish-----");
    }

    /**
     * Re-registers the stored listeners with whichever binder is current, including the card
     * listeners registered in setCardSearchedListener and the CCID delegate.
     */
    public void resetPosServiceListener() {
        try {
            if (mPosServiceV30 != null) {
                // posServiceListenerV30 is passed as it is, which is null if setPosServiceListener
                // never ran. The CCID delegate is passed only when one was set.
                mPosServiceV30.setPosServiceListener(posServiceListenerV30);
                if (ccidDelegateV30 != null) {
                    mPosServiceV30.setCcidListener(ccidDelegateV30);
                }
            } else if (mPosService != null) {
                // securityChipListener is passed unconditionally. The card listeners and the CCID
                // delegate are registered only when their setters stored one.
                mPosService.setSecurityChipListener(securityChipListener);
                if (mscCardListener != null) {
                    mPosService.setMscCardListener(mscCardListener);
                }
                if (icCardListener != null) {
                    mPosService.setICCardListener(icCardListener);
                }
                if (nfcCardListener != null) {
                    mPosService.setNFCCardListener(nfcCardListener);
                }
                if (ccidDelegate != null) {
                    mPosService.setCcidListener(ccidDelegate);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Caller must hold the monitor; waits up to 5s for binderDied to reconnect
    private boolean isBinderAlive() {
        // isBinderAlive reports whether the remote process still exists, and pingBinder also makes
        // a round trip. If either check fails, the method waits so binderDied can swap in a new
        // reference, then checks once more. With no v30 reference it returns false at once, which
        // is how callers fall through to the older interface.
        if (mPosServiceV30 != null) {
            if (mPosServiceV30.asBinder().isBinderAlive() && mPosServiceV30.asBinder().pingBinder()) {
                return true;
            } else {
                TYLog.w(TAG, "binder not alive, wait 5s");
                try {
                    // wait() releases the monitor so binderDied can take it. It returns on
                    // notifyAll or on timeout. An interrupt is printed, and the re-check still
                    // runs.
                    wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                TYLog.w(TAG, "thread notify");
                if (mPosServiceV30 != null) {
                    if (mPosServiceV30.asBinder().isBinderAlive() && mPosServiceV30.asBinder().pingBinder()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same check, wait and re-check sequence as isBinderAlive, for the older reference. Callers
     * must be synchronized, because wait() throws IllegalMonitorStateException otherwise.
     */
    private boolean isOVBinderAlive() {
        if (mPosService != null) {
            if (mPosService.asBinder().isBinderAlive() && mPosService.asBinder().pingBinder()) {
                return true;
            } else {
                TYLog.w(TAG, "binder not alive, wait 5s");
                try {
                    wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                TYLog.w(TAG, "thread notify");
                if (mPosService != null) {
                    if (mPosService.asBinder().isBinderAlive() && mPosService.asBinder().pingBinder()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends raw data and returns the reply from whichever interface is alive. If the v30 reference
     * exists but stays dead after its wait, the older reference is tried; if that one is also
     * present and dead, a second wait follows. Returns null when neither interface is usable or
     * the call throws.
     */
    public synchronized byte[] transceive(byte[] data) {
        try {
            if (isBinderAlive()) {
                return mPosServiceV30.transceive(data);
            } else if (isOVBinderAlive()) {
                return mPosService.transceive(data);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same liveness selection as transceive. Nothing is sent when no interface is alive.
     */
    public synchronized void cancel() {
        try {
            if (isBinderAlive()) {
                mPosServiceV30.cancel();
            } else if (isOVBinderAlive()) {
                mPosService.cancel();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The v30 interface takes the full path and supports append itself. The older interface keys
     * files by name only, so the path is cut after its last '/'. For example,
     * "/data/system/aid.txt" has its last '/' at index 12 and becomes "aid.txt". A path without
     * '/' gives lastIndexOf -1 and is kept whole.
     */
    public synchronized boolean saveSystemFile(String filePath, String fileContent, boolean isAppend) {
        try {
            if (isBinderAlive()) {
                return mPosServiceV30.writeFile(filePath, fileContent, isAppend);
            } else if (isOVBinderAlive()) {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                // Append is emulated here: the current content is read and the new text appended
                // to it before a full save. Null or empty current content leaves fileContent
                // unchanged, so the save writes only the new text.
                if (isAppend) {
                    String currContent = mPosService.loadSystemFile(fileName);
                    if (!TextUtils.isEmpty(currContent)) {
                        fileContent = currContent + fileContent;
                    }
                }
                return mPosService.saveSystemFile(fileName, fileContent);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * From here on, operations pick the interface by a null check only and do not wait for a
     * reconnect. A call on a dead binder throws a RemoteException (DeadObjectException is one),
     * which is printed and turns into the default return value.
     */
    public synchronized String loadSystemFile(String filePath) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.readFile(filePath);
            } else if (mPosService != null) {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                return mPosService.loadSystemFile(fileName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized boolean deleteSystemFile(String filePath) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.deleteFile(filePath);
            } else if (mPosService != null) {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                return mPosService.deleteSystemFile(fileName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On the older interface, existence is inferred from loadSystemFile returning non-empty text.
     * An existing but empty file therefore also yields false.
     */
    public synchronized boolean isFileExist(String filePath) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.isFileExist(filePath);
            } else if (mPosService != null) {
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                String content = mPosService.loadSystemFile(fileName);
                return !TextUtils.isEmpty(content);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both interfaces take the path as given, without the name-only reduction the other file
     * methods apply for the older interface.
     */
    public synchronized String[] querySystemFiles(String path) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.querySystemFiles(path);
            } else if (mPosService != null) {
                return mPosService.querySystemFiles(path);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the service's result string, or null when no service is connected or the call fails.
     */
    public synchronized String installApp(String filePath) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.appInstall(filePath);
            } else if (mPosService != null) {
                return mPosService.appInstall(filePath);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized String appUninstall(String packageName) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.appUninstall(packageName);
            } else if (mPosService != null) {
                return mPosService.appUninstall(packageName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The time string is forwarded unchanged. Returns false when no service is connected.
     */
    public synchronized boolean setSystemClock(String time) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setSystemClock(time);
            } else if (mPosService != null) {
                return mPosService.setSystemClock(time);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The int array is forwarded to hideNavigation on whichever interface is connected.
     */
    public synchronized void disableStatusBar(int[] what) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.hideNavigation(what);
            } else if (mPosService != null) {
                mPosService.hideNavigation(what);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public synchronized void reboot() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.reboot();
            } else if (mPosService != null) {
                mPosService.reboot();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Action and extras of Android's master-clear broadcast. recovery sends it when only the older
     * interface is connected.
     */
    public static final String ACTION_MASTER_CLEAR = "android.intent.action.MASTER_CLEAR";
    public static final String EXTRA_REASON = "android.intent.extra.REASON";
    public static final String EXTRA_WIPE_EXTERNAL_STORAGE = "android.intent.extra.WIPE_EXTERNAL_STORAGE";

    /**
     * Factory reset. The v30 interface performs it remotely. With the older interface, this
     * process broadcasts ACTION_MASTER_CLEAR itself and asks for external storage to be wiped too.
     * mContext is non-null here because initPosService stores it before either reference can
     * exist.
     */
    public synchronized void recovery() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.recovery();
            } else if (mPosService != null) {
                Intent intent = new Intent(ACTION_MASTER_CLEAR);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_REASON, "MasterClearConfirm");
                intent.putExtra(EXTRA_WIPE_EXTERNAL_STORAGE, true);
                mContext.sendBroadcast(intent);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the older interface, the property is read locally through GPMethods.getProperty, not
     * over binder. The service reference only decides the branch.
     */
    public synchronized String getProperties(String key, String defaultValue) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getProperties(key, defaultValue);
            } else if (mPosService != null) {
                return GPMethods.getProperty(key, defaultValue);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getProperties, writing goes through the service on both interfaces.
     */
    public synchronized boolean setProperties(String key, String value) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setProperties(key, value);
            } else if (mPosService != null) {
                return mPosService.setProperties(key, value);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized void setLed(int index, boolean state) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.setLed(index, state);
            } else if (mPosService != null) {
                mPosService.setLed(index, state);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the older interface, the API level string is returned in place of a version name.
     * Callers therefore get a different kind of value depending on the interface.
     */
    public synchronized String getVersionName() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getVersionName();
            } else if (mPosService != null) {
                return mPosService.getAPILevel();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * On v30, AIDs are kept as lines of a text file on the service side, and each add appends the
     * value followed by a newline. The older interface has a dedicated call that takes the bytes
     * from GPMethods.str2bytes.
     */
    public synchronized void addAid(String aid) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/aid.txt", aid + "\n", true);
            } else if (mPosService != null) {
                mPosService.setAIDParam(GPMethods.str2bytes(aid));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * For v30, the file text is split on newlines and each line converted with
     * GPMethods.str2bytes. For example, "X" newline "Y" newline gives two entries, because
     * String.split drops trailing empty strings. With no service or an empty file, the new empty
     * list is returned. The older interface's list replaces it only when getAIDParam returns
     * non-null.
     */
    public synchronized List<byte[]> getAids() {
        List<byte[]> aidList = new ArrayList<>();
        try {
            if (mPosServiceV30 != null) {
                String aids = mPosServiceV30.readFile("/data/system/aid.txt");
                if (!TextUtils.isEmpty(aids)) {
                    String[] aidArray = aids.split("\n");
                    for (String aid : aidArray) {
                        aidList.add(GPMethods.str2bytes(aid));
                    }
                }
            } else if (mPosService != null) {
                ByteArray byteArray = mPosService.getAIDParam();
                if (byteArray != null) {
                    aidList = byteArray.getByteArray();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return aidList;
    }

    /**
     * Same storage scheme as addAid, using a separate file and older-interface call for the IC
     * list.
     */
    public synchronized void addIcAid(String aid) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/ic_aid.txt", aid + "\n", true);
            } else if (mPosService != null) {
                mPosService.setICAIDParam(GPMethods.str2bytes(aid));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of getAids for the IC list file and getICAIDParam.
     */
    public synchronized List<byte[]> getIcAids() {
        List<byte[]> aidList = new ArrayList<>();
        try {
            if (mPosServiceV30 != null) {
                String aids = mPosServiceV30.readFile("/data/system/ic_aid.txt");
                if (!TextUtils.isEmpty(aids)) {
                    String[] aidArray = aids.split("\n");
                    for (String aid : aidArray) {
                        aidList.add(GPMethods.str2bytes(aid));
                    }
                }
            } else if (mPosService != null) {
                ByteArray byteArray = mPosService.getICAIDParam();
                if (byteArray != null) {
                    aidList = byteArray.getByteArray();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return aidList;
    }

    /**
     * Same storage scheme as addAid, using a separate file and older-interface call for the RF
     * list.
     */
    public synchronized void addRfAid(String aid) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/rf_aid.txt", aid + "\n", true);
            } else if (mPosService != null) {
                mPosService.setRFAIDParam(GPMethods.str2bytes(aid));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of getAids for the RF list file and getRFAIDParam.
     */
    public synchronized List<byte[]> getRfAids() {
        List<byte[]> aidList = new ArrayList<>();
        try {
            if (mPosServiceV30 != null) {
                String aids = mPosServiceV30.readFile("/data/system/rf_aid.txt");
                if (!TextUtils.isEmpty(aids)) {
                    String[] aidArray = aids.split("\n");
                    for (String aid : aidArray) {
                        aidList.add(GPMethods.str2bytes(aid));
                    }
                }
            } else if (mPosService != null) {
                ByteArray byteArray = mPosService.getRFAIDParam();
                if (byteArray != null) {
                    aidList = byteArray.getByteArray();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return aidList;
    }

    /**
     * CAPK entries use the same one-line-per-entry file scheme as the AID lists.
     */
    public synchronized void addCapk(String capk) {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/capk.txt", capk + "\n", true);
            } else if (mPosService != null) {
                mPosService.setCAPKParam(GPMethods.str2bytes(capk));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same split-and-convert parsing as getAids, applied to the CAPK file.
     */
    public synchronized List<byte[]> getCapks() {
        List<byte[]> capkList = new ArrayList<>();
        try {
            if (mPosServiceV30 != null) {
                String capks = mPosServiceV30.readFile("/data/system/capk.txt");
                if (!TextUtils.isEmpty(capks)) {
                    String[] capkArray = capks.split("\n");
                    for (String capk : capkArray) {
                        capkList.add(GPMethods.str2bytes(capk));
                    }
                }
            } else if (mPosService != null) {
                ByteArray byteArray = mPosService.getCAPKParam();
                if (byteArray != null) {
                    capkList = byteArray.getByteArray();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return capkList;
    }

    /**
     * On v30, clearing overwrites the file with an empty string (append false). The matching
     * getter then sees empty text and returns an empty list.
     */
    public synchronized void clearCAPKParam() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/capk.txt", "", false);
            } else if (mPosService != null) {
                mPosService.clearCAPKParam();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the AID list the same way clearCAPKParam clears the CAPK file.
     */
    public synchronized void clearAIDParam() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/aid.txt", "", false);
            } else if (mPosService != null) {
                mPosService.clearAIDParam();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the IC AID file, or calls the older interface's IC clear.
     */
    public synchronized void clearIcAIDParam() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/ic_aid.txt", "", false);
            } else if (mPosService != null) {
                mPosService.clearICAIDParam();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the RF AID file, or calls the older interface's RF clear.
     */
    public synchronized void clearRfAIDParam() {
        try {
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/rf_aid.txt", "", false);
            } else if (mPosService != null) {
                mPosService.clearRFAIDParam();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the v30 interface, this must run before setCardSearchedListener,
     * setSecurityChipStartedListener and setHceListener, because those check posServiceListenerV30
     * rather than the service reference. Calling it again replaces the stored listeners with new
     * objects, and callbacks attached to the old ones are not carried over.
     */
    public synchronized void setPosServiceListener(DeviceApi mDeviceApi) {
        try {
            if (mPosServiceV30 != null) {
                posServiceListenerV30 = new TYPosServiceListenerV30(mDeviceApi);
                mPosServiceV30.setPosServiceListener(posServiceListenerV30);
            } else if (mPosService != null) {
                securityChipListener = new TYPosServiceListener();
                // hceListener is only created here; setHceListener later attaches its callback to
                // this object.
                hceListener = new TYPosServiceListener();
                mPosService.setSecurityChipListener(securityChipListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * With v30, the callback goes into the existing listener and the service is not called again.
     * With the older interface, the one callback is wrapped in three separate listener objects for
     * the Msc, IC and NFC registrations. Each is registered with its own call and stored for
     * resetPosServiceListener.
     */
    public synchronized void setCardSearchedListener(TYCardSearchedListener mTYCardSearchedListener) {
        try {
            if (posServiceListenerV30 != null) {
                posServiceListenerV30.setCardSearchedListener(mTYCardSearchedListener);
            } else if (mPosService != null) {
                mscCardListener = new TYPosServiceListener();
                mscCardListener.setCardSearchedListener(mTYCardSearchedListener);
                mPosService.setMscCardListener(mscCardListener);

                icCardListener = new TYPosServiceListener();
                icCardListener.setCardSearchedListener(mTYCardSearchedListener);
                mPosService.setICCardListener(icCardListener);

                nfcCardListener = new TYPosServiceListener();
                nfcCardListener.setCardSearchedListener(mTYCardSearchedListener);
                mPosService.setNFCCardListener(nfcCardListener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the caller's TYCcidListener in a delegate of the type the connected interface accepts.
     * Each received command is forwarded, and its reply is returned to the service. The delegate
     * is stored so a reconnect can register it again.
     */
    public synchronized void setCcidListener(final TYCcidListener ccidListener) {
        try {
            if (mPosServiceV30 != null) {
                ccidDelegateV30 = new TYCcidDelegateV30() {
                    @Override
                    public byte[] onCcidReceived(byte slotNum, byte power, byte[] command) {
                        return ccidListener.onCcidReceived(slotNum, power, command);
                    }
                };
                mPosServiceV30.setCcidListener(ccidDelegateV30);
            } else if (mPosService != null) {
                ccidDelegate = new TYCcidDelegate() {
                    @Override
                    public byte[] onCcidReceived(byte slotNum, byte power, byte[] command) {
                        return ccidListener.onCcidReceived(slotNum, power, command);
                    }
                };
                mPosService.setCcidListener(ccidDelegate);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only attaches the callback to an existing listener, so the call does nothing if
     * setPosServiceListener has not run. No binder call is made.
     */
    public synchronized void setSecurityChipStartedListener(TYSecurityChipStartedListener mTYSecurityChipStartedListener) {
        if (posServiceListenerV30 != null) {
            posServiceListenerV30.setSecurityChipStartedListener(mTYSecurityChipStartedListener);
        } else if (securityChipListener != null) {
            securityChipListener.setSecurityChipStartedListener(mTYSecurityChipStartedListener);
        }
    }

    /**
     * Forwards to whichever interface is connected. Returns false otherwise.
     */
    public synchronized boolean switchAppEnable(String pkgName, boolean enable) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.switchAppEnable(pkgName, enable);
            } else if (mPosService != null) {
                return mPosService.switchAppEnable(pkgName, enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean switchGPS(boolean enable) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.switchGPS(enable);
            } else if (mPosService != null) {
                return mPosService.switchGPS(enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The v30 interface sets the APN remotely. With the older interface, the APN helper runs in
     * this process on the given context. addAPN returning -1 maps to false; otherwise the returned
     * id is selected and true is returned.
     */
    public synchronized boolean setAPN(Context context, String apnName, String apn, String userName, String apnPwd) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setAPN(apnName, apn, userName, apnPwd);
            } else if (mPosService != null) {
                APN apnUtil = new APN(context);
                int apnId = apnUtil.addAPN(apnName, apn, userName, apnPwd);
                if (apnId == -1) {
                    return false;
                }
                apnUtil.setAPN(apnId);
                return true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Like setSecurityChipStartedListener, this only attaches to a listener created earlier by
     * setPosServiceListener.
     */
    public synchronized void setHceListener(TYHceListener mTYHceListener) {
        if (posServiceListenerV30 != null) {
            posServiceListenerV30.setHceListener(mTYHceListener);
        } else if (hceListener != null) {
            hceListener.setHceListener(mTYHceListener);
        }
    }

    /**
     * The device information getters from here on exist only on the v30 interface. With the older
     * interface, or none, they return null.
     */
    public synchronized List<AppInfo> getAppInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getAppInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized BatteryInfo getBatteryInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getBatteryInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized CpuInfo getCpuInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getCpuInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized DeviceInfo getDeviceInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getDeviceInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized MemoryInfo getMemoryInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getMemoryInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized NetworkInfo getNetworkInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getNetworkInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized StorageInfo getStorageInfo() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getStorageInfo();
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The time range is passed through unchanged to the v30 service.
     */
    public synchronized TrafficInfo getTrafficInfo(long startTime, long endTime) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getTrafficInfo(startTime, endTime);
            } else if (mPosService != null) {
                return null;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Settings, lock, cache and language operations are likewise v30-only and return false
     * otherwise.
     */
    public synchronized boolean switchSettingsConfig(int config, boolean state) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.switchSettingsConfig(config, state);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean lockDevice(String message) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.lockDevice(message);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean unlockDevice() {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.unlockDevice();
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean clearAppCache(String[] appPkgNames) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.clearAppCache(appPkgNames);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean setLanguage(String language, boolean force) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setLanguage(language, force);
            } else if (mPosService != null) {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * v30-only; returns false when that interface is not connected. It is the one operation here
     * declared without synchronized.
     */
    public boolean setPermissions(String pkgName, List<String> permissions) {
        try {
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setPermissions(pkgName, permissions);
            } else {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }
}
