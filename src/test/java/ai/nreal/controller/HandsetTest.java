/*
 * Runs Controller in phone mode under Robolectric. setUpPhone gives each test a fresh activity
 * with the three uncalibrated sensors and no Bluetooth controller, so setUp falls back to the
 * phone. Tests push sensor events through the shadow SensorManager and catch the resulting packets
 * in one of three places: the callback's list, the native handle or the Unity log. They then
 * compare the packet bytes with the quaternion Utils holds at that moment. Touch, vibration and
 * close are checked through the overlay view, the shadow Vibrator and the shadow display manager.
 */
package ai.nreal.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import nativecaller.NativeCaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandsetTest {
    static final float GRAVITY = 9.81f;

    Activity activity;
    ShadowSensorManager sensors;
    Sensor accel;
    Sensor gyro;
    Sensor mag;
    /**
     * Filled by the callback in arrival order. Each entry is a clone, so it keeps the bytes as
     * they were when its event arrived.
     */
    final List<byte[]> packets = new ArrayList<>();
    final IControllerEventCallback callback = new IControllerEventCallback() {
        @Override
        public void on3DFEvent(Bundle bundle) {
            packets.add(bundle.getByteArray(IControllerEventCallback.DATA_EVENT).clone());
        }

        @Override
        public void onBattaryEvent(Bundle bundle) {
        }
    };

    /** A phone with the three uncalibrated sensors and no bonded controller. */
    @Before
    public void setUpPhone() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = shadowOf(activity.getSystemService(SensorManager.class));
        accel = addSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
        gyro = addSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        mag = addSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
    }

    Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /** Values are the raw x, y, z and then the bias estimates, as in an uncalibrated event. */
    void send(Sensor sensor, long timeMs, float... values) {
        // Event timestamps are in nanoseconds, so 10 ms is sent as 10,000,000.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(timeMs * 1000000).build());
    }

    /** Turns about the phone's x axis at rate rad/s, one gyroscope sample each 10 ms. */
    void turn(long fromMs, long toMs, float rate) {
        // Both ends are inclusive: 510 to 1500 sends 100 samples, each 10 ms after the one before.
        for (long t = fromMs; t <= toMs; t += 10) {
            send(gyro, t, rate, 0, 0, 0, 0, 0);
        }
    }

    static float floatAt(byte[] packet, int index) {
        // The index is a byte offset, read little-endian as Utils writes it.
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getFloat(index);
    }

    static float[] quaternion() {
        // One-element arrays serve as out-parameters for Utils.getQuaternion.
        float[] q0 = new float[1], q1 = new float[1], q2 = new float[1], q3 = new float[1];
        Utils.getQuaternion(q0, q1, q2, q3);
        return new float[] {q0[0], q1[0], q2[0], q3[0]};
    }

    static void assertIdentity() {
        float[] q = quaternion();
        assertEquals(1, q[0], 1e-5f);
        assertEquals(0, q[1], 1e-5f);
        assertEquals(0, q[2], 1e-5f);
        assertEquals(0, q[3], 1e-5f);
    }

    /** The last message Unity received, as "object.function(message)". */
    static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Throws if Unity has received nothing yet.
        return logs.get(logs.size() - 1).msg;
    }

    static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Two hex digits per byte, reversing Utils.bytesToHex: "ff" parses to 255 and casts to
            // -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void phoneIsTheControllerAndEachGyroscopeEventSendsAPacket() {
        Controller controller = new Controller();
        controller.setUp(activity, callback);
        // 1 marks the phone as the controller; OreoTest expects 0 and a different function value
        // for the Bluetooth one.
        assertEquals(1, controller.getControllerType());
        assertEquals(774, controller.getFunction());

        sendSample();

        // Only the gyroscope event sends, so three events give one packet.
        assertEquals(1, packets.size());
        assertPacket(packets.get(0));
    }

    /** Accelerometer (0.1, 0.2, 0.3), magnetometer (1, 2, 3), then a gyroscope event (4, 5, 6). */
    void sendSample() {
        send(accel, 0, 0.1f, 0.2f, 0.3f, 0, 0, 0);
        send(mag, 0, 1, 2, 3, 0, 0, 0);
        send(gyro, 10, 4, 5, 6, 0, 0, 0);
    }

    /** The packet that sendSample() gives. */
    static void assertPacket(byte[] packet) {
        assertEquals(Handset.PACKET_LENGTH, packet.length);
        // The floats at byte offsets 5, 9 and 13 must equal q1 to q3 exactly, since the packet and
        // the filter hold the same float.
        assertEquals(1, packet[0]);
        float[] q = quaternion();
        for (int i = 1; i <= 3; i++) {
            assertEquals(q[i], floatAt(packet, 1 + 4 * i), 0);
        }
        // Gyroscope, accelerometer, magnetometer, each sent as x, z, y.
        float[] raw = {4, 6, 5, 0.1f, 0.3f, 0.2f, 1, 3, 2};
        // Nine floats, from offset 28 through byte 63.
        for (int i = 0; i < raw.length; i++) {
            assertEquals(raw[i], floatAt(packet, 28 + 4 * i), 0);
        }
    }

    @Test
    public void nativeCallerReceivesEachPacketAtItsHandle() {
        long handle = NativeCaller.newHandle();
        Controller controller = new Controller();
        controller.setUpNative(activity, handle);
        sendSample();

        // Exactly one packet reached the handle, for the one gyroscope event.
        assertEquals(1, NativeCaller.count(handle));
        assertPacket(NativeCaller.lastPacket(handle));

        // After the turn the filter is far from identity. The sample after reset must still leave
        // it at identity, which holds only if reset brings back both identity and a fresh clock;
        // otherwise the 1 rad/s reading would be integrated over the 10 ms gap.
        turn(20, 100, 1);
        controller.reset();
        send(gyro, 110, 1, 0, 0, 0, 0, 0);
        assertIdentity();
    }

    @Test
    public void unityReceivesEachPacketAsHex() {
        Controller controller = new Controller();
        controller.setUp(activity);
        controller.set3DFGameObjAndFunc("Pad", "On3DF");
        sendSample();

        String message = lastUnityMessage();
        // The message itself is the failure text, so a mismatch shows what Unity got.
        assertTrue(message, message.startsWith("Pad.On3DF(") && message.endsWith(")"));
        assertPacket(fromHex(message.substring("Pad.On3DF(".length(), message.length() - 1)));
    }

    @Test
    public void orientationFollowsTheSensorsAndResets() {
        Controller controller = new Controller();
        controller.setUp(activity);

        // At rest: gravity along the filter's z axis (the phone's -y), and a gyroscope that
        // reads only its own bias.
        send(accel, 0, 0.5f, -GRAVITY - 0.2f, 0.1f, 0.5f, -0.2f, 0.1f);
        for (long t = 0; t <= 500; t += 10) {
            send(gyro, t, 0.2f, 0.1f, -0.3f, 0.2f, 0.1f, -0.3f);
        }
        assertIdentity();

        // A quarter turn about x in one second, the gyroscope alone.
        send(accel, 500, 0, 0, 0, 0, 0, 0);
        turn(510, 1500, (float) (Math.PI / 2));
        float[] q = quaternion();
        // π/2 rad/s over 100 steps of 10 ms is π/2 rad. A turn by θ about x has q0 = cos(θ/2) and
        // q1 = sin(θ/2), about 0.7071 each, and 1e-4 covers the step-by-step integration error.
        assertEquals(Math.cos(Math.PI / 4), q[0], 1e-4);
        assertEquals(Math.sin(Math.PI / 4), q[1], 1e-4);
        assertEquals(0, q[2], 1e-5);
        assertEquals(0, q[3], 1e-5);

        controller.reset();
        send(gyro, 1510, 1, 0, 0, 0, 0, 0);
        assertIdentity();
    }

    @Test
    public void touchPadReportsThePointScaledToTheDisplay() {
        Controller controller = new Controller();
        controller.setUp(activity, callback);
        View pad = touchPad();
        List<MotionEvent> contentTouches = new ArrayList<>();
        // Counts touches that reach the content below the pad; the one touch must arrive there
        // even though the pad reports it.
        activity.findViewById(android.R.id.content).setOnTouchListener((v, e) -> contentTouches.add(e));

        touch(pad, MotionEvent.ACTION_DOWN);
        byte[] packet = packets.get(packets.size() - 1);
        // Offsets 17 and 21 hold the reported point and byte 25 holds the touch flags. The touch
        // at (0.75, 0.25) of the display must give 0.5, 0.5.
        assertEquals(0.5f, floatAt(packet, 17), 1e-6f);
        assertEquals(0.5f, floatAt(packet, 21), 1e-6f);
        assertEquals(0x81, packet[25] & 0xff);
        assertEquals(1, contentTouches.size());

        touch(pad, MotionEvent.ACTION_UP);
        packet = packets.get(packets.size() - 1);
        // On release the point goes back to zero and both flag bits clear.
        assertEquals(0, floatAt(packet, 17), 0);
        assertEquals(0, floatAt(packet, 21), 0);
        assertEquals(0, packet[25] & 0x81);

        ShadowDisplayManager.changeDisplay(0, "w400dp-h600dp");
        // Idling the main looper lets display listeners see the change before the next touch. The
        // same fractions of the new size must still give 0.5, 0.5.
        shadowOf(Looper.getMainLooper()).idle();
        touch(pad, MotionEvent.ACTION_DOWN);
        packet = packets.get(packets.size() - 1);
        assertEquals(0.5f, floatAt(packet, 17), 1e-6f);
        assertEquals(0.5f, floatAt(packet, 21), 1e-6f);
    }

    /** The overlay that Handset lays over the activity's content. */
    View touchPad() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Taken as the last child of the decor view, the one added last.
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    /** Touches three quarters across and a quarter down the display, then a gyroscope event. */
    void touch(View pad, int action) {
        Point size = new Point();
        // Coordinates come from the display's real size, so they follow changeDisplay.
        activity.getSystemService(DisplayManager.class).getDisplay(0).getRealSize(size);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0.75f * size.x, 0.25f * size.y, 0));
        // A zero-rate gyroscope event makes the packet go out. Its timestamp rises by 10 ms for
        // each packet already sent.
        send(gyro, 10 * packets.size(), 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void vibratesOnlyWithAVibrator() {
        Controller controller = new Controller();
        controller.setUp(activity, callback);
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));

        vibrator.setHasVibrator(false);
        // Without a vibrator, neither call starts one.
        controller.vibrate(new byte[0]);
        controller.vibrate(250, 0, 0.5f);
        assertFalse(vibrator.isVibrating());

        vibrator.setHasVibrator(true);
        controller.vibrate(new byte[0]);
        // An empty pattern gives 1000 ms, while the second form vibrates for its given 250 ms.
        assertEquals(1000, vibrator.getMilliseconds());
        controller.vibrate(250, 0, 0.5f);
        assertEquals(250, vibrator.getMilliseconds());
    }

    @Test
    public void closeUnregistersTheSensorsTheDisplayListenerAndRemovesTheTouchPad() {
        Controller controller = new Controller();
        controller.setUp(activity, callback);
        View pad = touchPad();

        controller.close();
        assertTrue(sensors.getListeners().isEmpty());
        assertNull(pad.getParent());
        // With the log cleared, a display change must log nothing under the controller's tag,
        // which shows the display listener is gone.
        ShadowLog.clear();
        ShadowDisplayManager.changeDisplay(0, "w400dp-h600dp");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("HandsetController").isEmpty());
    }
}
