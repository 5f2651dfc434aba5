/*
 * Counts RFID tag reads by a seven-character slice of each tag's serial number, shows the running
 * tallies in a list with a total, and can export them as a log. Tags arrive through onEpcListened,
 * where each EPC is counted only once and then added to map; map is guarded by the activity's own
 * monitor. Two Handler loops started in onCreate read that shared state: one rebuilds the list
 * every 300 ms, and one plays a tone at most every 100 ms after a new tag is counted. Reading is
 * started and stopped by either the hardware trigger or the on-screen button, and
 * currentRfidMethod records which one started it so the other is ignored. onResume configures the
 * reader before switching it to RFID.
 */
package com.fendatro.android.assetcontrol.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.adapters.ControlReadItemAdapter;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.enumerators.RFID_METHOD;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.helpers.DevicePermissionsHelper;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;
import com.fendatro.android.assetcontrol.helpers.FileHelper;
import com.fendatro.android.assetcontrol.helpers.ToneHelper;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.listitems.ControlReadItem;
import com.fendatro.android.assetcontrol.services.RfidService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ControlReadActivity extends BaseReceiverActivity implements EpcListener, TriggerListener {
    private ListView listView;
    private TextView totalText;
    private Button button;

    private UnitOfWork unitOfWork;
    /**
     * Records which input started the current read. It is UNDEFINED while idle, and stopRfid puts
     * it back to UNDEFINED.
     */
    private RFID_METHOD currentRfidMethod = RFID_METHOD.UNDEFINED;
    private Spinner filterSpinner;

    /**
     * Maps each serial slice to the number of distinct EPCs counted for it. It is read and written
     * only inside synchronized (this) blocks.
     */
    HashMap<String, Integer> map = new HashMap<>();
    /**
     * Gets an empty description for each new slice, and that description is passed into each list
     * item.
     */
    HashMap<String, String> descriptions = new HashMap<>();
    /**
     * Holds every EPC already counted. It is never cleared, so re-reading a tag during the
     * activity's life does not raise any count.
     */
    HashSet<String> processedEpcs = new HashSet<>();

    /**
     * Set by the listener and cleared by sendBeep, so a burst of reads within one 100 ms tick
     * gives a single tone.
     */
    private boolean shouldBeep = false;
    private long selectedGroupId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_read);

        unitOfWork = new UnitOfWork(this);
        listView = findViewById(R.id.list_item_control);
        listView.setAdapter(new ControlReadItemAdapter());
        totalText = findViewById(R.id.text_count);

        // Both loops reschedule themselves until isActivityDestroyed is true.
        checkStatus();
        beep();

        DevicePermissionsHelper.checkStoragePermissionGranted(this);

        button = findViewById(R.id.button_audit);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the device is not in a valid state, the reader is left as it is and RFID is not
        // enabled.
        if (!Application.DEVICE_HANDLER.isDeviceInValidState())
            return;
        // Clears filters set elsewhere, sets session S1 and the control-read power, and applies
        // the header filter, all before useRfid switches the reader to RFID.
        Application.DEVICE_HANDLER.removeFilters();
        Application.USE_FILTER = true;
        Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S1);
        Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForControlRead());
        Application.DEVICE_HANDLER.applyHeaderFilter();
        Application.DEVICE_HANDLER.useRfid();
    }

    @Override
    public void onPause() {
        super.onPause();
        Application.READ_TID = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.item_export) {
            saveLog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEpcListened(String epc, String rssi) {
        // If there is epc invalid, stop
        if (!Application.EPC_INFO.isValidEpc(epc))
            return;

        // The check and the add share one lock, so two concurrent reports of the same EPC cannot
        // both be counted.
        synchronized (this) {
            if (processedEpcs.contains(epc))
                return;
            processedEpcs.add(epc);
        }

        String serial = EpcHelper.getSerialNumberByEpc(epc);
        // Keeps characters 6 to 12, seven in all, and throws if the serial is shorter than 13
        // characters. For example, "ABCDEF1234567XY" becomes "1234567".
        serial = serial.substring(6, 13);

        synchronized (this) {
            // The first EPC with a slice starts that slice at 1, and each further distinct EPC
            // adds 1. Two different tags sharing "1234567" give a count of 2.
            if (!map.containsKey(serial)) {
                map.put(serial, 1);
                descriptions.put(serial, "");
            } else {
                Integer count = map.get(serial);
                if (count != null)
                    map.put(serial, count + 1);
            }
            shouldBeep = true;
        }
    }

    @Override
    public void onTriggerPressed() {
        // if button source is also a cursor read, do not clash

        // if activity is going to be destroyed, do not continue
        // if rfid is running, do not clash, either the trigger or button initiated it
        if (currentRfidMethod == RFID_METHOD.BUTTON || isActivityDestroyed || Application.IS_RFID_STARTED)
            return;

        // Marks the trigger as the owner of the read, so onClick ignores the button until stopRfid
        // resets it.
        currentRfidMethod = RFID_METHOD.TRIGGER;

        startRfid();
        runOnUiThread(() -> button.setText(getString(R.string.audit_reading)));
    }

    @Override
    public void onTriggerReleased() {
        // if button source is also a cursor read, do not clash

        // if activity is going to be destroyed, do not continue
        // if rfid is running, cannot stop if rfid is not running
        if (currentRfidMethod == RFID_METHOD.BUTTON || isActivityDestroyed || !Application.IS_RFID_STARTED)
            return;

        // Runs only for a read the trigger started; a read the button started goes on after the
        // trigger is released.
        stopRfid();
    }

    /**
     * Toggles reading from the button. It does nothing while a trigger read is active or the
     * device is not in a valid state.
     */
    public void onClick(View view) {
        if (currentRfidMethod == RFID_METHOD.TRIGGER) {
            return;
        }

        if (!Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        if (!Application.IS_RFID_STARTED) {
            currentRfidMethod = RFID_METHOD.BUTTON;
            startRfid();

            runOnUiThread(() -> button.setText(getString(R.string.reception_stop)));
        } else {
            // Stops any running read that the trigger did not start, including one started outside
            // this activity.
            stopRfid();
        }
    }

    void startRfid() {
        RfidService.startAction(this);
    }

    /**
     * Resets the owner and the button label, so either input can start the next read.
     */
    void stopRfid() {
        RfidService.stopAction(this);

        this.currentRfidMethod = RFID_METHOD.UNDEFINED;

        runOnUiThread(() -> button.setText(getString(R.string.reception_start)));
    }

    /**
     * new Handler() binds to the calling thread's looper, here the main thread from onCreate. The
     * loop ends at the first tick after the activity is destroyed.
     */
    private void checkStatus() {

        if (isActivityDestroyed)
            return;

        new Handler().postDelayed(() -> {
            setList();
            checkStatus();
        }, 300);
    }

    private void beep() {

        if (isActivityDestroyed)
            return;

        new Handler().postDelayed(() -> {
            sendBeep();
            beep();
        }, 100);
    }

    /**
     * Items are numbered from 1 in HashMap iteration order, which is not the order the slices were
     * first read, so numbers can shift as slices are added. The total is the sum of all counts,
     * which equals the number of distinct EPCs; for example, {A:2, B:1} gives "Total: 3".
     */
    private void setList() {
        synchronized (this) {
            List<ControlReadItem> items = new ArrayList<ControlReadItem>();
            int i = 0;
            int total = 0;
            for (String k : map.keySet()) {
                i++;
                Integer v = map.get(k);
                if (v != null) {
                    total += v;
                    items.add(new ControlReadItem(i, k, descriptions.get(k), v));
                }
            }
            String finalText = "Total: " + total;
            // The list and the text are built under the lock as locals, so the UI update uses that
            // snapshot.
            runOnUiThread(() -> {
                ((ControlReadItemAdapter) listView.getAdapter()).setList(items);
                totalText.setText(finalText);
            });
        }
    }

    private void sendBeep() {

        if (!shouldBeep)
            return;

        ToneHelper.playTagFoundSound();

        shouldBeep = false;
    }

    private void saveLog() {

        StringBuilder builder = new StringBuilder();

        // Writes one "serial;count" line per key, for example "1234567;3", under the reads' lock.
        synchronized (this) {
            for (String k : map.keySet()) {
                builder.append(k).append(";").append(map.get(k)).append(System.lineSeparator());
            }
        }

        // Passes the built text and the control-read subject string to FileHelper, which saves the
        // log and sends it by email.
        FileHelper.saveReadLogAndSendByEmail(this, builder.toString(), getString(R.string.control_read_subject));
    }
}
