/*
 * Searches assets by code and description and turns their stored EPCs into rows and into a target
 * set shared with a LocateManager. While the trigger is held, the RFID and audio services run.
 * Each EPC is routed to the single-item dialog when it is showing. Otherwise locateManager turns
 * it into a percent, which is written into the matching rows, played as a tone and re-sorted into
 * the list. items guards both the rows and the targets, because reads are handled off the UI
 * thread while search and selection change them on it. A second LocateManager, with its own
 * one-tag target set, drives the dialog.
 */
package com.fendatro.android.assetcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.adapters.LocateDetailAdapter;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.dialogs.LocateItemDialog;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.listitems.LocateDetailItem;
import com.fendatro.android.assetcontrol.managers.AssetManager;
import com.fendatro.android.assetcontrol.managers.LocateManager;
import com.fendatro.android.assetcontrol.services.AudioService;
import com.fendatro.android.assetcontrol.services.RfidService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Locates the tags of the assets matching a code and description. While the trigger is held each
 * tag's row shows its locate percent, the nearest first, and a tone rises with it. A row locates
 * its tag alone in the LocateItemDialog; a row's image opens the asset's detail.
 */
public class LocateActivity extends BaseReceiverActivity implements EpcListener, TriggerListener {

    private EditText codeEditText;
    private EditText descriptionEditText;

    private LocateDetailAdapter adapter;

    /**
     * One row per tag, in search order; also the lock for the targets.
     */
    private final List<LocateDetailItem> items = new ArrayList<>();
    /**
     * EPCs to locate, each with the header in front. This same instance is handed to
     * locateManager, so search clears and refills it in place and never replaces it.
     */
    private final HashSet<String> targets = new HashSet<>();

    private LocateManager locateManager;
    /**
     * Locates a single tag for the dialog; its targets are replaced each time a row is chosen.
     */
    private LocateManager itemLocateManager;
    private LocateItemDialog locateDialog;

