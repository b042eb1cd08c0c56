/*
 * Wraps one GATT characteristic together with the connection it came from, so callers can read its
 * cached value as bytes or as an unsigned integer at offset 0, ask for a fresh read, write bytes,
 * and turn notifications on or off. Reads and writes are only requested here; their results arrive
 * through the GATT callback owned by whoever opened the connection. mEnableNotify remembers the
 * last notification state that was applied, so repeating a call with the same flag does nothing.
 */
package ai.nreal.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.UUID;

public class BleCharacteristic {

	final String Tag = "OreoBleCharacteristic";
	
	// Characteristic Format Types
	public static final int FORMAT_UINT8 = BluetoothGattCharacteristic.FORMAT_UINT8;
	public static final int FORMAT_UINT16 = BluetoothGattCharacteristic.FORMAT_UINT16;
	public static final int FORMAT_UINT32 = BluetoothGattCharacteristic.FORMAT_UINT32;
	
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mCharacteristic;
	/**
	 * Last state applied by enableNotification; it starts false, so a first call asking to disable
	 * returns true without touching the device.
	 */
	private boolean mEnableNotify = false;
	
	public BleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		mGatt = gatt;
		mCharacteristic = characteristic;
	}
	
	/**
	 * 获取底层蓝牙特征的UUID
	 * @return 返回底层蓝牙特征的UUID.
	 */
	public String getUuid() {
		return mCharacteristic.getUuid().toString();
	}
	
	/**
	 * 获取底层蓝牙特征的值，或者如果一个通知已触发该值的更新，则获取返回通知的字节数组。
	 * @return 返回底层BluetoothGattCharacteristic类型特征的缓存值，
	 * 如果该值未读取，则null将被返回。
	 */
	public byte[] getValue() {
		return mCharacteristic.getValue();
	}
	
	/**
	 * 从底层蓝牙特征返回一个整型数值（偏移量为0）
	 * @param formatType 返回底层蓝牙特征值的格式，例如：
	 * 1)FORMAT_UINT8——8位无符号整型
	 * 2)FORMAT_UINT16——16位无符号整型
	 * @return 返回底层通信特征的值.
	 */
	public int getIntValue(int formatType) {
		return mCharacteristic.getIntValue(formatType, 0);
	}
	
	/**
	 * 从底层通信特征返回一个整型数值
	 * 根据特征属性选择FORMAT_UINT16或FORMAT_UINT8格式
	 * @return 返回底层通信特征值
	 */
	public int getIntValue() {
		// The width is picked from the property bits: with PROPERTY_BROADCAST set, value bytes
		// {0x34, 0x12} read as little-endian 16-bit 0x1234 = 4660; without it, only the first byte
		// is read, giving 0x34 = 52.
		int format;
		int flag = mCharacteristic.getProperties();
		if ((flag & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
			format = BluetoothGattCharacteristic.FORMAT_UINT16;
		} else {
			format = BluetoothGattCharacteristic.FORMAT_UINT8;
		}
		return mCharacteristic.getIntValue(format, 0);
	}
	
	/**
	 * 触发特征读取，从底层蓝牙特征中读取数据
	 * @return 返回boolean值
	 * 如果该操作已成功，则返回true(真)
	 * 如果请求无法执行，则返回false(假)
	 */
	public boolean readValue() {
		return mGatt.readCharacteristic(mCharacteristic);
	}
	
	/**
	 * 写到底层的蓝牙特征中
	 * @param value 数据值被写入
	 * @return 始终返回true(真)
	 */
	public boolean setValue(byte[] value) {
		// The bytes are stored on the characteristic first because writeCharacteristic sends the
		// characteristic's current value; the result of the write request is not checked.
		mCharacteristic.setValue(value);
		mGatt.writeCharacteristic(mCharacteristic);
		return true;
	}
	
	public boolean enableNotification(UUID descriptor_uuid, boolean enable) {
		// An unchanged state returns early, so the descriptor is written only when the state
		// actually flips.
		if (mEnableNotify == enable)
			return true;
		
		Log.d(Tag, "setCharacteristicNotification    " + enable);
		// Local registration must succeed before the remote descriptor is written; on either
		// failure mEnableNotify keeps its old value, so a later call tries again.
		if (!mGatt.setCharacteristicNotification(mCharacteristic, enable)) {
			Log.e(Tag, "setCharacteristicNotification failed.");
			return false;
		}
		
		BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(descriptor_uuid);
		if (descriptor == null){
			Log.e(Tag, "getDescriptor failed.");
			return false;
		}
		
		// Writing the client configuration descriptor tells the remote device to start or stop
		// sending notifications; the state is recorded as soon as the write is requested, not when
		// it completes.
		descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		mGatt.writeDescriptor(descriptor);
		
		mEnableNotify = enable;

		return true;
	}
}
