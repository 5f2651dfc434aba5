/*
 * Runs the audit of one location within one inventory, both given as long extras. InventoryManager
 * holds the detail lists and state counters. Every EPC or barcode read is handed to it, and
 * reloadLists then rebuilds the tab captions and the list for the checked state tab on the UI
 * thread. An RFID read is started by the trigger or by the audit button, and the method is
 * recorded in currentRfidMethod so the other input cannot end it. onResume configures the reader
 * for audit and reloads the lists; onPause silences the manager and forgets the read method.
 */
package com.fendatro.android.assetcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.enumerators.RFID_METHOD;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.listitems.InventoryDetailItem;
import com.fendatro.android.assetcontrol.managers.InventoryManager;
import com.fendatro.android.assetcontrol.services.RfidService;

import java.util.HashMap;
import java.util.List;

/**
 * Audit of one location of an inventory. Reads (RFID or barcode) classify the location's assets
 * through InventoryManager; the screen lists them by state: pending, well located, wrong located
 * and new. A tap opens the asset detail to change its condition and remark; a long press ignores
 * the detail.
 */
public class InventoryActivity extends BaseReceiverActivity implements EpcListener, BarcodeListener, TriggerListener {

    /**
     * Created in onCreate with the inventory and location ids and kept for the activity's life;
     * reloadLists and showList read their lists from it.
     */
    private InventoryManager inventoryManager;
    private ArrayAdapter<InventoryDetailItem> adapter;
    private RadioGroup stateTabs;
    private Button button;
    /**
     * Whether read sounds are wanted. It is toggled from the menu and applied again on each
     * resume, because onPause disables sound unconditionally.
     */
    private boolean soundOn = true;

