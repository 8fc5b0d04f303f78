/*
 * Drives VehicleController inside a running OverDriveActivity through Robolectric's Bluetooth
 * shadows and checks what reaches the engine, read back as log lines under the tag "DriveEngine".
 * setUp starts the activity, waits for the engine to be created and takes the activity's
 * controller. sight feeds hand-built advertisements to the single scan callback, connect offers
 * the drive service on the shadow GATT and completes a connection, and wrap intercepts
 * characteristic writes. Results arrive through the main looper, so each step idles it, and
 * results that come later, such as a finished flash, are awaited by polling in waitFor.
 */
package com.altatec;

import static com.altatec.bluetooth.le.LeService.UUID_ANKI_DRIVE_SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.altatec.bluetooth.le.LePeripheral;
import com.altatec.bluetooth.le.LeService;
import com.altatec.overdrive.Host;
import com.altatec.overdrive.OverDriveActivity;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VehicleControllerTest {
    /**
     * Sent as big-endian manufacturer data in each advertisement, and printed in decimal in the
     * engine calls.
     */
    private static final long ID = 0x1122334455667788L;
    /**
     * The engine call prints the name as hex bytes: 'G' is 0x47 and 'S' is 0x53.
     */
    private static final String GS = ", 47 53)"; // the name "GS" as the engine sees it

    private ActivityController<OverDriveActivity> activity;
    private VehicleController controller;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic toPhone;

    @Before
    public void setUp() throws Exception {
        // Clears the static LeService instance so that a service left by an earlier test does not
        // carry over into this activity.
        Field service = LeService.class.getDeclaredField("sInstance");
        service.setAccessible(true);
        service.set(null, null);
        // Expansion files go in before the activity is built; without them the activity shows a
        // dialog instead of loading the engine.
        Host.deliverExpansionFiles(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(OverDriveActivity.class).setup();
        // The loading thread hands the controller to the engine; later engine calls are the vehicles'.
        waitFor("engine", () -> engine().stream().anyMatch(call -> call.startsWith("NativeDriveEngineCreate(")));
        Field field = AnkiActivity.class.getDeclaredField("mVehicleController");
        field.setAccessible(true);
        controller = (VehicleController) field.get(activity.get());
        device = remote(1);
        // After this, engine() lists only calls the test itself causes, which the whole-list
        // assertions depend on.
        ShadowLog.clear();
    }

    @Test
    public void discoveryReportsVehiclesByUniqueId() throws Exception {
        controller.startDiscoveringVehicles();
        // A second start registers no second scan callback.
        controller.startDiscoveringVehicles();
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
        sight(device, ID, "GS");
        assertEquals(List.of("NativeOnVehicleConnectionDiscovered(" + ID + ", -53" + GS), engine());
        // Neither sighting adds an engine call. One advertises a different service and the other
        // carries the name "G".
        sight(remote(2), LeService.UUID_ANKI_DRIVE_NETWORK_SERVICE, 2, "GT");
        sight(remote(3), 3, "G");
        assertEquals(1, engine().size());
        sight(device, ID, "GS");
        assertEquals("NativeOnAdvertisementUpdated(" + ID + ", -50" + GS, last());

        // Sightings are timed by the real clock, the disappearance check by the main looper's.
        Thread.sleep(LePeripheral.DEFAULT_DISAPPEAR_TIMEOUT_MILLIS + 100);
        // Idling for twice the timeout lets the looper's disappearance check run after the
        // real-time sleep has aged the sighting past the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * LePeripheral.DEFAULT_DISAPPEAR_TIMEOUT_MILLIS));
        assertEquals(1, engine().stream().filter(("NativeOnVehicleConnectionDisappeared(" + ID + ")")::equals).count());
        sight(device, ID, "GS");
        assertTrue(last().startsWith("NativeOnVehicleConnectionDiscovered(" + ID + ", "));
        // A vehicle seen again after disappearing is reported gone once more when Bluetooth turns
        // off.
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals("seen again, it disappears with Bluetooth", "NativeOnVehicleConnectionDisappeared(" + ID + ")", last());
    }

    @Test
    public void connectedVehicleExchangesMessagesUntilDisconnected() {
        connect();
        assertEquals("NativeOnConnected(" + ID + ")", last());
        // The byte count 3 sends the whole array, and the bytes reach the GATT unchanged.
        controller.sendMessage(ID, new byte[] {1, 2, 3}, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        toPhone.setValue(new byte[] {(byte) 0xab, 1});
        // Simulates a notification from the vehicle; the idle that follows lets it reach the
        // engine, where it is printed as hex bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, toPhone);
        idle();
        assertEquals("NativeOnUpdateValueForToPhoneCharacteristic(" + ID + ", ab 01)", last());
        controller.disconnect(ID);
        idle();
        assertEquals("NativeOnDisconnected(" + ID + ")", last());
    }

    @Test
    public void bluetoothStateAndPauseReachTheEngine() {
        controller.startDiscoveringVehicles();
        sight(device, ID, "GS");
        sight(remote(2), 2, "GT");
        ShadowLog.clear();
        bluetooth(BluetoothAdapter.STATE_OFF);
        // Bluetooth off is reported first, then each sighted vehicle disappears in the order it
        // was seen.
        assertEquals(List.of("NativeOnBluetoothDisabled()", "NativeOnVehicleConnectionDisappeared(" + ID + ")",
                "NativeOnVehicleConnectionDisappeared(2)"), engine());
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals("NativeOnBluetoothEnabled()", last());
        // With Unity's GL context marked up, the pause keeps the engine, and sightings while
        // paused reach it no more.
        activity.get().setUnityGLContextInitialized();
        activity.pause();
        ShadowLog.clear();
        sight(remote(3), 3, "GU");
        assertEquals(List.of(), engine());
    }

    @Test
    public void flashWritesTheImageInChunksWhileScanningPauses() throws Exception {
        connect();
        Wrap wrap = wrap(false);
        ShadowLog.clear();
        // The image is 50 bytes at offset 0, and the assertions show 20-byte chunks: 20, 40 and 50
        // bytes give progress 0.4, 0.8 and 1 after three writes, the last of 10 bytes.
        controller.flashVehicle(ID, image(), 0);
        // Scanning stops while the flash runs; the last assertion shows it registered again
        // afterwards.
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        // 4660 is 0x1234, the version read little-endian from the image's first bytes.
        String progress = "NativeOnVehicleFlashProgress(" + ID + ", 4660, ";
        waitFor("NativeOnVehicleFlashCompleted(" + ID + ", 4660, 0)");
        assertEquals(List.of(progress + "0.4)", progress + "0.8)", progress + "1)",
                "NativeOnVehicleFlashCompleted(" + ID + ", 4660, 0)"), engine());
        assertEquals(3, wrap.writes.get());
        assertEquals(10, shadowOf(gatt).getLatestWrittenBytes().length);
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void flashOfUnknownOrDroppedVehicleEndsWithDisconnectError() throws Exception {
        connect();
        Wrap wrap = wrap(true);
        ShadowLog.clear();
        // An unknown id writes nothing and reports nothing at once; completion with code 1 only
        // comes once the main looper runs.
        controller.flashVehicle(99, image(), 0);
        assertEquals(List.of(), engine());
        idle();
        assertEquals(List.of("NativeOnVehicleFlashCompleted(99, 4660, 1)"), engine());
        assertEquals(0, wrap.writes.get());

        // Swallowed writes mean the first write's completion never reaches the controller, so the
        // flash stops after one write until the disconnect ends it with code 1.
        controller.flashVehicle(ID, image(), 0);
        waitFor("first write", () -> wrap.writes.get() == 1);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        waitFor("NativeOnVehicleFlashCompleted(" + ID + ", 4660, 1)");
        assertEquals(List.of("NativeOnVehicleFlashCompleted(99, 4660, 1)", "NativeOnDisconnected(" + ID + ")",
                "NativeOnVehicleFlashCompleted(" + ID + ", 4660, 1)"), engine());
        assertEquals(1, wrap.writes.get());
    }

    private void connect() {
        controller.startDiscoveringVehicles();
        sight(device, ID, "GS");
        controller.connect(ID);
        // connect makes the GATT that the shadow device keeps; the services are added to it before
        // the connection is announced.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID_ANKI_DRIVE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(LeService.UUID_ANKI_TO_CAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        toPhone = new BluetoothGattCharacteristic(LeService.UUID_ANKI_TO_PHONE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, through which
        // notifications on the to-phone characteristic are turned on.
        toPhone.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(toPhone);
        shadowOf(gatt).addDiscoverableService(service);
        // Announcing the connection starts service discovery and setup callbacks; idling runs them
        // until the engine hears NativeOnConnected.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
    }

    /** Replaces the gatt's callback with one counting characteristic writes, and forwarding them unless told to swallow. */
    private Wrap wrap(boolean swallowWrites) {
        Wrap wrap = new Wrap(shadowOf(gatt).getGattCallback(), swallowWrites);
        shadowOf(gatt).setGattCallback(wrap);
        return wrap;
    }

    /**
     * Forwards every callback to the controller's own callback except characteristic writes, which
     * it counts and may withhold.
     */
    private static class Wrap extends BluetoothGattCallback {
        final BluetoothGattCallback to;
        final boolean swallowWrites;
        final AtomicInteger writes = new AtomicInteger();

        Wrap(BluetoothGattCallback to, boolean swallowWrites) {
            this.to = to;
            this.swallowWrites = swallowWrites;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            to.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            to.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.incrementAndGet();
            if (!swallowWrites) {
                to.onCharacteristicWrite(g, c, status);
            }
        }
    }

    /** 50 bytes whose first four give version 0x1234. */
    private static byte[] image() {
        byte[] image = new byte[50];
        // Little-endian 0x34 then 0x12 gives 0x1234 (4660); the other 48 bytes stay zero.
        image[0] = 0x34;
        image[1] = 0x12;
        return image;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static BluetoothDevice remote(int n) {
        // n gives the last byte in hex, so remote(1) is AA:BB:CC:DD:EE:01.
        return adapter().getRemoteDevice(String.format("AA:BB:CC:DD:EE:%02X", n));
    }

    private void sight(BluetoothDevice d, long uniqueId, String name) {
        sight(d, UUID_ANKI_DRIVE_SERVICE, uniqueId, name);
    }

    /** One advertisement: the service UUID, the unique id as manufacturer data and the complete local name. */
    private void sight(BluetoothDevice d, UUID service, long uniqueId, String name) {
        // Size: service field 2 + 16, manufacturer field 2 + 8, name field 2 + name, so 30 + name
        // length; for "GS" that is 32 bytes.
        ByteBuffer record = ByteBuffer.allocate(30 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
        // Length 17 covers the type byte and the 16-byte UUID. Type 0x07 is a complete list of
        // 128-bit service UUIDs, written least significant half first in little-endian order.
        record.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // Length 9 covers type 0xff, manufacturer specific data, and the 8-byte id; the switch to
        // big-endian holds for the rest of the record.
        record.put((byte) 9).put((byte) 0xff).order(ByteOrder.BIG_ENDIAN).putLong(uniqueId);
        // Type 0x09 is the complete local name; its length byte counts the type and the name
        // bytes.
        record.put((byte) (1 + name.length())).put((byte) 0x09).put(name.getBytes());
        // Every sighting reports RSSI -50.
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(d, -50, record.array());
        idle();
    }

    private void bluetooth(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DriveEngine")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Returns null when the engine has heard nothing since the log was cleared.
     */
    private static String last() {
        List<String> calls = engine();
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    private static void waitFor(String call) throws InterruptedException {
        waitFor(call, () -> engine().contains(call));
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // The check comes before idling, so a timeout fails with the engine calls seen so far;
            // the sleep gives background threads time to move.
            assertTrue("no " + what + " in " + engine(), System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(10);
        }
    }
}
