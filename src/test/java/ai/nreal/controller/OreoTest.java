/*
 * Drives Controller against a bonded Bluetooth LE device under Robolectric. Before each test,
 * bondedController grants the permission, enables the adapter and bonds one named device. connect
 * then publishes three services, reports the link as up and feeds the read answers straight into
 * the GATT callback; notify does the same for notifications. Work the code queues on its own
 * looper thread runs only when idleControllerThread idles it, and what reaches Unity is read back
 * from the log. The tests cover Unity messages, recentering, the fallback to the phone,
 * reconnection after a drop and the teardown in close.
 */
package ai.nreal.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The bonded BLE controller, played through Robolectric's Bluetooth shadows: it answers reads
 * after discovery, as a real one does, through the GATT callback that BleDevice registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OreoTest.ShadowCountingGatt.class)
public class OreoTest {
    /**
     * The standard client characteristic configuration descriptor, through which notifications are
     * switched on and off.
     */
    static final UUID CLIENT_CONFIG = uuid("00002902-0000");

    /** Robolectric's GATT, counting the disconnect requests. */
    @Implements(BluetoothGatt.class)
    public static class ShadowCountingGatt extends ShadowBluetoothGatt {
        /**
         * Counts per BluetoothGatt, since each one has its own shadow.
         */
        int disconnects;

        @Implementation
        @Override
        protected void disconnect() {
            disconnects++;
            // The super call keeps Robolectric's own disconnect behaviour.
            super.disconnect();
        }
    }

    static UUID uuid(String head) {
        // Appends the tail of the Bluetooth base UUID, so head supplies the first two groups:
        // "00002902-0000" gives 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(head + "-1000-8000-00805f9b34fb");
    }

    /**
     * Only joy and battery can notify. The others are reads the test answers by hand or, for
     * recenter, the write target.
     */
    final BluetoothGattCharacteristic joy = characteristic(uuid("00000001-1000"), true);
    final BluetoothGattCharacteristic recenter = characteristic(uuid("00000002-0000"), false);
    final BluetoothGattCharacteristic battery = characteristic(uuid("00002a19-0000"), true);
    final BluetoothGattCharacteristic version = characteristic(uuid("00002a28-0000"), false);
    final BluetoothGattCharacteristic touchVersion = characteristic(uuid("00002a26-0000"), false);
    final BluetoothGattCharacteristic format = characteristic(uuid("00003a01-0000"), false);

    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice device;
    Activity activity;

    /** Without PROPERTY_READ, so that the test answers each read itself. */
    static BluetoothGattCharacteristic characteristic(UUID uuid, boolean notifies) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        if (notifies) {
            // Only notifying characteristics get the descriptor; close is checked by the value
            // left in it.
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    static BluetoothGattService service(String head, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(head), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    @Before
    public void bondedController() {
        app = RuntimeEnvironment.getApplication();
        // Granted here; thePhoneIsUsedWithoutABluetoothController revokes it to force the phone
        // fallback.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Oreo Controller");
        // The bonded set holds just this one device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Built last, so the Bluetooth state above is in place when setUp runs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    Controller setUpUnity() {
        Controller controller = new Controller();
        controller.setUp(activity);
        controller.set3DFGameObjAndFunc("Joy", "On3DF");
        controller.setBatGameObjAndFunc("Joy", "OnBattery");
        return controller;
    }

    BluetoothGatt gatt() {
        // Each connection attempt adds a BluetoothGatt, so the newest is the live one and the
        // count shows reconnections.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The controller connects, is discovered and answers the read chain with battery 80. */
    void connect() {
        ShadowBluetoothGatt gatt = shadowOf(gatt());
        gatt.addDiscoverableService(service("0000fe55-0000", joy, recenter));
        gatt.addDiscoverableService(service("0000180f-0000", battery));
        gatt.addDiscoverableService(service("0000180a-0000", version, touchVersion, format));
        // Lets enabling notifications on these two succeed in the shadow.
        gatt.allowCharacteristicNotification(joy);
        gatt.allowCharacteristicNotification(battery);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The answers go straight to the callback in this order. getVersion later joins the first
        // two as "1.2_WITH_3.4", and 80 becomes the first OnBattery message.
        answer(version, "1.2".getBytes());
        answer(touchVersion, "3.4".getBytes());
        answer(format, new byte[] {1});
        answer(battery, new byte[] {80});
        // Runs whatever the callbacks posted to the controller thread.
        idleControllerThread();
    }

    void answer(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        // Called on the test thread, as the Bluetooth stack would call it, so nothing waits for a
        // real device.
        shadowOf(gatt()).getGattCallback().onCharacteristicRead(gatt(), c, BluetoothGatt.GATT_SUCCESS);
    }

    void notify(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), c);
    }

    static Thread controllerThread() {
        Thread newest = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Picks the highest id, so the newest such thread wins if older ones from earlier
            // setups are still alive. Returns null when there is none, and then nothing is idled.
            if ("OREO THREAD".equals(t.getName()) && (newest == null || t.getId() > newest.getId())) {
                newest = t;
            }
        }
        return newest;
    }

