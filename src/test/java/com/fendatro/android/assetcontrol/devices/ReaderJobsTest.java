/*
 * Robolectric tests that drive a DeviceHandler through discovery, connection, tag reading and
 * writing, barcode and battery callbacks, reconnection to the last device and the battery-low
 * dialog. setUp leaves a connected RFD8500 with a Recorder as listener. Each test then feeds tags,
 * trigger presses, scans or battery states through Handheld's and TestSupport's static methods and
 * checks what the listener collected. Callbacks can arrive on other threads or be posted to the
 * main looper, so waitFor polls while idling that looper. The static Application fields are shared
 * by all tests and are reset in setUp.
 */
package com.fendatro.android.assetcontrol.devices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fendatro.android.assetcontrol.TestSupport;
import com.fendatro.android.assetcontrol.activities.PreConnectActivity;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.Constants;
import com.fendatro.android.assetcontrol.dialogs.BatteryLowDialog;
import com.fendatro.android.assetcontrol.dialogs.PasswordDialog;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION_RESULT;
import com.fendatro.android.assetcontrol.interfaces.*;
import com.fendatro.android.assetcontrol.services.RfidService;
import com.zebra.rfid.api3.Handheld;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    /**
     * Implements every listener interface the handler calls back, so one setListener call covers
     * them all; each callback becomes a tagged string in events, or an EPC-to-RSSI entry in epcs,
     * so tests can assert by string match. Concurrent collections are used because reader threads
     * write while the test thread reads.
     */
    static class Recorder implements EpcListener, TriggerListener, AccessTagListener, MessagingListener, BarcodeListener, Device.BatteryStatusListener {
        final Map<String,String> epcs = new ConcurrentHashMap<>();
        final List<String> events = new CopyOnWriteArrayList<>();
        public void onEpcListened(String epc, String rssi) { epcs.put(epc, rssi); }
        public void onTriggerPressed() { events.add("pressed"); }
        public void onTriggerReleased() { events.add("released"); }
        public void onAccessTagListened(String epc, String data, TAG_ACCESS_OPERATION op, TAG_ACCESS_OPERATION_RESULT r) { events.add("access:" + epc + ":" + op + ":" + r); }
        /**
         * Records whether the callback ran on the main looper; setUp waits for "config:true", so a
         * configuration update delivered on another thread would time out there.
         */
        public void onConfigurationUpdate() { events.add("config:" + (Looper.myLooper() == Looper.getMainLooper())); }
        public void onNotification(int resId) {}
        public void onMessage(int resId) {}
        public void onDialog(int resId) {}
        public void onDialogDismiss() { events.add("dismiss"); }
        public void onPasswordDialog(PasswordDialog.PasswordObtainedListener listener) {}
        public void onBarcodeListened(String barcode, int type) { events.add("barcode:" + barcode); }
        public void onBatteryStatus(int level, boolean charging, String cause) { events.add("battery:" + level + ":" + charging + ":" + cause); }
    }

    Recorder recorder;
    DeviceHandler handler;

    /**
     * Polls up to 200 times at 20 ms, about 4 seconds, and idles the main looper each round so
     * posted callbacks run. The final assert turns a timeout into a test failure instead of a
     * hang.
     */
    void waitFor(java.util.function.BooleanSupplier c) throws Exception {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(c.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        // Static state survives between tests in one JVM, so the tag table, the device list and
        // the connected device are cleared before each test.
        Handheld.clearTags();
        Application.AVAILABLE_DEVICES.clear();
        Application.CONNECTED_DEVICE = null;
        recorder = new Recorder();
        handler = new DeviceHandler(RuntimeEnvironment.getApplication());
        Application.DEVICE_HANDLER = handler;
        handler.setModel(Device.MODEL.UNKNOWN);
        handler.setContext(RuntimeEnvironment.getApplication());
        handler.setModel(Device.MODEL.RFD8500);
        // initialize is called only once the model is RFD8500; discovery finishes asynchronously,
        // hence the wait for a first device with a serial.
        handler.initialize();
        waitFor(() -> !Application.AVAILABLE_DEVICES.isEmpty() && Application.AVAILABLE_DEVICES.get(0).getSerial() != null);
        handler.setListener(recorder);
        List<ConnectableDevice> list = new ArrayList<>(handler.getAvailableDevices());
        assertEquals(1, list.size());
        assertEquals("ZebraRFD8500", list.get(0).getName());
        // connect runs on a worker thread that the test joins, so it has finished before the state
        // check while anything it posts to the main looper waits for waitFor to idle it.
        Thread t = new Thread(() -> handler.connect(list.get(0)));
        t.start(); t.join();
        assertTrue(handler.isDeviceInValidState());
        waitFor(() -> recorder.events.contains("config:true"));
        // A dismiss event shows the connection flow closed the dialog it had opened.
        assertTrue(recorder.events.contains("dismiss"));
        assertFalse(Application.ANTENNA_POWER_LEVEL.isEmpty());
        assertFalse(Application.LINKED_PROFILES.isEmpty());
        assertFalse(Application.SUPPORTED_REGIONS.isEmpty());
    }

    @Test
    public void readTags() throws Exception {
        // Two tags with RSSI -40 and -55; epcs keeps the RSSI as a string, so the first reads back
        // as "-40".
        Handheld.putTag("E28011112222333344445555", "E2000001", -40);
        Handheld.putTag("E28011112222333344446666", "E2000002", -55);
        Handheld.pressTrigger();
        assertTrue(recorder.events.contains("pressed"));
        // startAction only records a started service; the test takes that intent from the shadow
        // application and runs it through an IntentService controller to execute it.
        RfidService.startAction(RuntimeEnvironment.getApplication());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RfidService.class, start).create().handleIntent();
        assertTrue(Application.IS_RFID_STARTED);
        waitFor(() -> recorder.epcs.size() == 2);
        assertEquals("-40", recorder.epcs.get("E28011112222333344445555"));
        Handheld.releaseTrigger();
        RfidService.stopAction(RuntimeEnvironment.getApplication());
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RfidService.class, stop).create().handleIntent();
        assertFalse(Application.IS_RFID_STARTED);
        assertTrue(recorder.events.contains("released"));
    }

    @Test
    public void writeTag() throws Exception {
        Handheld.putTag("E28011112222333344445555", "E2000001", -40);
        // Writes a new EPC over the tag read as the old one; the access event carries the new EPC,
        // WRITE and OK, and the tag table then holds the new EPC.
        handler.write("E28011112222333344445555", null, "AAAABBBBCCCCDDDDEEEEFFFF", false, true);
        waitFor(() -> recorder.events.stream().anyMatch(e -> e.startsWith("access:")));
        assertTrue(recorder.events.toString(), recorder.events.contains("access:AAAABBBBCCCCDDDDEEEEFFFF:WRITE:OK"));
        assertTrue(Handheld.getEpcs().contains("AAAABBBBCCCCDDDDEEEEFFFF"));
        // No tag in the table has this EPC, so the write reports UNDEFINED instead of OK.
        handler.write("E28099999999999999999999", null, "111122223333444455556666", false, true);
        waitFor(() -> recorder.events.contains("access:111122223333444455556666:WRITE:UNDEFINED"));
    }

    @Test
    public void barcodeAndBattery() throws Exception {
        // Asserted without waitFor, so the barcode must reach the listener before scan returns.
        TestSupport.scan("ABC123");
        assertTrue(recorder.events.toString(), recorder.events.contains("barcode:ABC123"));
        Handheld.setBattery(10, false, "low");
        assertTrue(recorder.events.contains("battery:10:false:low"));
        handler.unsetListener();
        // After unsetListener the second scan must add nothing, which leaves exactly one barcode
        // event.
        TestSupport.scan("ABC123");
        assertEquals(1, recorder.events.stream().filter(e -> e.startsWith("barcode")).count());
    }

    @Test
    public void lastDevice() throws Exception {
        // A fresh handler with an UNKNOWN model still finds the device that setUp connected, so
        // the last device is kept outside the handler instance.
        DeviceHandler restarted = new DeviceHandler(RuntimeEnvironment.getApplication());
        restarted.setModel(Device.MODEL.UNKNOWN);
        assertTrue(restarted.canConnectToLastDevice());
        ConnectableDevice last = restarted.getLastConnectedDevice();
        assertEquals("ZebraRFD8500", last.getName());
        Recorder restartedRecorder = new Recorder();
        restarted.setListener(restartedRecorder);
        assertFalse(restarted.isDeviceInValidState());
        Thread t = new Thread(() -> restarted.connect(last));
        t.start(); t.join();
        // Connecting takes the model from the device, turning UNKNOWN into RFD8500.
        assertEquals(Device.MODEL.RFD8500, restarted.getModel());
        assertTrue(restarted.isDeviceInValidState());
        waitFor(() -> restartedRecorder.events.contains("config:true"));
        // routing: object implementing only EpcListener
        Handheld.putTag("E28011112222333344445555", "E2000001", -40);
        Map<String,String> got = new ConcurrentHashMap<>();
        // Replaces the Recorder with a lambda that implements only EpcListener; reads must reach
        // it, and the old Recorder must receive no EPCs.
        restarted.setListener((EpcListener) got::put);
        restarted.startRfid();
        waitFor(() -> !got.isEmpty());
        restarted.stopRfid();
        assertTrue(restartedRecorder.epcs.isEmpty());
    }

    @Test
    public void batteryLowReachesTheScreenAsItsDialog() throws Exception {
        // The activity reads the database during setup, so it starts from an empty one.
        TestSupport.freshDatabase();
        PreConnectActivity screen = Robolectric.buildActivity(PreConnectActivity.class).setup().get();
        Handheld.setBattery(12, false, Constants.MESSAGE_BATTERY_LOW);
        // The dialog is shown through the main looper, so the looper is idled before the dialog
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BatteryLowDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }
}