    private AssetManager assetManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate);

        assetManager = new AssetManager(this);

        codeEditText = findViewById(R.id.locate_search_code);
        descriptionEditText = findViewById(R.id.locate_search_description);
        findViewById(R.id.locate_search_button).setOnClickListener(v -> search());

        // The manager keeps this set, so the targets follow the search.
        locateManager = new LocateManager(this, targets);

        adapter = new LocateDetailAdapter(new ArrayList<>(), new LocateDetailAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(LocateDetailItem item) {
                locateItem(item);
            }

            @Override
            public void onDetailClick(long assetId) {
                Intent detailIntent = new Intent(LocateActivity.this, AssetDetailActivity.class);
                detailIntent.putExtra("id", assetId);
                startActivity(detailIntent);
            }
        });
        RecyclerView recyclerView = findViewById(R.id.list_locate_detail);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        itemLocateManager = new LocateManager(this);
        // The dialog calls onLocateDialogClosed when it closes.
        locateDialog = new LocateItemDialog(this, this::onLocateDialogClosed);
        locateDialog.setManager(itemLocateManager);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            // Localization power, no TID reads and session S0. No header filter is applied on this
            // screen.
            Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForLocalization());
            Application.USE_FILTER = true;
            Application.READ_TID = false;
            Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S0);
            Application.DEVICE_HANDLER.useRfid();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_locate_assets, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_serial_number_locate) {
            startActivity(new Intent(this, SerialNumberLocateActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The tags of the matching assets become the rows and targets: epc1 and epc2 when set, each
     * with the EPC header in front, as AssetDetailActivity locates them.
     */
    private void search() {
        // Only code and description come from the screen; the remaining arguments are fixed to an
        // empty text and zeros.
        List<Asset> assets = assetManager.findByFilters("", codeEditText.getText().toString(), descriptionEditText.getText().toString(), 0, 0, 0, 0, 0);

        // Rows and targets are rebuilt together under the lock that read handling also takes, so a
        // read is never processed against a half-built list.
        synchronized (items) {
            items.clear();
            targets.clear();
            for (Asset asset : assets) {
                // An asset with two tags yields two rows that share its asset id.
                addItem(asset, asset.getEpc1());
                addItem(asset, asset.getEpc2());
            }
        }
        refreshList();
    }

    private void addItem(Asset asset, String storedEpc) {
        // Null, empty and the literal text "null" all mean no tag, so no row or target is added.
        if (storedEpc == null || storedEpc.isEmpty() || storedEpc.equals("null"))
            return;

        // The row keeps both forms: with header H and stored value X, HX is the target matched
        // against reads and X is the value kept alongside it.
        String epc = Application.EPC_INFO.getEpcHeader() + storedEpc;
        targets.add(epc);
        items.add(new LocateDetailItem(asset.getId(), epc, storedEpc));
    }

    /**
     * Shows the rows with the highest percent first.
     */
    private void refreshList() {
        // The rows are copied under the lock and sorted outside it, so sorting and adapter work do
        // not hold up reads.
        List<LocateDetailItem> sorted;
        synchronized (items) {
            sorted = new ArrayList<>(items);
        }
        // Sorted by descending percent, so rows at 20, 75 and 0 show as 75, 20, 0.
        // Collections.sort is stable, so rows with equal percents keep search order.
        Collections.sort(sorted, Comparator.comparingDouble(LocateDetailItem::getPorcentage).reversed());
        adapter.setList(sorted);
    }

    private void locateItem(LocateDetailItem item) {
        // Nothing happens unless the device is in a valid state.
        if (!Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        synchronized (items) {
            // Only the tapped row is marked selected, compared by identity.
            for (LocateDetailItem each : items)
                each.isSelected = each == item;
        }
        refreshList();

        // The dialog's manager gets a new set holding only this row's EPC with its header.
        itemLocateManager.setTargets(new HashSet<>(Collections.singletonList(item.getEpc())));
        locateDialog.show();
        locateDialog.enableSound();
        locateDialog.activateSoundForLocated();
    }

    private void onLocateDialogClosed() {
        locateDialog.disableSound();
        // A read started with the dialog's button ends with it.
        onTriggerReleased();

        // Every row loses the selection mark once the dialog has closed and the read has stopped.
        synchronized (items) {
            for (LocateDetailItem each : items)
                each.isSelected = false;
        }
        refreshList();
    }

    @Override
    public void onTriggerPressed() {
        if (isActivityDestroyed)
            return;

        // On an invalid device a press changes nothing: no reset, no services.
        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            // Every read starts from zero, so a tag gone out of range does not keep its place.
            synchronized (items) {
                for (LocateDetailItem each : items)
                    each.setPorcentage(0);
            }
            runOnUiThread(this::refreshList);

            // The dialog is told a read is running whether or not it is showing.
            locateDialog.setLocating(true);
            AudioService.startAction(this);
            RfidService.startAction(this);
        }
    }

    @Override
    public void onTriggerReleased() {
        if (isActivityDestroyed)
            return;

        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            // Stops both services however the read started, including the call made from
            // onLocateDialogClosed.
            locateDialog.setLocating(false);
            AudioService.stopAction();
            RfidService.stopAction(this);
        }
    }

    @Override
    public void onEpcListened(String epc, String rssi) {
        if (isActivityDestroyed)
            return;

        // While one tag is located alone, the reads go to the dialog, on the UI thread.
        if (locateDialog.isShowing()) {
            // Only the dialog sees the read; the rows keep their last percents.
            runOnUiThread(() -> locateDialog.handleEpc(epc, rssi));
            return;
        }

        synchronized (items) {
            // Every row whose EPC, with header, equals the read gets the reported percent. The
            // tone and the UI-thread re-sort then follow each percent the manager reports.
            locateManager.getPercentForEpc(epc, rssi, percent -> {
                for (LocateDetailItem each : items) {
                    if (each.getEpc().equals(epc))
                        each.setPorcentage(percent);
                }
                AudioService.playTagLocatedAction(this, percent);
                runOnUiThread(this::refreshList);
            });
        }
    }
}
