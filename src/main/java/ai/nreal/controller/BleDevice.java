/*
 * Finds a bonded device whose name matches one of two fixed names, opens a GATT connection to it,
 * and exposes only the characteristics whose service UUID and characteristic UUID were registered
 * as filters beforehand. The expected order is: add filters and listeners, then call FindOreo.
 * Once connected, the callback requests an RSSI read and service discovery, and
 * onServicesDiscovered fills mAllCharacteristics, keyed by characteristic UUID, announcing each
 * entry to the listeners. Read and change callbacks look the wrapper up by UUID and forward it to
 * every listener. stop clears the filters and the map, so filters must be added again before the
 * next connection.
 */
package ai.nreal.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleDevice {

	private static final String TAG = "OreoBleDevice";

	private static final String NREAL_BLE_CONTROLLER = "Oreo Controller";
	private static final String NREAL_BLE_JOY_NEW = "NrealLight-Con";

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothGatt mBluetoothGatt;

	private List<UUID> mServiceFilters = new ArrayList<UUID>();
	private List<UUID> mCharacteristicFilters = new ArrayList<UUID>();

	/**
	 * Holds one wrapper per characteristic UUID; if the same UUID is found under two filtered
	 * services, the later one replaces the earlier.
	 */
	private Map<UUID, BleCharacteristic> mAllCharacteristics = new HashMap<UUID, BleCharacteristic>();

	Context mContext;

	private boolean mScanning = false;

	/**
	 * A linear scan keeps the list free of duplicates; filters added after discovery have no
	 * effect until services are discovered again.
	 */
	public void addServiceFilter(UUID uuid) {
		for (UUID a_uuid : mServiceFilters) {
			if (a_uuid.equals(uuid)) {
				return;
			}
		}

		mServiceFilters.add(uuid);
	}

	public void addCharacteristicFilter(UUID uuid) {
		for (UUID a_uuid : mCharacteristicFilters) {
			if (a_uuid.equals(uuid)) {
				return;
			}
		}

		mCharacteristicFilters.add(uuid);
	}

	/**
	 * No duplicate check is made here, so a listener added twice receives every event twice.
	 */
	private final List<Listener> listeners = new ArrayList<BleDevice.Listener>();

	void addListener(Listener listener) {
		listeners.add(listener);
	}

	void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * The adapter fetched here is what isEnabled checks; FindOreo fetches it again before using
	 * it.
	 */
	public BleDevice(Context context) {
		mContext = context;
		mBluetoothAdapter = ((BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public interface Listener {
		void onConnected(String name);

		void onDisconnected(String name);

		void onRssiRead(int rssi);

		void onDataRead(BleCharacteristic characteristic);

		void onDataChange(BleCharacteristic characteristic);

		void onCharacteristicDiscovery(BleCharacteristic characteristic);
	}

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);

			Log.d(TAG, "onConnectionStateChange    status=" + status
					+ "    newState=" + newState);

			// Listeners are told first, then RSSI and service discovery are requested; the RSSI
			// result is only logged in onReadRemoteRssi.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				for (Listener listener : listeners) {
					listener.onConnected(mBluetoothDevice.getName());
				}

				gatt.readRemoteRssi();

				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The GATT is closed on disconnect, so a new connection needs another FindOreo
				// call.
				gatt.disconnect();
				gatt.close();

				for (Listener listener : listeners) {
					listener.onDisconnected(mBluetoothDevice.getName());
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);

			Log.d(TAG, "onServicesDiscovered    status=" + status);

			// Discovery results from any other device's connection are ignored.
			if (!mBluetoothDevice.getAddress().equals(gatt.getDevice().getAddress()))
				return;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Each service matching a service filter is searched for characteristics matching
				// a characteristic filter. For example, if two filtered services both contain
				// characteristic X, X is wrapped twice, listeners hear about it twice, and the map
				// keeps the second wrapper.
				List<BluetoothGattService> services = gatt.getServices();
				for (BluetoothGattService service : services) {
					for (UUID uuid : mServiceFilters) {
						if (uuid.equals(service.getUuid())) {
							List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
							for (BluetoothGattCharacteristic characteristic : characteristics) {
								for (UUID char_uuid : mCharacteristicFilters) {
									if (char_uuid.equals(characteristic.getUuid())) {
										mAllCharacteristics.put(char_uuid, new BleCharacteristic(mBluetoothGatt, characteristic));

										for (Listener listener : listeners) {
											listener.onCharacteristicDiscovery(mAllCharacteristics.get(char_uuid));
										}
									}
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);

			for (Listener listener : listeners) {
				// Lookup is by UUID alone, so a characteristic outside the filters reaches
				// listeners as null.
				listener.onDataRead(mAllCharacteristics.get(characteristic.getUuid()));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);

			for (Listener listener : listeners) {
				listener.onDataChange(mAllCharacteristics.get(characteristic.getUuid()));
			}
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Log.d(TAG, "oreo rssi " + rssi + "status " + status);
		}
	};

	public boolean isEnabled() {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * All bonded devices are scanned; if several match either name, the last one iterated is used.
	 */
	public boolean FindOreo() {
		Log.d(TAG, "begin to find oreo device in Adapter");

		mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		Iterator<BluetoothDevice> it = pairedDevices.iterator();
		while (it.hasNext()) {
			BluetoothDevice b = it.next();
			if(NREAL_BLE_CONTROLLER.equals(b.getName()) 
					|| NREAL_BLE_JOY_NEW.equals(b.getName())){
				mBluetoothDevice = b;
			}
		}
		
		if(mBluetoothDevice == null){
			Log.e(TAG, "can not find Bonded Device");
			return false;  //没有在当前Adapter上找到已经配对的设备
		}
		
		// With autoConnect false, a direct connection is attempted; returning true means only that
		// the connection was requested, and the result arrives in onConnectionStateChange.
		mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);

		return true;  //找到设备
	}
	
	/**
	 * disconnect only requests the disconnect; close happens later in the disconnected callback.
	 */
	public void stop(){
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
		mServiceFilters.clear();
		mCharacteristicFilters.clear();
		mAllCharacteristics.clear();
	}

	public int getConnectionState() {
		return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE))
				.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
	}

	public String getDeviceName() {
		return mBluetoothDevice.getName();
	}

	public String getDeviceAddress() {
		return mBluetoothDevice.getAddress();
	}

	public int getDeviceBondState() {
		return mBluetoothDevice.getBondState();
	}

	public int getBatteryLevel() {
		return 0;
	}

	public boolean suspend() {
		return true;
	}

	public boolean resume() {
		return true;
	}

	public boolean enableNotification(UUID characteristic_uuid,
			UUID descriptor_uuid, boolean enable) {
		// characteristic_uuid must be one already discovered through the filters, because the map
		// has no entry otherwise.
		return mAllCharacteristics.get(characteristic_uuid).enableNotification(descriptor_uuid, enable);
	}
}
