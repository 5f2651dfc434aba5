/*
 * Counts RFID reads for one location of an inventory. One of two manager implementations sits
 * behind InventoryManagerInterface, chosen from the stored inventory. After every read the manager
 * reloads, and the RecyclerView adapter receives the details together with the total read count,
 * which also fills the total label. Reads are started and stopped by the trigger or the audit
 * button, with currentRfidMethod keeping each input from ending the other's read. onResume sets
 * audit power and session S1 and turns the manager's sound on; onPause turns the sound off.
 */
package com.fendatro.android.assetcontrol.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.adapters.InventoryStockDetailAdapter;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.enumerators.RFID_METHOD;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.InventoryManagerInterface;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.managers.AmesudInventoryManager;
import com.fendatro.android.assetcontrol.managers.StockInventoryManager;
import com.fendatro.android.assetcontrol.services.RfidService;

import java.util.ArrayList;

/**
 * Stock count of one location. RFID reads are counted per group (the location's stock rules, or
 * the serials of the downloaded location stock) and shown against their minimum.
 */
public class InventoryStockActivity extends BaseReceiverActivity implements EpcListener, TriggerListener {

    /**
     * Declared by the interface, so either manager can back the screen; every later call goes
     * through it.
     */
    private InventoryManagerInterface inventoryManager;
    private InventoryStockDetailAdapter adapter;
    private TextView countTextView;
    private Button button;

    private RFID_METHOD currentRfidMethod = RFID_METHOD.UNDEFINED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_stock);

        // A missing extra yields 0 as the id.
        long inventoryId = getIntent().getLongExtra("inventoryId", 0L);
        long locationId = getIntent().getLongExtra("locationId", 0L);

        // The stock audit's own inventory checks the reads against the downloaded location stock;
        // any other is counted as inventory details.
        Inventory inventory = new UnitOfWork(this).getInventoryRepository().findById(inventoryId);
        // A null inventory, like any inventory that is not a stock audit, gets
        // StockInventoryManager.
        if (inventory != null && inventory.isStockAudit())
            inventoryManager = new AmesudInventoryManager(this, inventoryId, locationId);
        else
            inventoryManager = new StockInventoryManager(this, inventoryId, locationId);

        // Called on every creation of this screen, before anything is read.
        inventoryManager.changeInventoryState(2);

        Location location = inventoryManager.getLocation(locationId);
        if (location != null)
            ((TextView) findViewById(R.id.inventory_location)).setText(location.getFullname());

        countTextView = findViewById(R.id.inventory_stock_count);
        button = findViewById(R.id.button_audit);

        // Starts empty; reloadList at the end of onCreate fills it immediately.
        adapter = new InventoryStockDetailAdapter(new ArrayList<>());
        RecyclerView recyclerView = findViewById(R.id.list_inventory_stock_detail);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        reloadList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reader setup happens only on a valid device; sound is enabled either way.
        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForAudit());
            Application.USE_FILTER = true;
            Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S1);
            Application.DEVICE_HANDLER.applyHeaderFilter();
            Application.DEVICE_HANDLER.useRfid();
        }

        inventoryManager.enableSound();
        inventoryManager.activateSound();
    }

    @Override
    public void onPause() {
        super.onPause();
        inventoryManager.disableSound();
        // With the method reset, a read still running after the pause can be stopped by a trigger
        // release.
        currentRfidMethod = RFID_METHOD.UNDEFINED;
    }

    private void reloadList() {
        inventoryManager.loadInventoryItems();
        // getRfidCount is cast to int for the adapter, while the label is formatted with the value
        // as returned.
        adapter.setList(inventoryManager.getInventoryDetails(), (int) inventoryManager.getRfidCount());
        countTextView.setText(getString(R.string.inventory_stock_total, inventoryManager.getRfidCount()));
    }

    @Override
    public void onTriggerPressed() {
        // As on the other reading screens, the trigger never takes over a read the button started.
        if (currentRfidMethod == RFID_METHOD.BUTTON || isActivityDestroyed || Application.IS_RFID_STARTED)
            return;

        // Marked trigger-owned before starting, so the audit button is inert until the release.
        currentRfidMethod = RFID_METHOD.TRIGGER;
        startRfid();
    }

    @Override
    public void onTriggerReleased() {
        if (currentRfidMethod == RFID_METHOD.BUTTON || isActivityDestroyed || !Application.IS_RFID_STARTED)
            return;

        stopRfid();
    }

    /**
     * Audit button handler. It starts a BUTTON read when IS_RFID_STARTED is false and stops the
     * running read otherwise. It does nothing while the trigger owns the read or the device is
     * invalid.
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
        currentRfidMethod = RFID_METHOD.UNDEFINED;
        runOnUiThread(() -> button.setText(getString(R.string.inventory_read_start)));
    }

    @Override
    public void onEpcListened(String epc, String rssi) {
        if (isActivityDestroyed) return;

        // Each EPC goes to the manager, and the whole list is then rebuilt on the UI thread once
        // per callback.
        inventoryManager.processRfid(epc);
        runOnUiThread(this::reloadList);
    }
}
