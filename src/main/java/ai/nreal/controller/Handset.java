/*
 * Turns the phone into a controller: it fuses uncalibrated accelerometer, gyroscope and
 * magnetometer readings into an orientation. It streams that orientation, with touch input, as
 * 68-byte packets to an IControllerEventCallback. The constructor lays a full-screen touch frame
 * over the host activity and tracks the display size. open() registers the sensor listeners and
 * starts the 3DOF engine, and close() undoes both. Each sensor event updates shared arrays under a
 * lock, and each gyroscope event runs calculate(), then prepareData(), then hands the reused byte
 * buffer to the callback. Haptic requests become one-shot vibrations, gated on the VIBRATE
 * permission.
 */
package ai.nreal.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class Handset extends Device implements SensorEventListener {
    private static final String TAG = "HandsetController";
    private static final int SAMPLING_PERIOD_US = 10/*ms*/ * 1000;

    private SensorManager mSensorManager;
    private Sensor mASensor;
    private Sensor mGSensor;
    private Sensor mMSensor;
    private final long mCheckLogN = 10000;
    private long mCheckTimes = 0;
    private Vibrator vibrator;
    private DisplayManager.DisplayListener mDisplayListener;
    //sensor data
    final float[] mSensorData = new float[9];
    /**
     * Bias estimates use the same slots as mSensorData: gyroscope in 0-2, accelerometer in 3-5 and
     * magnetometer in 6-8.
     */
    final float[] mSensorEstimateData = new float[9];
    //dof3 data
    final float[] mDofData = new float[3]; // {q1,q2,q3}
    //touchscreen
    private int mTouchScreenWidth;
    /**
     * Touch-surface size in pixels, used to scale touches to 0..1000; it is set in the constructor
     * from the first display and then updated by the display listener.
     */
    private int mTouchScreenHeight;
    /**
     * Touch position scaled to 0..1000 of the screen, so x=540 on a 1080-wide screen gives 500.
     * The touch listener writes these three fields and prepareData reads them.
     */
    private int touchX;
    private int touchY;
    private int touchAction;

    public static final int PACKET_LENGTH = 68;
    /**
     * One packet buffer is reused for every event. prepareData overwrites bytes 0-24 and 28-63,
     * sets or masks bits in 25 and 27, and never writes 26 or 64-67, so those bytes keep earlier
     * values.
     */
    private byte[] bytes = new byte[PACKET_LENGTH];

    FrameLayout touchframe;

    /**
     * Full-screen overlay whose listener records each touch and then re-dispatches it to the
     * activity's content view, so the app beneath still gets input. Returning true keeps the
     * overlay receiving the rest of the gesture.
     */
    class FrameLayoutForTouch extends FrameLayout {
        Handler handler;
        Context mContext;
        private boolean logTouch = false;
        public FrameLayoutForTouch(Context context) {
            super(context);
            logTouch = false;
            mContext = context;
            handler = new Handler(context.getMainLooper());

            setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    touchX = (int) (1000.0f * (event.getX() / mTouchScreenWidth));
                    touchY = (int) (1000.0f * (event.getY() / mTouchScreenHeight));
                    touchAction = event.getAction();
                    //try catch sometimes this is not activity
                    if (mContext instanceof Activity) {
                        // A failed forward is logged so that the overlay keeps recording touches.
                        try {
                            ((Activity)mContext).findViewById(android.R.id.content).dispatchTouchEvent(event);
                        } catch (Exception e) {
                            Log.w(TAG, "touch exception " + e.toString());
                        }
                    } else {
                        // The non-activity case is logged only once per overlay.
                        if (!logTouch) {
                            Log.d(TAG, "context is not activity");
                            logTouch = true;
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Listener registration and adding the overlay are posted with runOnUiThread, so they may run
     * after the constructor returns. With a non-activity context neither happens and no touches
     * are captured.
     */
    Handset(Context context, IControllerEventCallback callback) {
        super(context, callback);
        mType = HANDSET;
        mSensorManager = (SensorManager) mContext.getSystemService(context.SENSOR_SERVICE);
        vibrator = (Vibrator) mContext.getSystemService(context.VIBRATOR_SERVICE);
        //register touch screen
        touchframe = new FrameLayoutForTouch(context);
        //get Resolution
        final DisplayManager displayManager = (DisplayManager) this.mContext.getSystemService(this.mContext.DISPLAY_SERVICE);

        if (mContext instanceof Activity) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayManager.registerDisplayListener(mDisplayListener = new DisplayManager.DisplayListener() {
                        @Override
                        public void onDisplayAdded(int displayId) {
                        }

                        @Override
                        public void onDisplayRemoved(int displayId) {

                        }

                        @Override
                        public void onDisplayChanged(int displayId) {
                            Display display = displayManager.getDisplay(displayId);
                            // Only display ids 0 and 1 whose name lacks "HDMI" in any case update
                            // the size, so an external screen does not replace the phone's touch
                            // dimensions.
                            if (display != null && displayId <= 1) {
                                if (display.getName().toUpperCase().indexOf("HDMI") < 0) {
                                    Point realSize = new Point();
                                    display.getRealSize(realSize);
                                    mTouchScreenWidth = realSize.x;
                                    mTouchScreenHeight = realSize.y;
                                    Log.i(TAG, "onDisplayResolution:" + mTouchScreenWidth + "x" + mTouchScreenHeight);
                                }
                            }
                        }
                    }, null);

                }
            });
        }

        // The first display's real size is the starting touch area, since the listener above fires
        // only on later changes.
        Display displays[] = displayManager.getDisplays();
        Display display0 = displays[0];
        Point realSize = new Point();
        display0.getRealSize(realSize);
        mTouchScreenWidth = realSize.x;
        mTouchScreenHeight = realSize.y;
        //init touch variable
        touchAction = MotionEvent.ACTION_UP;
        touchX = 0;
        touchY = 0;
        if (mContext instanceof Activity) {
            final Activity a = (Activity)mContext;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout DecorView = (FrameLayout)a.getWindow().getDecorView();
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    // MATCH_PARENT with centered gravity stretches the overlay across the decor
                    // view. Added last, it sits above the content and sees touches first.
                    DecorView.addView(touchframe, params);
                }
            });
        }
        Log.d(TAG, "new Handset ForTouch init sucess.");
    }

    /**
     * Returns false at the first missing sensor. Listeners already registered stay registered
     * until close().
     */
    public boolean open() {
        //Start IMU SUPPORT
        Log.i(TAG, "register sensor listeners.");
        //If the device has uncalibrated accelerometer
        mASensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
        if (null == mASensor) {
            Log.e(TAG, "Cannot obtain linear acceleration sensor, not supported.");
            return false;
        }
        mSensorManager.registerListener(this, mASensor, SensorManager.SENSOR_DELAY_FASTEST);

        //If the device has uncalibrated gyroscope
        mGSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        if (null == mGSensor) {
            Log.e(TAG, "Cannot obtain gravity sensor, not supported.");
            return false;
        }
        mSensorManager.registerListener(this, mGSensor, SensorManager.SENSOR_DELAY_FASTEST);

        mMSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        if (null == mMSensor) {
            Log.e(TAG, "Cannot obtain magnetic field sensor, not supported.");
            return false;
        }
        mSensorManager.registerListener(this, mMSensor, SensorManager.SENSOR_DELAY_FASTEST);
        Log.i(TAG, "sensor listeners are registered.");

        //Start 3DOF
        Utils.start3DOF(1);
        return true;
    }

    /**
     * Unregisters every sensor this listener holds, including any left by a failed open(). Nulling
     * the fields makes getVersion drop their versions and makes onSensorChanged ignore late
     * events. Overlay removal and display-listener removal run later on the UI thread.
     */
    public void close() {
        Log.i(TAG, "unregister sensor listeners.");
        Utils.stop3DOF();
        mSensorManager.unregisterListener(this);
        mASensor = null;
        mGSensor = null;
        mMSensor = null;

        //Unregister touch screen
        if (mContext instanceof Activity) {
            final Activity a = (Activity)mContext;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout DecorView = (FrameLayout)a.getWindow().getDecorView();
                    DecorView.removeView(touchframe);
                    a.getSystemService(DisplayManager.class).unregisterDisplayListener(mDisplayListener);
                }
            });
        }
    }

    @Override
    void reset() {
        // Restarts the 3DOF engine with the same argument as open(), leaving sensor registration
        // as it is.
        Utils.start3DOF(1);
    }

    @Override
    int getFunction() {
        return 774;
    }

    /**
     * Runs under the mSensorData lock for each gyroscope event. calculate sees the remapped axes
     * (x, z, -y). The three z-slots are then flipped so the packet carries (x, z, y), and flipped
     * back afterwards so later events keep the stored remapping. The callback receives the shared
     * buffer, which the next event overwrites.
     */
    private void runCalculate(long timesTampNs) {
        //do calculation dofData
        calculate(mSensorData, timesTampNs);
        mSensorData[5] = -mSensorData[5];
        mSensorData[2] = -mSensorData[2];
        mSensorData[8] = -mSensorData[8];
        //when new data available, call handle 3dof event
        prepareData(mDofData, mSensorData, timesTampNs);
        Bundle b = new Bundle();
        b.putByteArray(IControllerEventCallback.DATA_EVENT, bytes);
        callback.on3DFEvent(b);
        mSensorData[5] = -mSensorData[5];
        mSensorData[2] = -mSensorData[2];
        mSensorData[8] = -mSensorData[8];

        mCheckTimes++;
        // Logs once every 10000 packets, for example on the 10000th and the 20000th.
        if (0 == mCheckTimes % mCheckLogN) {
            Log.d(TAG, "update sensor data");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor callbacks and runCalculate share these arrays, so all writes and each packet
        // build happen under this lock.
        synchronized (mSensorData){
            // Each uncalibrated event carries the reading in values[0..2] and the estimated bias
            // in values[3..5]. Both are stored with the same remap: x, z, -y.
            if (mASensor == event.sensor) { //Accelerometer (uncalibrated)
                final float[] values = event.values;
                mSensorData[3] = values[0];
                mSensorData[4] = values[2];
                mSensorData[5] = -values[1];

                mSensorEstimateData[3] = values[3];
                mSensorEstimateData[4] = values[5];
                mSensorEstimateData[5] = -values[4];
            } else if (mGSensor == event.sensor) { //Gyroscope (uncalibrated)
                // Only gyroscope events produce a packet; accelerometer and magnetometer values
                // wait for the next gyroscope sample.
                final float[] values = event.values;
                mSensorData[0] = values[0];
                mSensorData[1] = values[2];
                mSensorData[2] = -values[1];

                mSensorEstimateData[0] = values[3];
                mSensorEstimateData[1] = values[5];
                mSensorEstimateData[2] = -values[4];
                //when new data available, call handle 3dof event
                runCalculate(event.timestamp);
            } else if (mMSensor == event.sensor) { //Magnetic field (uncalibrated)
                final float[] values = event.values;
                mSensorData[6] = values[0];
                mSensorData[7] = values[2];
                mSensorData[8] = -values[1];

                mSensorEstimateData[6] = values[3];
                mSensorEstimateData[7] = values[5];
                mSensorEstimateData[8] = -values[4];
            }
        }
    }

    @Override
    void hapticVibrate(byte[] b) {
        // Vibrates a fixed 1000 ms at default amplitude.
        vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * Vibrates for duration ms at amplitude, 0..1 of full strength. Android's one-shot vibration
     * has no frequency, so frequency is unused.
     */
    @Override
    void hapticVibrate(long duration, float frequency, float amplitude) {
        // Maps amplitude 0..1 onto 1..255: 0 gives 1, 0.5 gives 128 and 1 gives 255. Values
        // outside 0..1 fall outside the range createOneShot accepts.
        vibrate(VibrationEffect.createOneShot(duration, 1 + Math.round(amplitude * 254)));
    }

    // Vibrates only when VIBRATE is granted and hardware exists.
    private void vibrate(VibrationEffect vibrationEffect) {
        // The permission is checked on every call; without it nothing vibrates and a warning is
        // logged.
        PackageManager pm = mContext.getPackageManager();
        int permission = pm.checkPermission("android.permission.VIBRATE", mContext.getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            if(vibrator.hasVibrator()){
                vibrator.vibrate(vibrationEffect);
            }
        } else {
            Log.w(TAG, "Vibrate deny");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Passes each reading with its bias estimate to Utils.calcIMUWithBias, then reads back the
     * quaternion. Only q1..q3 go into mDofData. Integer division truncates the time, so
     * 1,500,999,999 ns becomes 1500 ms.
     */
    void calculate(float[] sensorData, long timestamp){
        //Calculate quaternion, sensor timestamp is nanoseconds, need to be converted to milliseconds
        Utils.calcIMUWithBias(sensorData[0], sensorData[1], sensorData[2], mSensorEstimateData[0], mSensorEstimateData[1], mSensorEstimateData[2],
                sensorData[3], sensorData[4], sensorData[5], mSensorEstimateData[3], mSensorEstimateData[4], mSensorEstimateData[5],
                sensorData[6], sensorData[7], sensorData[8], mSensorEstimateData[6], mSensorEstimateData[7], mSensorEstimateData[8],
                timestamp / 1000000);
        // Single-element arrays serve as out-parameters for getQuaternion.
        float[] q0 = new float[1];
        float[] q1 = new float[1];
        float[] q2 = new float[1];
        float[] q3 = new float[1];
        //get quaternion
        Utils.getQuaternion(q0, q1, q2, q3);

        mDofData[0] = q1[0];
        mDofData[1] = q2[0];
        mDofData[2] = q3[0];
    }

    /**
     * Fills the shared buffer in this layout: byte 0 is the flag, 1-4 the timestamp, 5-16 three
     * quaternion floats, 17-24 touch x and y, 25 and 27 flag bits, and 28-63 nine raw sensor
     * floats. The floats at 5-16 and 28-63 are little-endian.
     */
    void prepareData(float[] dofData, float[] rawData, long timestamp){
        //0
        int index = 0;
        bytes[index++] = 0x01; // flag

        //1-4
        for (int i = 1; i < 5; i++) {
            // Takes bits 8..39 of the nanosecond timestamp and drops the low byte, so 0x0123456789
            // yields 0x67, 0x45, 0x23, 0x01.
            bytes[index++] = (byte) ((timestamp >> 8*i) & 0xff); // timestamp
        }

        //5-16
        for(float f : dofData){
            int floatBit = Float.floatToIntBits(f);
            for(int i = 0; i < 4; i++){
                bytes[index++] = (byte) (0xff & (floatBit >> (8 * i)));
            }
        }

        //touch Pad
        float tx = 0.0f;
        float ty = 0.0f;
        // Maps 0..1000 to -1..1, so 500 gives 0 and 1000 gives 1. y is negated so the top edge is
        // positive, 250 giving 0.5. A raw 0 stays 0.0 rather than -1.
        if (touchX != 0) {
            tx = (float)(((touchX / 1000.0) - 0.5) * 2.0);
        }
        if (touchY != 0) {
            ty = -(float)(((touchY / 1000.0) - 0.5) * 2.0);
        }
        int action = touchAction;
        // On release, bytes 17-24 are zeroed and bits 0 and 7 of byte 25 are cleared. Otherwise
        // both floats are written and those bits set, since 0xFFFFFF81 contributes 0x81 after the
        // byte cast. Other bits of byte 25 carry over from earlier packets.
        if (action == MotionEvent.ACTION_UP) {
            while (index < 25) bytes[index++] = 0;
            bytes[25] = (byte)(bytes[25] & 0x7E);
		} else {
            System.arraycopy(Utils.float2byte(tx, 4), 0, bytes, index, 4);
            index += 4;
            System.arraycopy(Utils.float2byte(ty, 4), 0, bytes, index, 4);
            index += 4;
            bytes[25] = (byte)(0xFFFFFF81 | bytes[25]);
        }

        // Bit 0 of byte 27 is set in every packet. The index then jumps to 28, leaving byte 26
        // untouched.
        bytes[27] =(byte) (0x1 | bytes[27]);
        index = 28;
        //28-63
        for(float f : rawData){
            int floatBit = Float.floatToIntBits(f);
            for(int i = 0; i < 4; i++){
                bytes[index++] = (byte) (0xff & (floatBit >> (8 * i)));
            }
        }
    }

    @Override
    String getVersion() {
        // Appends each non-null sensor's version, for example "HandDevice:1:1:2" after a full
        // open(). Before open() or after close() it returns just "HandDevice".
        String Version = "HandDevice";
        if (mASensor != null) {
            Version += ":" + mASensor.getVersion();
        }
        if (mGSensor != null) {
            Version += ":" + mGSensor.getVersion();
        }
        if (mMSensor != null) {
            Version += ":" + mMSensor.getVersion();
        }
        return Version;
    }
}