    static void idleControllerThread() {
        Thread thread = controllerThread();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread() == thread) {
                // Runs every task on that thread's looper that is due by the shadow clock.
                shadowOf(looper).idle();
            }
        }
    }

    static List<String> unityMessages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).toList();
    }

    static byte[] joyPayload() {
        byte[] payload = new byte[20];
        for (int i = 0; i < payload.length; i++) {
            // Bytes 1 to 20, so any offset slip shows in the packet.
            payload[i] = (byte) (i + 1);
        }
        return payload;
    }

    /** The hex of the 50-byte packet that a 3DF notification of joyPayload() gives. */
    static String packetHex(int batteryLevel) {
        byte[] packet = new byte[50];
        // Payload at bytes 1 to 20, battery level at byte 46, and every other byte zero.
        System.arraycopy(joyPayload(), 0, packet, 1, 20);
        packet[46] = (byte) batteryLevel;
        return Utils.bytesToHex(packet);
    }

    @Test
    public void controllerIsUnitysInput() {
        Controller controller = setUpUnity();
        assertEquals(0, controller.getControllerType());
        assertEquals(814, controller.getFunction());
        connect();
        // The version as the two version reads combine it.
        assertEquals("1.2_WITH_3.4", controller.getVersion());

        notify(joy, joyPayload());
        // The packet carries 80, the level from the read chain.
        assertEquals("Joy.On3DF(" + packetHex(80) + ")", unityMessages().get(unityMessages().size() - 1));
    }

    @Test
    public void batteryLevelReachesTheHostAndThePacket() {
        setUpUnity();
        connect();
        notify(battery, new byte[] {55});
        notify(joy, joyPayload());

        // The whole Unity log in order: the read's 80, the notified 55, then a packet that carries
        // 55. The version and format reads send nothing to Unity.
        assertEquals(Arrays.asList("Joy.OnBattery(80)", "Joy.OnBattery(55)", "Joy.On3DF(" + packetHex(55) + ")"),
                unityMessages());
    }

    @Test
    public void resetRecentersOnTheNextNotification() {
        Controller controller = setUpUnity();
        connect();
        controller.reset();
        notify(joy, joyPayload());
        // The recenter write is made on the controller thread, so that thread is idled before the
        // bytes are checked.
        idleControllerThread();

        // The first notification after reset writes {1} to recenter.
        assertArrayEquals(new byte[] {1}, shadowOf(gatt()).getLatestWrittenBytes());
        assertArrayEquals(new byte[] {1}, recenter.getValue());
    }

    @Test
    public void thePhoneIsUsedWithoutABluetoothController() {
        // Three separate setups, each with a fresh Controller: adapter off, permission denied,
        // then no bonded device. Each must fall back to the phone (type 1).
        shadowOf(adapter).setEnabled(false);
        assertEquals(1, setUpUnity().getControllerType());

        shadowOf(adapter).setEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        assertEquals(1, setUpUnity().getControllerType());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        assertEquals(1, setUpUnity().getControllerType());
    }

    @Test
    public void aDroppedLinkIsSearchedForAgainOneSecondLater() throws InterruptedException {
        // The link drops while open() still waits for the controller to answer.
        Thread drop = new Thread(() -> {
            // Spins until the first connection attempt exists, so the drop lands while setup still
            // waits.
            while (shadowOf(device).getBluetoothGatts().isEmpty()) {
                Thread.yield();
            }
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        });
        drop.start();
        setUpUnity();
        // join makes sure the drop has happened before the clock moves.
        drop.join();

        // After 999 ms of shadow time there is still one attempt; one more millisecond brings the
        // second, so the retry waits exactly 1000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        idleControllerThread();
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        idleControllerThread();
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void theConnectionStateIsTheGattProfiles() {
        BleDevice ble = new BleDevice(app);
        // Calls FindOreo without connecting. The state must follow what BluetoothManager reports
        // as connected for the GATT profile.
        ble.FindOreo();
        shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        assertEquals(BluetoothProfile.STATE_CONNECTED, ble.getConnectionState());
    }

    @Test
    public void closeTurnsNotificationsOffAndDisconnects() {
        Controller controller = setUpUnity();
        connect();
        Thread thread = controllerThread();
        // Shadow.extract gives the counting shadow because @Config registers it.
        ShadowCountingGatt gatt = Shadow.extract(gatt());
        assertEquals(0, gatt.disconnects);

        controller.close();
        // close writes the disable value to both descriptors, disconnects once and lets the
        // controller thread end.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, joy.getDescriptor(CLIENT_CONFIG).getValue());
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, battery.getDescriptor(CLIENT_CONFIG).getValue());
        assertEquals(1, gatt.disconnects);
        assertFalse(thread.isAlive());
    }
}