    /**
     * BUTTON or TRIGGER while a read started here is running. Whether the reader is actually
     * running is tracked separately in Application.IS_RFID_STARTED.
     */
    private RFID_METHOD currentRfidMethod = RFID_METHOD.UNDEFINED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);

        // A missing extra yields 0 as the id.
        long inventoryId = getIntent().getLongExtra("inventoryId", 0L);
        long locationId = getIntent().getLongExtra("locationId", 0L);
        inventoryManager = new InventoryManager(this, inventoryId, locationId);

        // The location's assets become pending details the first time it is audited, and the
        // inventory is in process from then on.
        inventoryManager.createInventoryDetail();
        // Called on every creation of this screen, including recreation, not only on the first
        // audit of the location.
        inventoryManager.changeInventoryState(2);

        Location location = inventoryManager.getLocation(locationId);
        if (location != null)
            ((TextView) findViewById(R.id.inventory_location)).setText(location.getFullname());

        button = findViewById(R.id.button_audit);
        stateTabs = findViewById(R.id.inventory_state_tabs);
        stateTabs.setOnCheckedChangeListener((group, checkedId) -> showList());

        // Each row binds the description, asset type and first EPC of its item; a recycled
        // convertView is reused instead of inflating a new row.
        adapter = new ArrayAdapter<InventoryDetailItem>(this, R.layout.item_inventory_detail) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.item_inventory_detail, parent, false);
                InventoryDetailItem item = getItem(position);
                ((TextView) view.findViewById(R.id.inventory_detail_description)).setText(item.getDescription());
                ((TextView) view.findViewById(R.id.inventory_detail_type)).setText(item.getAssetType());
                ((TextView) view.findViewById(R.id.inventory_detail_epc)).setText(item.getEpc1());
                return view;
            }
        };

        ListView listView = findViewById(R.id.list_inventory_detail);
        listView.setAdapter(adapter);
        // A tap opens the detail. The long-press handler returns true, so the same press is not
        // also delivered as a click.
        listView.setOnItemClickListener((parent, view, position, id) -> goToAssetDetail(adapter.getItem(position)));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmIgnore(adapter.getItem(position));
            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Audit power, session S1 and the header filter are set only on a valid device. The sound
        // and list reload below run regardless.
        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForAudit());
            Application.USE_FILTER = true;
            Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S1);
            Application.DEVICE_HANDLER.applyHeaderFilter();
            Application.DEVICE_HANDLER.useRfid();
        }

        if (soundOn) startSound();

        // Condition or remark changes made on the detail screen show up on return.
        reloadLists();
    }

    @Override
    public void onPause() {
        super.onPause();
        inventoryManager.disableSound();
        // With the method reset after a pause, a read still running is no longer treated as
        // button-owned, so a trigger release can stop it.
        currentRfidMethod = RFID_METHOD.UNDEFINED;
    }

    /**
     * Enables the manager's sound, then the tones for new, wrong-located and well-located reads.
     */
    private void startSound() {
        inventoryManager.enableSound();
        inventoryManager.activateSoundForNew();
        inventoryManager.activateSoundForWrongLocated();
        inventoryManager.activateSoundForWellLocated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory, menu);
        menu.findItem(R.id.item_sound).setChecked(soundOn);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.item_sound) {
            // The flag and the check mark flip together. Turning sound off only calls
            // disableSound; turning it on runs startSound, which enables sound and the three tones
            // again.
            soundOn = !soundOn;
            item.setChecked(soundOn);
            if (soundOn) startSound();
            else inventoryManager.disableSound();
            return true;
        } else if (id == R.id.item_clear) {
            // Tags already handled are processed again when read.
            inventoryManager.clearRfidList();
            return true;
        } else if (id == R.id.item_lost) {
            confirmLost();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmLost() {
        // After confirmation the manager marks the pending details as lost, and the lists are
        // rebuilt so the counters change at once.
        new AlertDialog.Builder(this)
                .setTitle(R.string.inventory_set_pending_as_lost_confirm)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    inventoryManager.setPendingAsLost();
                    reloadLists();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void confirmIgnore(InventoryDetailItem item) {
        // The dialog shows the asset's description. The detail id, not the asset id, identifies
        // what is ignored.
        new AlertDialog.Builder(this)
                .setTitle(R.string.inventory_ignore_confirm)
                .setMessage(item.getDescription())
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    inventoryManager.setIgnored(item.getDetailId());
                    reloadLists();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void goToAssetDetail(InventoryDetailItem item) {
        Intent intent = new Intent(this, AssetDetailActivity.class);
        // Both ids are passed: the asset to show, and the inventory detail whose condition and
        // remark the detail screen edits.
        intent.putExtra("id", item.getAssetId());
        intent.putExtra("inventoryDetailId", item.getDetailId());
        startActivity(intent);
    }

    private void reloadLists() {
        // The manager reloads first, so the counters and lists read below reflect the latest
        // reads.
        inventoryManager.loadInventoryItems();

        // Counter keys map to tabs: 1 pending, 2 well located, 3 wrong located, 4 new. For
        // example, {1=5, 2=3, 3=0, 4=1} captions the tabs with 5, 3, 0 and 1.
        HashMap<Integer, Integer> counters = inventoryManager.getInventoryCounters();
        setTabText(R.id.inventory_tab_pending, R.string.inventory_pending, counters.get(1));
        setTabText(R.id.inventory_tab_well_located, R.string.inventory_well_located, counters.get(2));
        setTabText(R.id.inventory_tab_wrong_located, R.string.inventory_wrong_located, counters.get(3));
        setTabText(R.id.inventory_tab_new, R.string.inventory_new, counters.get(4));

        showList();
    }

    /**
     * The caption is the string resource formatted with the count.
     */
    private void setTabText(int tabId, int textId, int count) {
        ((RadioButton) findViewById(tabId)).setText(getString(textId, count));
    }

    private void showList() {
        List<InventoryDetailItem> items;
        // Any checked id other than the three named tabs, including none checked, shows the
        // pending list.
        int checkedId = stateTabs.getCheckedRadioButtonId();
        if (checkedId == R.id.inventory_tab_well_located)
            items = inventoryManager.getInventoryWellLocated();
        else if (checkedId == R.id.inventory_tab_wrong_located)
            items = inventoryManager.getInventoryWrongLocated();
        else if (checkedId == R.id.inventory_tab_new)
            items = inventoryManager.getInventoryNew();
        else
            items = inventoryManager.getInventoryPending();

        // clear and addAll each notify the ArrayAdapter, so the list redraws with the new
        // contents.
        adapter.clear();
        adapter.addAll(items);
    }

    @Override
    public void onTriggerPressed() {
        // As on the other reading screens, the trigger never takes over a read the button started.
        if (currentRfidMethod == RFID_METHOD.BUTTON || isActivityDestroyed || Application.IS_RFID_STARTED)
            return;

        // A press starts a read only when IS_RFID_STARTED shows none running, and it marks the
        // read as trigger-owned.
        currentRfidMethod = RFID_METHOD.TRIGGER;
        startRfid();
    }

    @Override
    public void onTriggerReleased() {
        // A release stops any running read that is not button-owned, including one that was still
        // running across a pause.
        if (currentRfidMethod == RFID_METHOD.BUTTON || isActivityDestroyed || !Application.IS_RFID_STARTED)
            return;

        stopRfid();
    }

    /**
     * Audit button handler. It starts a BUTTON read when none runs and stops the running one
     * otherwise. It does nothing while the trigger owns the read or the device is invalid.
     */
    public void onClick(View v) {
        if (currentRfidMethod == RFID_METHOD.TRIGGER || !Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        if (!Application.IS_RFID_STARTED) {
            currentRfidMethod = RFID_METHOD.BUTTON;
            startRfid();
        } else {
            stopRfid();
        }
    }

    private void startRfid() {
        RfidService.startAction(this);
        // The caption is set through runOnUiThread because startRfid is also reached from trigger
        // callbacks.
        runOnUiThread(() -> button.setText(getString(R.string.inventory_reading)));
    }

    private void stopRfid() {
        RfidService.stopAction(this);
        // The method is cleared on every stop, whichever input caused it.
        currentRfidMethod = RFID_METHOD.UNDEFINED;
        runOnUiThread(() -> button.setText(getString(R.string.inventory_read_start)));
    }

    @Override
    public void onEpcListened(String epc, String rssi) {
        if (isActivityDestroyed) return;

        // The manager classifies each EPC. The full counters and list are then rebuilt once per
        // callback.
        inventoryManager.processRfid(epc);
        runOnUiThread(this::reloadLists);
    }

    @Override
    public void onBarcodeListened(String barcode, int type) {
        if (isActivityDestroyed) return;

        // Barcodes are processed whenever the activity is alive, whether or not an RFID read is
        // running.
        inventoryManager.processBarcode(barcode);
        runOnUiThread(this::reloadLists);
    }
}
