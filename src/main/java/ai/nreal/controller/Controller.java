/*
 * Entry point called from Unity or native code. It picks a controller device, trying Oreo first
 * and falling back to Handset when open fails, and forwards that device's events. setUp(Object)
 * routes 3DF data to a Unity message as hex text and battery text to a second Unity message;
 * setUpNative passes the raw 3DF bytes to Utils and ignores battery events. reset() only sets a
 * flag under resetLock, and the device reset then runs on the thread delivering the next 3DF
 * event, after that event has been sent. The remaining methods delegate to mDevice, so a setup
 * call must come first.
 */
package ai.nreal.controller;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Controller {
	private static final String TAG = "NRControllerJAVA";

	private Device mDevice;
	private Context mContext;

	// 关于电量更新的Unity的回调函数参数
	private String unityBatGameObj = "";
	private String unityBatFunc = "";

	// 关于3DF数据的Unity回调参数
	private String unity3DFGameObj = "";
	private String unity3DFFunc = "";

	/**
	 * Created only by setUp(Object) and setUpNative; reset() and the default 3DF handlers
	 * synchronize on it, so one of those two must have run first.
	 */
	private Object resetLock; // 把下变量用于多线程竞争锁
	private boolean needResetAlgorithm; // 在下一次3DF事件时重置设备算法

	public void setUp(Object context) {
		resetLock = new Object();
		needResetAlgorithm = false;
		setUp((Context) context, null);
	}

	public void setUp(final Context context, IControllerEventCallback eventCallback) {
		this.mContext = context;
		// With no callback given, events go to Unity using the object and function names set
		// through the setters below; those names start empty.
		if (eventCallback == null) {
			eventCallback = new IControllerEventCallback() {
				@Override
				public void on3DFEvent(Bundle dataPacket) {
					UnityPlayer.UnitySendMessage(unity3DFGameObj, unity3DFFunc,
							Utils.bytesToHex(dataPacket.getByteArray("data_event")));
					// The check and the clear happen together under the lock, so a reset requested
					// from another thread is applied once, on the next 3DF event.
					synchronized (resetLock) {
						if (needResetAlgorithm == true) {
							needResetAlgorithm = false;
							mDevice.reset();
						}
					}
				}

				@Override
				public void onBattaryEvent(Bundle dataPacket) {
					UnityPlayer.UnitySendMessage(unityBatGameObj,
							unityBatFunc, dataPacket.getString("batt_event"));
				}
			};
		}

		mDevice = new Oreo(mContext, eventCallback);
		if (!mDevice.open()) {
			Log.w(TAG, "Oreo init faild and use handset.");
			mDevice = new Handset(mContext, eventCallback); // 尝试使用手机设备
			mDevice.open();
		}
	}

	public void setUpNative(Object context, long cPointer) {
		this.mContext = (Context) context;
		// The native handle is kept in a static field on Utils, so it is shared by every
		// Controller.
		Utils.mNativeHandle = cPointer;
		resetLock = new Object();
		needResetAlgorithm = false;

		IControllerEventCallback eventCallback = new IControllerEventCallback() {
			@Override
			public void on3DFEvent(Bundle dataPacket) {
				// The native path passes the raw bytes; the Unity path sends them as hex.
				Utils.send3dfData(dataPacket.getByteArray("data_event"));
				synchronized (resetLock) {
					if (needResetAlgorithm == true) {
						needResetAlgorithm = false;
						mDevice.reset();
					}
				}
			}

			@Override
			public void onBattaryEvent(Bundle dataPacket) {
				// not used
			}
		};
		mDevice = new Oreo(mContext, eventCallback);
		if (!mDevice.open()) {
			Log.w(TAG, "Oreo init faild and use handset.");
			mDevice = new Handset(mContext, eventCallback); // 尝试使用手机设备
			mDevice.open();
		} else {
			Log.i(TAG, "open oreo success.");
		}

	}

	public void close() {
		if (mDevice != null) {
			mDevice.close();
			// Detaches the callback from the closed device; the Unity names and the lock are also
			// dropped, so a setup call must run again before reuse.
			mDevice.callback = null;
			mDevice = null;
		}
		unity3DFGameObj = null;
		unity3DFFunc = null;
		unityBatGameObj = null;
		unityBatFunc = null;
		resetLock = null;

		System.gc();
	}

	// 设置电量事件的Unity回调对象和函数
	public void setBatGameObjAndFunc(String batGameObj, String batFunc) {
		unityBatGameObj = batGameObj;
		unityBatFunc = batFunc;
	}

	public void set3DFGameObjAndFunc(String dFGameObj, String dFFunc) {
		unity3DFGameObj = dFGameObj;
		unity3DFFunc = dFFunc;
	}

	/**
	 * The request is only recorded here; the device is reset when the next 3DF event arrives.
	 */
	public void reset() {
		synchronized (resetLock) {
			needResetAlgorithm = true;
		}
	}

	public int getFunction() {
		return mDevice.getFunction();
	}

	public int getControllerType() {
		return mDevice.getDataType();
	}

	public void vibrate(long duration, float frequency, float amplitude) {
		mDevice.hapticVibrate(duration, frequency, amplitude);
	}

	public void vibrate(byte[] data) {
		mDevice.hapticVibrate(data);
	}

	public String getVersion() {
		return mDevice.getVersion();
	}
}
