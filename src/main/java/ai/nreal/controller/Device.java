/*
 * Abstract base for controller sources: subclasses implement open, close, reset and getFunction,
 * and keep the event callback passed to the constructor. The capability constants are single bits
 * meant to be combined with OR, for example GYRO | ACCEL = 0x0C. Haptic and head-pose methods do
 * nothing by default, and getDataType reports mType.
 */
package ai.nreal.controller;

import android.content.Context;

public abstract class Device {

    /**
     * Each capability takes its own bit, so a getFunction result can be tested with a bitwise AND.
     */
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_NONE = 0x00;
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_POSITION = 0x01;
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_ROATATION = 0x02;
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_GYRO = 0x04;
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_ACCEL = 0x08;
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_MAG = 0x10;
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_BATTERY_LEVEL = 0x20;
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_CHARGING = 0x40;
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_RECENTER = 0x80;
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_HAPTIC_VIBRATE = 0x100;
    public  static final int NR_CONTROLLER_AVAILABLE_STATE_TIMESTAMP = 0x200;
    
    
    public static final int HANDSET = 1;

    Context mContext;
    protected IControllerEventCallback callback;
    /**
     * Starts at 0; subclasses may set it, for example to HANDSET = 1, and getDataType reports it
     * unchanged.
     */
    int mType = 0;

    Device(Context context, IControllerEventCallback eventCallback) {
        this.mContext = context;
        this.callback = eventCallback;
    }

    abstract int getFunction();

    abstract boolean open();

    abstract void close();

    abstract void reset();

    /**
     * Does nothing by default, so devices without vibration can ignore these requests.
     */
    void hapticVibrate(long duration, float frequency, float amplitude) {
    }

    void hapticVibrate(byte[] data) {
    }
    
    void setHmdRotPos(byte[] data){
    }

    int getDataType() {
        return mType;
    }

    String getVersion() {
        return new String("default version");
    }
}
