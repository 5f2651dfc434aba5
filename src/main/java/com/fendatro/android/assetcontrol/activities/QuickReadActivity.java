/*
 * Lists each distinct tag EPC read in quick-read mode with the set of TIDs seen for it, and lets
 * the user locate one tag or export the list. Tag-access callbacks fill a shared map under the
 * activity's lock. A 300 ms main-thread loop copies that map into the list sorted by serial number
 * and plays a sound when a known EPC gained another TID. Reads are started by either the hardware
 * trigger or the screen button, and whichever started them keeps control until stopRfid resets the
 * method. A long press switches the reader to single-target locate settings and stops listing
 * until the dialog is cancelled, which reapplies the onResume settings.
 */
package com.fendatro.android.assetcontrol.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.adapters.ItemDuplicateAdapter;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.dialogs.LocateItemDialog;
import com.fendatro.android.assetcontrol.enumerators.RFID_METHOD;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION_RESULT;
import com.fendatro.android.assetcontrol.helpers.DevicePermissionsHelper;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;
import com.fendatro.android.assetcontrol.helpers.FileHelper;
import com.fendatro.android.assetcontrol.helpers.ToneHelper;
import com.fendatro.android.assetcontrol.interfaces.AccessTagListener;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.listitems.ItemDuplicate;
import com.fendatro.android.assetcontrol.managers.LocateManager;
import com.fendatro.android.assetcontrol.services.RfidService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class QuickReadActivity extends BaseReceiverActivity implements EpcListener, TriggerListener, AccessTagListener {
    private UnitOfWork unitOfWork;
    /**
     * Records which input started the current read, TRIGGER or BUTTON; the other input's handlers
     * return early until stopRfid sets it back to UNDEFINED.
     */
    private RFID_METHOD currentRfidMethod = RFID_METHOD.UNDEFINED;

    private ListView listView;
    private Button button;
    /**
     * Keyed by EPC and written from the reader callback. The writes, the list refresh and the
     * export all lock on this activity.
     */
    HashMap<String, ItemDuplicate> map = new HashMap<>();
    /**
     * Running count of distinct EPCs; each new EPC takes the incremented value as its ordinal, so
     * the first tag read gets 1. It is never decreased.
     */
    int itemCount = 0;
    /**
     * Set when a known EPC reports a TID not yet in its set; the next polling tick plays one sound
     * and clears it, so several such reads within 300 ms give a single beep.
     */
    private boolean shouldBeep = false;

    /**
     * While true, tag-access results are dropped so locate reads do not enter the list.
     */
    private boolean isLocating;
    private LocateItemDialog locateDialog;
    private LocateManager locateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_read);
        unitOfWork = new UnitOfWork(this);
        listView = findViewById(R.id.list_item_duplicates);
        listView.setAdapter(new ItemDuplicateAdapter());
        button = findViewById(R.id.button_audit);
        // Starts the self-rescheduling refresh loop; its ticks use listView and its adapter, which
        // are set just above.
        checkStatus();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ItemDuplicate item = (ItemDuplicate) listView.getAdapter().getItem(position);
            Snackbar.make(findViewById(R.id.main_layout), item.getEpc(), Snackbar.LENGTH_LONG).show();
        });
        // Asked for here so the export from the menu can write its file.
        DevicePermissionsHelper.checkStoragePermissionGranted(this);

        setLocateDialog();
    }

    private void setLocateDialog() {
        locateManager = new LocateManager(this);
        locateDialog = new LocateItemDialog(this, this::cancelProcess);
        locateDialog.setManager(locateManager);
        // Long press locates the pressed tag; returning true consumes the event so the short-click
        // snackbar is not also shown.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ItemDuplicate selectedItem = (ItemDuplicate) listView.getAdapter().getItem(position);
            locateProduct(selectedItem.getEpc());
            return true;
        });
    }

    private void locateProduct(String epc) {
        if (!Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        // Header filter and TID reading are switched off so the reader reports plain EPCs for the
        // one target; onResume turns both back on.
        Application.DEVICE_HANDLER.removeFilters();
        Application.READ_TID = false;

        locateManager.setTargets(new HashSet<>(Collections.singletonList(epc)));

        Application.USE_FILTER = true;
        Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S0);
        Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForLocalization());
        Application.DEVICE_HANDLER.useRfid();
        // Set before the dialog shows so tag-access results stop reaching the map at once.
        isLocating = true;
        locateDialog.show();
    }

    private void cancelProcess() {
        // onResume puts back TID reading, session S1, quick-read power and the header filter.
        // onTriggerReleased then stops a trigger-started read. Reads are listed again.
        isLocating = false;
        onResume();
        onTriggerReleased();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        // Quick-read setup: TID reading on so each EPC's TIDs can be collected, session S1, the
        // configured quick-read power and the header filter. Runs on each resume and also from
        // cancelProcess to leave locate mode.
        Application.READ_TID = true;
        Application.USE_FILTER = true;
        Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S1);
        Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForQuickRead());
        Application.DEVICE_HANDLER.applyHeaderFilter();
        Application.DEVICE_HANDLER.useRfid();
    }

    @Override
    public void onPause() {
        super.onPause();
        // TID reading is turned off when the screen is left; onResume turns it on again.
        Application.READ_TID = false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_sync, menu);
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
        // Plain EPC reads matter only to the locate dialog; the list is filled from
        // onAccessTagListened instead.
        if (locateDialog != null && locateDialog.isShowing())
            locateDialog.handleEpc(epc, rssi);
    }

    @Override
    public void onTriggerPressed() {
        if (currentRfidMethod == RFID_METHOD.BUTTON || isActivityDestroyed)
            return;

        // Only an idle reader is started here, with the label switched to the reading text; the
        // service start below runs on every press that passes the first guard.
        if (!Application.IS_RFID_STARTED) {
            currentRfidMethod = RFID_METHOD.TRIGGER;
            startRfid();
            runOnUiThread(() -> button.setText(getString(R.string.audit_reading)));
        }

        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            locateDialog.setLocating(true);
            RfidService.startAction(this);
            // isLocating is true only while the locate dialog is open; closing it clears the flag.
            isLocating = locateDialog.isShowing();
        }
    }

    @Override
    public void onTriggerReleased() {
        if (currentRfidMethod == RFID_METHOD.BUTTON || isActivityDestroyed)
            return;

        if (Application.IS_RFID_STARTED)
            stopRfid();
    }

    public void onClick(View view) {
        if (currentRfidMethod == RFID_METHOD.TRIGGER)
            return;

        if (!Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        // The button toggles: the first press starts the read and claims it for BUTTON, the next
        // press stops it.
        if (!Application.IS_RFID_STARTED) {
            currentRfidMethod = RFID_METHOD.BUTTON;
            startRfid();
            runOnUiThread(() -> button.setText(getString(R.string.reception_stop)));
        } else {
            stopRfid();
        }
    }

    void startRfid() {
        RfidService.startAction(this);
    }

    void stopRfid() {
        RfidService.stopAction(this);
        // Clearing the method lets either the trigger or the button start the next read.
        locateDialog.setLocating(false);
        currentRfidMethod = RFID_METHOD.UNDEFINED;
        runOnUiThread(() -> button.setText(getString(R.string.reception_start)));
    }

    @Override
    public void onAccessTagListened(String epc, String tid, TAG_ACCESS_OPERATION operation, TAG_ACCESS_OPERATION_RESULT result) {
        if (!Application.EPC_INFO.isValidEpc(epc)) {
            return;
        }

        // Reads made while locating are left out of the list.
        if (isLocating)
            return;
        synchronized (this) {
            // Example: EPC A with TID t1 creates entry 1 with no sound; A again with t2 adds t2
            // and sets shouldBeep; A with t1 again changes nothing.
            if (map.containsKey(epc)) {
                if (!map.get(epc).getTids().contains(tid)) {
                    map.get(epc).getTids().add(tid);
                    shouldBeep = true;
                }
            } else {
                itemCount++;
                map.put(epc, new ItemDuplicate(itemCount, epc, EpcHelper.getSerialNumberByEpc(epc)));
                map.get(epc).getTids().add(tid);
            }
        }
    }

    private void checkStatus() {
        if (isActivityDestroyed)
            return;
        // The Handler uses the calling thread's looper, the main thread when started from
        // onCreate, so setList and sendBeep touch views there; once isActivityDestroyed is set,
        // the next call returns and the chain ends.
        new Handler().postDelayed(() -> {
            setList();
            sendBeep();
            checkStatus();
        }, 300);
    }

    private void setList() {
        synchronized (this) {
            // The adapter gets a sorted copy, so later map writes do not change the shown list
            // until the next tick; the total counts distinct EPCs.
            List<ItemDuplicate> itemDuplicates = getItemsSortedBySerialNumber();
            ((ItemDuplicateAdapter) listView.getAdapter()).setList(itemDuplicates);
            ((TextView) findViewById(R.id.text_count)).setText("Total: " + itemDuplicates.size());
        }
    }

    private synchronized List<ItemDuplicate> getItemsSortedBySerialNumber() {
        // Copies the values under the lock and sorts them ascending by serial number. setList
        // calls this while already holding the same lock, which Java's reentrant monitors allow.
        return new ArrayList<>(map.values()).stream().sorted(Comparator.comparing(ItemDuplicate::getSerialNumber)).collect(Collectors.toList());
    }

    private void sendBeep() {
        if (!shouldBeep)
            return;

        ToneHelper.playTagFoundSound();
        shouldBeep = false;
    }

    private void saveLog() {
        // The first line declares ';' as the separator for spreadsheet programs; each later line
        // holds one serial number per distinct EPC, in the same order as the list.
        StringBuilder sb = new StringBuilder("sep=;");
        for (ItemDuplicate item : getItemsSortedBySerialNumber()) {
            sb.append(System.lineSeparator()).append(item.getSerialNumber());
        }
        FileHelper.saveReadLogAndSendByEmail(this, sb.toString(), getString(R.string.quick_read_subject));
    }
}
