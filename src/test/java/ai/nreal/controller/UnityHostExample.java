/*
 * Walks through both hosting modes in one test and prints what arrives instead of asserting. First
 * a Unity host uses setUp and set3DFGameObjAndFunc, and its messages are read back from the Unity
 * log. Then a native host uses setUpNative with a NativeCaller handle. The sensors are registered
 * before either setup, and close ends the first setup before the second begins.
 */
package ai.nreal.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.unity3d.player.UnityPlayer;

import nativecaller.NativeCaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Does the host's part, as a Unity game would: a phone with no bonded controller, so the phone
 * itself is the controller; then the native caller's part, with the stand-in in stubs/nativecaller.
 * Run it with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    ShadowSensorManager sensors;

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = shadowOf(activity.getSystemService(SensorManager.class));
        Sensor accel = sensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED);
        Sensor gyro = sensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        Sensor mag = sensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);

        Controller controller = new Controller();
        controller.setUp(activity);
        controller.set3DFGameObjAndFunc("Controller", "On3DF");

        // Raw values with zero bias: gravity along the phone's -y and a magnetic field in its x-y
        // plane.
        send(accel, 0, 0, -9.81f, 0);
        send(mag, 0, 20, 40, 0);
        // Turning about the phone's x axis at 1 rad/s.
        for (long t = 0; t <= 50; t += 10) {
            send(gyro, t, 1, 0, 0);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity got " + item.msg);
        }
        // The getters' values as a host would read them in phone mode.
        System.out.println("getVersion: " + controller.getVersion());
        System.out.println("getFunction: " + controller.getFunction());
        System.out.println("getControllerType: " + controller.getControllerType());
        controller.close();

        // The native caller's part: its handle, then packets at it through Utils.send3dfData.
        long handle = NativeCaller.newHandle();
        controller.setUpNative(activity, handle);
        // Timestamps keep rising past those of the first run.
        for (long t = 100; t <= 150; t += 10) {
            send(gyro, t, 1, 0, 0);
        }
        System.out.println("native caller got " + NativeCaller.count(handle) + " packets, the last "
                + Utils.bytesToHex(NativeCaller.lastPacket(handle)));
        controller.close();
    }

    Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    void send(Sensor sensor, long timeMs, float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {x, y, z, 0, 0, 0}).setTimestamp(timeMs * 1000000).build());
    }
}
