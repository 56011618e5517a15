/*
 * Tests BTManager's BLE link, with Robolectric's Bluetooth shadows acting as the GPS device. Each
 * test binds BluetoothLeService through TestSupport and starts the singleton manager with a
 * handler that collects log lines. Most tests then call playDevice, which answers the LE scan,
 * serves one notify/write characteristic on the resulting GATT, and reports the connection. Writes
 * are captured by swapping the shadow's GATT callback, and notifications are injected straight
 * into the manager's own callback. ComFrame builds the expected frames, and tearDown releases the
 * singleton so that each test starts fresh.
 */
package com.priterel.iotgps.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.priterel.iotgps.MainActivity;
import com.priterel.iotgps.R;
import com.priterel.iotgps.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The BLE link, with Robolectric's Bluetooth shadows playing the IOT GPS device. */
@RunWith(RobolectricTestRunner.class)
public class BTManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<EnumBTState> states = new CopyOnWriteArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private final List<byte[]> written = new ArrayList<>();
    /**
     * Records only state changes; any received data is ignored.
     */
    private final BTListener recorder = new BTListener() {
        public void onReceive(byte[] buf) { }
        public void onChanged(byte[] buf) { }
        public void setBleMtu(int mtu) { }
        public void onBTState(EnumBTState state) { states.add(state); }
    };
    private BluetoothAdapter adapter;
    private BTManager bt;
    private BluetoothGatt gatt;
    /**
     * BTManager's own GATT callback, kept so notifications can still reach it after recordWrites
     * replaces the shadow's callback.
     */
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic characteristic;

    @Before
    public void setUp() {
        // Registers the service binder before BTManager binds, so its bindService gets a
        // connection.
        TestSupport.bindBleService(app);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    }

    @After
    public void tearDown() {
        // Clears the singleton so the next test's getInstance builds a new manager instead of
        // reusing this one.
        BTManager.releaseInstance();
    }

    /**
     * Creates the manager with a handler that collects the "log" string of each message. The
     * looper is idled before connect so the bound service's connection, delivered through the main
     * looper, reaches the manager first.
     */
    private void startManager(boolean reconnect) {
        bt = BTManager.getInstance(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                logs.add(msg.getData().getString("log"));
            }
        });
        bt.setBtListener(recorder);
        shadowOf(Looper.getMainLooper()).idle();
        bt.connect(BTManager.BTNAME, BTManager.UUID_NOTIFY, reconnect);
    }

    /** Answers the scan as the device, then connects, serving its one characteristic. */
    private BluetoothDevice playDevice() {
        // A device with a different name answers the scan first, and no GATT may be opened for it,
        // so the manager must pick its device by name.
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("OTHER GPS");
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("IOT GPS");
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(other, -60, new byte[0]);
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        scan.onLeScan(device, -50, new byte[0]);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service UUID is random, so the manager has to find the characteristic by UUID_NOTIFY
        // alone.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(BTManager.UUID_NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // 0x2902 is the standard Client Characteristic Configuration descriptor; the manager turns
        // notifications on by writing ENABLE_NOTIFICATION_VALUE to it.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Taken before notifyConnection, which drives connection, discovery and notification setup
        // through this callback.
        appCallback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).notifyConnection(ADDRESS);
        return device;
    }

    private void recordWrites() {
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue());
            }
        });
    }

    /**
     * Feeds a notification straight into the manager's callback, bypassing the shadow.
     */
    private void notify(byte... value) {
        characteristic.setValue(value);
        appCallback.onCharacteristicChanged(gatt, characteristic, value);
    }

    /**
     * Expected bytes for a frame with this cap and payload, as ComFrame builds them.
     */
    private static byte[] frame(int cap, byte... data) {
        ComFrame frame = new ComFrame();
        frame.makeFrame((byte) cap, data);
        return frame.getBuf();
    }

    @Test
    public void mainScreenConnectsToTheDeviceAndShowsTheState() {
        // Building MainActivity starts the manager and its scan, shown in tv_bt_state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = main.findViewById(R.id.tv_bt_state);
        assertEquals("IOT GPS: scanning", state.getText().toString());
        // The no-argument getInstance returns the manager that MainActivity created. The listener
        // records each state and forwards it so the label follows.
        BTManager.getInstance().setBtListener(new BTListener() {
            public void onReceive(byte[] buf) { }
            public void onChanged(byte[] buf) { }
            public void setBleMtu(int mtu) { }
            public void onBTState(EnumBTState s) { states.add(s); main.onBTState(s); }
        });
        playDevice();
        // scanning came before this listener was set, so only the three states after it are
        // recorded.
        assertEquals(Arrays.asList(EnumBTState.gatt_connected, EnumBTState.services_discovered, EnumBTState.service_connected), states);
        assertEquals("IOT GPS: service_connected", state.getText().toString());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void noDeviceInTenSecondsIsDisconnected() {
        startManager(false);
        // With no device answering, 10 s of looper time end the scan as disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(Arrays.asList(EnumBTState.scanning, EnumBTState.disconnected), states);
        // A second attempt with no listener set must also reach disconnected rather than fail on
        // the missing listener.
        bt.setBtListener(null);
        bt.connect();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(EnumBTState.disconnected, bt.getEnumBTState());
    }

    @Test
    public void droppedLinkConnectsAgain() {
        startManager(true);
        BluetoothDevice device = playDevice();
        // the stack marks the link down before it calls back, as Android does
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { });
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        // Status 0 is success. The manager hears of the drop only after the shadow has marked the
        // link down.
        appCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(EnumBTState.disconnected, states.get(states.size() - 1));
        // reconnect was true, so the drop must open a second GATT on the same device.
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void framesGoOutInOrderInMtuChunks() {
        startManager(false);
        playDevice();
        recordWrites();
        // A 45-byte payload later comes out as 50 bytes, so a frame adds 5 bytes. 195 bytes
        // therefore make exactly 200 and go out in one write, while 250 make 255, sent as 200 then
        // 55.
        byte[] whole = frame(0x10, new byte[195]);
        assertTrue(bt.send((byte) 0x10, new byte[195]));
        byte[] big = new byte[250];
        Arrays.fill(big, (byte) 7);
        bt.send((byte) 0x11, big);
        bt.sendAck((byte) 0x12, true);
        // The writes are one for the first frame, two for the 255-byte one and one for the ack:
        // four, in the order sent.
        assertEquals(4, written.size());
        assertArrayEquals(whole, written.get(0));
        assertEquals(200, written.get(1).length);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(written.get(1), 0, 200);
        joined.write(written.get(2), 0, written.get(2).length);
        assertArrayEquals(frame(0x11, big), joined.toByteArray());
        // The ack for cap 0x12 with true is expected as 0x02, 0x12, 0x01, 0x21, the XOR of those
        // three, and 0x03.
        assertArrayEquals(new byte[]{0x02, 0x12, 0x01, 0x21, 0x12 ^ 0x01 ^ 0x21, 0x03}, written.get(3));

        // A non-zero write result makes send return false.
        shadowOf(gatt).setWriteCharacteristicResult(257);
        assertFalse(bt.send((byte) 0x13, new byte[1]));
        shadowOf(gatt).setWriteCharacteristicResult(0);
        // After an MTU of 23 the chunks shrink to 20 bytes, so the 50-byte frame goes out as 20,
        // 20 and 10.
        appCallback.onMtuChanged(gatt, 23, 0);
        written.clear();
        bt.send((byte) 0x14, new byte[45]);
        assertEquals(Arrays.asList(20, 20, 10), Arrays.asList(written.get(0).length, written.get(1).length, written.get(2).length));
    }

    @Test
    public void notificationsReachTheListenerAsWholeFrames() {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        startManager(false);
        // The parser listener gets a shared buffer and a length, so only the first size bytes are
        // copied.
        bt.setReceiveParserListener((buf, size) -> frames.add(Arrays.copyOf(buf, size)));
        playDevice();
        byte[] a = frame(0x20, (byte) 0x11, (byte) 0x12, (byte) 0x13);
        byte[] bad = a.clone();
        // One flipped bit makes this copy of a invalid; it must be dropped, not delivered.
        bad[6] ^= 0x40;
        byte[] b = frame(0x21, (byte) 0x14);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // A stray leading byte that the parser has to skip.
        stream.write(0x55);
        stream.write(a, 0, a.length);
        stream.write(bad, 0, bad.length);
        stream.write(b, 0, b.length);
        byte[] all = stream.toByteArray();
        // The three notifications cut across frame boundaries, so the parser must join bytes from
        // separate notifications.
        notify(Arrays.copyOfRange(all, 0, 4));
        notify(Arrays.copyOfRange(all, 4, all.length - 3));
        notify(Arrays.copyOfRange(all, all.length - 3, all.length));
        // Frames are delivered asynchronously, hence the wait; a then b are expected as the first
        // two.
        TestSupport.waitFor(() -> frames.size() >= 2);
        assertArrayEquals(a, frames.get(0));
        assertArrayEquals(b, frames.get(1));
    }

    @Test
    public void firmwareUpdateSendsBlocksOnAckAndResendsOnNak() {
        List<Object> events = new ArrayList<>();
        startManager(false);
        playDevice();
        recordWrites();
        bt.setFwUpdateListener(new FWUpdateListener() {
            public void onFWUpdateState(EnumFWUPDATEState state) { events.add(state); }
            public void onFWFileSend(int pos, int total) { events.add(pos + "/" + total); }
        });
        byte[] file = new byte[26];
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i + 1);
        // Update mode starts before the file is set. The 26-byte file holding 1 to 26 goes out in
        // 12-byte blocks, giving 3 blocks.
        bt.startFWUpdate();
        bt.setFWFile(file);
        // The device's greeting arrives split over two notifications between 0x02 and 0x03, and
        // the manager answers it with "OK".
        notify((byte) 0x02, (byte) 'S', (byte) 'a', (byte) 'm', (byte) 'p', (byte) 'l', (byte) 'e');
        notify((byte) ' ', (byte) 'O', (byte) 'B', (byte) 'D', (byte) ' ', (byte) '1', (byte) 0x03);
        assertArrayEquals("OK".getBytes(StandardCharsets.US_ASCII), written.get(0));
        // 0x06 is ASCII ACK and 0x15 is NAK. The first ACK sends block 0 and the NAK resends it.
        // The next two ACKs send blocks 1 and 2, and the last ACK ends the update.
        notify((byte) 0x06);
        notify((byte) 0x15);
        notify((byte) 0x06);
        notify((byte) 0x06);
        notify((byte) 0x06);
        assertEquals(Arrays.asList(FWUpdateListener.EnumFWUPDATEState.start, FWUpdateListener.EnumFWUPDATEState.fw_sending,
                "0/3", "0/3", "1/3", "2/3", FWUpdateListener.EnumFWUPDATEState.end), events);
        byte[] block0 = written.get(1);
        // A block is 17 bytes: three header bytes, 12 data bytes and a 2-byte CRC. Block 0 starts
        // 0x01, 0, 0, while block 1 has 1 as its third byte.
        assertEquals(17, block0.length);
        assertArrayEquals(new byte[]{0x01, 0, 0}, Arrays.copyOf(block0, 3));
        assertArrayEquals(Arrays.copyOf(file, 12), Arrays.copyOfRange(block0, 3, 15));
        assertEquals(0x31C3, bt.Cal_CRC16("123456789".getBytes(StandardCharsets.US_ASCII), 0, 9)); // CRC-16/XMODEM
        // The CRC covers the 15 bytes before it and is stored high byte first.
        long crc = bt.Cal_CRC16(block0, 0, 15);
        assertArrayEquals(new byte[]{(byte) (crc >> 8), (byte) crc}, Arrays.copyOfRange(block0, 15, 17));
        // The block sent after the NAK is identical to block 0.
        assertArrayEquals(block0, written.get(2));
        assertEquals(1, written.get(3)[2]);
        // The last block holds bytes 25 and 26 and is zero-filled to 12.
        assertArrayEquals(new byte[]{25, 26, 0, 0}, Arrays.copyOfRange(written.get(4), 3, 7));
        // After the final ACK the manager writes 0x04 twice.
        assertArrayEquals(new byte[]{0x04, 0x04}, written.get(5));

        events.clear();
        bt.startFWUpdate();
        // The greeting's content is arbitrary here; the file from the first run is used again, so
        // totals stay at /3.
        notify(new byte[]{0x02, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 0x03});
        notify((byte) 0x06);
        // One ACK sends block 0, then each NAK resends it up to 20 resends; the 21st NAK ends with
        // fail. Block 0 is thus reported 1 + 20 = 21 times.
        for (int i = 0; i < 21; i++) notify((byte) 0x15);
        assertEquals(FWUpdateListener.EnumFWUPDATEState.fail, events.get(events.size() - 1));
        assertEquals(21, events.stream().filter("0/3"::equals).count());
    }

    @Test
    public void logLinesReachTheFileAndTheHandler() throws Exception {
        startManager(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Each log line goes to the handler under the key "log" and is also appended, ending in a
        // newline, to cubeBox/log/bt.log in external storage.
        assertTrue(logs.contains("start bt scan"));
        File file = new File(Environment.getExternalStorageDirectory(), "cubeBox/log/bt.log");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("start bt scan\n"));
    }
}
