/*
 * Connects to a bonded Bluetooth LE controller, reads its version strings, and passes its motion
 * and battery data to the host callback. open() starts a looper thread that searches for the
 * device, and the caller waits until the version reads finish or a timeout passes. Discovered
 * characteristics are kept in a map keyed by UUID, and each read in onDataRead starts the next
 * one, ending in notification setup. mOreoStatus moves from INIT through FIND, CONNECTED, START
 * and RUNNING to STOP, and tasks on the handler check it before retrying. Motion and battery bytes
 * share one 50-byte packet.
 */
package ai.nreal.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Oreo extends Device implements BleDevice.Listener {

    private static final String Tag = "OreoController";

    private static final String NREAL_BLE_CONTROLLER = "Oreo Controller";
    private static final String NREAL_BLE_JOY_NEW = "NrealLight-Con";

    private static final String JOY_BLE_SERVER_3DF_UUID = "0000fe55-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_3DF_UUID = "00000001-1000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_RESET_UUID = "00000002-0000-1000-8000-00805f9b34fb";

    private static final String JOY_BLE_SERVER_BATTERY_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_BATTERY_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

    private static final String JOY_BLE_SERVER_DEVICE_INFO_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID = "00003a01-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID = "00002a28-0000-1000-8000-00805f9b34fb";

    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String PROP_FILE = "/data/joy_info";
    /**
     * The lifecycle steps, in order. open() counts any step except INIT and STOP as success, and
     * the retry tasks in startNotify end once STOP is set.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_INIT = 1;
    public static final int STATUS_FIND = 2;
    public static final int STATUS_CONNECTED = 3;
    public static final int STATUS_START = 4;
    public static final int STATUS_RUNNING = 5;
    public static final int STATUS_STOP = 6;
    /**
     * Times are in milliseconds. The 3DoF enable retries every 500 ms and logs every 10th try, so
     * once per 5 s. The battery enable retries every 4000 ms and logs every 4th try, so once per
     * 16 s.
     */
    public static final int BLE_DELAYD = 1000;
    public static final int BLE_NOTIFY_3DOF_DELAYD = 500;
    public static final int BLE_NOTIFY_3DOF_CHECK_COUNT = 10;
    public static final int BLE_NOTIFY_BATTERY = 4000;
    public static final int BLE_NOTIFY_BATTERY_CHECK_COUNT = 4;

    private BleDevice bleDevice;

    private Context mContext;

    /**
     * Filled by onCharacteristicDiscovery. It is cleared on a disconnect during an active session,
     * so lookups return null until discovery runs again.
     */
    private Map<String, BleCharacteristic> mAllCharacteristics = new HashMap<>();
    private int mOreoStatus = STATUS_NONE;
    private Thread mOreoThread;
    private Handler mOreoHandler;
    private int mTry3DofCharacteristic = 0;
    private int mTryBatteryCharacteristic = 0;
    private String mControllerVer = null;
    private String mControllerTouchVer = null;

    /**
     * Packet sent on each 3DoF event. Motion bytes start at index 1 and battery bytes at index 46;
     * no merge writes index 0, so it stays 0. The same array is reused for every event.
     */
    private byte[] sendBuff = new byte[50];
    private final static int INDEXTOFBATT = 46;
    private final static int INDEXTOFJOY = 1;
    /**
     * Starts in INIT, so open() reports failure unless a later find moves the status on.
     */
    Oreo(Context context, IControllerEventCallback callback) {
        super(context, callback);
        this.mContext = context;
        mOreoStatus = STATUS_INIT;
        sendBuff[0] = 0;
    }

    @Override
    int getFunction() {
        return 814;
    }

    @Override
    public boolean open() {
        // A new BleDevice is built on each open() and given the service and characteristic UUIDs
        // this class uses as filters.
        bleDevice=new BleDevice(mContext);
        bleDevice.addListener(this);
        bleDevice.addServiceFilter(UUID.fromString(JOY_BLE_SERVER_3DF_UUID));
        bleDevice.addServiceFilter(UUID.fromString(JOY_BLE_SERVER_BATTERY_UUID));
        bleDevice.addServiceFilter(UUID.fromString(JOY_BLE_SERVER_DEVICE_INFO_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_3DF_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_RESET_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_BATTERY_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID));
        // Bail out if the Bluetooth permission is missing or Bluetooth is disabled.
        if (mContext.checkSelfPermission(android.Manifest.permission.BLUETOOTH) !=
                PackageManager.PERMISSION_GRANTED) {
            Log.w(Tag," permission.BLUETOOTH DENIED");
            return  false;
        }

        if (!bleDevice.isEnabled()) {
            Log.w(Tag, "Bluetooth is not enabled.");
            return false;
        }
        // Defaults returned by getVersion until the device reports its own strings.
        mControllerVer = "OreoNone";
        mControllerTouchVer = "0";
        // The worker releases this once its find step ends. open() therefore returns after the
        // search and post-find wait, or after 3 s at most.
        Semaphore semaphore  = new Semaphore(0);
        // A second open() while the thread exists skips starting a thread and only reports the
        // current status.
        if (null == mOreoThread) {
            mOreoThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    Log.d(Tag,"start oreo thread");
                    // The handler exists before the find, so a link that drops during the wait
                    // below can already post its retry; the loop runs it after the wait.
                    Looper.prepare();
                    mOreoHandler = new Handler(Looper.myLooper());
                    if (! bleDevice.FindOreo()) {
                        Log.i(Tag,"can not find bonded oreo");
                    } else {
                        mOreoStatus = STATUS_FIND;
                        synchronized (Oreo.class) {
                            try {
                                // Waits up to 2200 ms for onDataRead to notify after the touch
                                // version arrives, so open() usually sees START.
                                Oreo.class.wait(BLE_DELAYD + 1200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    semaphore.release();
                    Looper.loop();
                }
            }, "OREO THREAD");
            mOreoThread.start();
            try {
                if (!semaphore.tryAcquire(3, TimeUnit.SECONDS)) {
                    Log.w(Tag,"Timeout while start oreo");
                    return false;
                }
            }catch(Exception e) {
                Log.w(Tag,"exception while initialize oreo");
                return false;
            }
        }

        if ( mOreoStatus != STATUS_START) {
            Log.w("NRController","Continue to Try Oreo Controller...");
        }

        // True for FIND, CONNECTED, START or RUNNING. If no bonded device is found, the status
        // stays INIT and the result is false.
        return !(mOreoStatus == STATUS_INIT || mOreoStatus == STATUS_STOP);
    }

    @Override
    public void close() {
        // Setting STOP first makes any pending startNotify retry exit on its next run.
        mOreoStatus = STATUS_STOP;
        stopNotify();
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                bleDevice.removeListener(Oreo.this);
                bleDevice.stop();
            }
        });
        // quitSafely runs tasks already due, including the disable and stop posted above, and
        // drops delayed ones, so the loop ends and join can return.
        mOreoHandler.getLooper().quitSafely();
        try {
            mOreoThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mOreoThread = null;
        // Back to INIT so a later open() builds a fresh device and thread.
        mOreoStatus = STATUS_INIT;
    }


    @Override
    void reset(){
        // Writes the single byte 1 to the reset characteristic on the handler thread. If discovery
        // has not reported that characteristic, only a log line results.
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag, "reset controller");
                byte[] value = new byte[1];
                value[0] = (byte) 1;
                if (null != mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_RESET_UUID)) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_RESET_UUID).setValue(value);
                } else{
                    Log.d(Tag, "reset controller but not find Characteristics");
                }
            }
        });
    }

    @Override
    public void onConnected(String str) {
        Log.d(Tag,  "onConnected " + str);
        mOreoStatus = STATUS_CONNECTED;
    }

    @Override
    public void onDisconnected(String str) {
        Log.d(Tag,  "onDisconnected" + str);
        // for some error reason ,we clear all info to start a new connect;
        if (mOreoStatus != STATUS_INIT && mOreoStatus != STATUS_STOP) {
            // Clearing only in an active session leaves the map empty, so startNotify retries wait
            // until discovery fills it again.
            mAllCharacteristics.clear();
        }
        // Retries the search on the handler thread after 1000 ms.
        mOreoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bleDevice.FindOreo();
            }
        }, BLE_DELAYD);

    }

    @Override
    public void onRssiRead(int rssi) {
        return;
    }

    @Override
    public void onDataRead(BleCharacteristic bleCharacteristic) {
        String uuidRead = bleCharacteristic.getUuid();
        // Each branch starts the read of the next characteristic, so reads run one at a time:
        // version, touch version, format, then battery.
        if (JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID.equals(uuidRead)) {
            mControllerVer = new String(bleCharacteristic.getValue());
            Log.d(Tag, "read joy version is:" + mControllerVer);
            mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID).readValue();
        } else if (JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID.equals(uuidRead)) {
            mControllerTouchVer = new String(bleCharacteristic.getValue());
            Log.d(Tag, "read joy touch version is:" + mControllerTouchVer);
            if (mOreoStatus == STATUS_STOP) {
                Log.d(Tag, "controller goto stop for some reason");
                return;
            }
            // START is set only if close() has not set STOP, and the notify wakes one thread
            // waiting in open() or getVersion. The monitor is Oreo.class, which all instances
            // share.
            mOreoStatus = STATUS_START;
            synchronized ( Oreo.class){
                Oreo.class.notify();
            }
            mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID).readValue();
        } else if (JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID.equals(uuidRead)) {
            bleCharacteristic.getIntValue(BleCharacteristic.FORMAT_UINT8);
            mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).readValue();
        } else if (JOY_BLE_CHARACTERISTIC_BATTERY_UUID.equals(uuidRead)) {
            int battValue =  bleCharacteristic.getIntValue();
            // RUNNING is set before startNotify so the tasks it posts can enable notifications on
            // their first run.
            mOreoStatus = STATUS_RUNNING;
            onBattery(battValue);
            startNotify();
            Log.i(Tag, "ble start notify 3dof " + Utils.bytesToHex(Utils.getBytes(battValue)));
        }
    }

    @Override
    public void onDataChange(BleCharacteristic bleCharacteristic) {
        if (JOY_BLE_CHARACTERISTIC_3DF_UUID.equals(bleCharacteristic.getUuid())) {
            // Motion bytes go in from index 1, and the whole buffer, including the last battery
            // bytes merged, is sent.
            mergerSendDataWithIndext(INDEXTOFJOY,bleCharacteristic.getValue());
            Bundle bundle = new Bundle();
            bundle.putByteArray("data_event", sendBuff);
            if (callback != null) {
                callback.on3DFEvent(bundle);
            }
        } else if (JOY_BLE_CHARACTERISTIC_BATTERY_UUID.equals(bleCharacteristic.getUuid())) {
            int battValue =  bleCharacteristic.getIntValue();
            Log.i(Tag,"onDataChange battery:" + battValue );
            onBattery(battValue);
        }
    }

    /*
    *  Merges the battery level into the packet and hands it to the host.
    * */
    private void onBattery(int battValue) {
        // Stores the battery bytes from index 46, so later 3DoF packets carry the latest level.
        mergerSendDataWithIndext(INDEXTOFBATT,Utils.getBytes(battValue));
        Bundle bundle = new Bundle();
        bundle.putString(IControllerEventCallback.BATT_EVENT, String.valueOf(battValue));
        if (callback != null) {
            callback.onBattaryEvent(bundle);
        }
    }

    @Override
    public void onCharacteristicDiscovery(BleCharacteristic bleCharacteristic) {
        // Every discovered characteristic is stored, but only the version one is read at once;
        // that read starts the chain in onDataRead.
        mAllCharacteristics.put(bleCharacteristic.getUuid(), bleCharacteristic);
        if (JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID.equals(bleCharacteristic.getUuid())) {
            bleCharacteristic.readValue();
        }
    }

    /*
    *  Enable notifications for the 3DoF and battery characteristics,
    *  retrying until they are available
    * */
    void startNotify() {
        // The enable runs only when the status is RUNNING and the 3DoF characteristic is known.
        // Otherwise the task reposts itself every 500 ms until STOP.
        mOreoHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOreoStatus == STATUS_STOP) { return; }
                    if (mOreoStatus == STATUS_RUNNING &&
                            null != mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID)) {
                        mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), true);
                        try {
                            // The sleep blocks the handler thread, so the battery task queued next
                            // runs at least a second later.
                            Thread.sleep(BLE_DELAYD);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mTry3DofCharacteristic++;
                        if (mTry3DofCharacteristic % BLE_NOTIFY_3DOF_CHECK_COUNT == 0) {
                            Log.w(Tag, "BLE 3Dof Characteristic not find and try " + mOreoStatus);
                        }
                        mOreoHandler.postDelayed(this, BLE_NOTIFY_3DOF_DELAYD);
                    }
                }
            });
                // Same pattern for battery, retrying every 4000 ms.
                mOreoHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOreoStatus == STATUS_STOP) { return; }
                    if (mOreoStatus == STATUS_RUNNING &&
                            null != mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID)) {
                        mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), true);
                        try {
                            Thread.sleep(BLE_DELAYD);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mTryBatteryCharacteristic++;
                        if (mTryBatteryCharacteristic % BLE_NOTIFY_BATTERY_CHECK_COUNT == 0) {
                            Log.w(Tag, "BLE Battery Characteristic not find and try " + mOreoStatus);
                        }
                        mOreoHandler.postDelayed(this, BLE_NOTIFY_BATTERY);
                    }
                }
            });
        }

        void stopNotify() {
        // Disables both notifications on the handler thread, skipping any characteristic not yet
        // discovered.
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID)) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), false);
                }
                if (null != mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID)) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), false);
                }
            }
        });
    }


    private void mergerSendDataWithIndext(int indext, byte[] srBuff){
        // A null source or an index outside the buffer leaves the packet unchanged.
        if (srBuff == null || indext < 0 || indext >= sendBuff.length) {
            return;
        }
        // Copies stop at the buffer end. For example, a 60-byte source at index 1 copies min(60,
        // 49) = 49 bytes through index 49, overwriting the battery bytes.
        int len = Math.min(srBuff.length, sendBuff.length - indext);
        int i = 0;
        for(i = 0; i < len; i ++){
            sendBuff[indext+i] = srBuff[i];
        }
        return;
    }

    @Override
    String getVersion() {
        // CONNECTED means the link is up but the touch version is not yet read, so this waits up
        // to 2000 ms for the notify in onDataRead.
        if (mOreoStatus == STATUS_CONNECTED){
            synchronized (Oreo.class){
                try {
                    Oreo.class.wait(BLE_DELAYD*2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Before any version read after open(), this gives OreoNone_WITH_0.
        return (mControllerVer + "_WITH_" + mControllerTouchVer);

    }

}
