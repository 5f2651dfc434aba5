/*
 * Lets the user pick a location for an audit inventory, from a spinner or by scanning a location
 * barcode, and then opens the counting screen for that location. onCreate ties one inventory id to
 * the intent and builds the inventory managers and the spinner around it. onResume rebuilds the
 * download and upload managers and, when no locations are stored, downloads them and relaunches
 * the activity. Before leaving for a location, Amesud inventory data for it is downloaded if none
 * is stored. The options menu cancels the audit, uploads it, or downloads locations again.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.helpers.DialogsHelper;
import com.fendatro.android.assetcontrol.helpers.LocationSelectionSpinner;
import com.fendatro.android.assetcontrol.helpers.SnackBarHelper;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.managers.AmesudInventoryManager;
import com.fendatro.android.assetcontrol.managers.DownloadManager;
import com.fendatro.android.assetcontrol.managers.InventoryManager;
import com.fendatro.android.assetcontrol.managers.UploadManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AmesudLocationSelectionActivity extends BaseReceiverActivity implements BarcodeListener {
    /**
     * Id of the inventory this screen works on, kept in the intent extra "inventoryId"; 0 there
     * means none has been created yet.
     */
    private long inventoryId;
    private AmesudInventoryManager amesudInventoryManager;
    private InventoryManager inventoryManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selection);
        setTitle(R.string.home_location_selection);

        // A new inventory is saved on the first onCreate only. Its id rides on the intent, so the
        // relaunch done after downloading locations, and a recreation, keep the same inventory.
        inventoryId = getIntent().getLongExtra("inventoryId", 0L);
        if (inventoryId == 0L) {
            inventoryId = createInventory();
            getIntent().putExtra("inventoryId", inventoryId);
        }

        this.inventoryManager = new InventoryManager(this, inventoryId);
        amesudInventoryManager = new AmesudInventoryManager(this, inventoryId, 1L);
        Button next = findViewById(R.id.location_next_button);
        LocationSelectionSpinner locationSelectionSpinner = new LocationSelectionSpinner(inventoryId, 0, inventoryManager, this);
        // The spinner counts the inventory as started when the Amesud table holds any rows,
        // whatever their location.
        locationSelectionSpinner.setInventoryStarted(!amesudInventoryManager.isAmesudInventoryTableEmpty());
        locationSelectionSpinner.configureLocations();
        locationSelectionSpinner.setSpinnerEvents();
        next.setOnClickListener(v -> {
            long locationId = locationSelectionSpinner.getSelectedLocation();
            // A location id of 0 counts as no selection, so the tap only shows an error and does
            // not navigate.
            if (locationId != 0) {
                checkMissingDataDownload(locationId);

            } else {
                showErrorOnSnackbar(R.string.please_select_a_location);
            }
        });
    }

    private long createInventory() {
        // The pattern gives a 24-hour local time to the minute, formatted with the US locale so
        // the digits and separators stay the same on every device locale.
        String inventoryName = "AUDIT " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        return new InventoryManager(this).saveNewInventory(inventoryName, true);
    }

    /**
     * Both paths end in navigation: directly when data for the location is stored, or from the
     * download callback when the table is empty for it.
     */
    private void checkMissingDataDownload(long locationId) {
        if (amesudInventoryManager.isAmesudInventoryTableEmpty(locationId)) {
            downloadAmesudInventory(locationId);
        } else {
            goToNextActivityForLocation(locationId);
        }
    }

    private void downloadAmesudInventory(long locationId) {
        // The callback ignores its result, so it navigates whenever it is invoked.
        downloadAmesudInventory(result -> goToNextActivityForLocation(locationId), locationId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The download and upload managers are rebuilt on every resume, and the later download and
        // upload calls rely on them being set here.
        downloadManager = new DownloadManager(this);
        uploadManager = new UploadManager(this);

        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            Application.DEVICE_HANDLER.useBarcode();
        }
        // Forces onCreateOptionsMenu to run again, so item visibility matches the table contents
        // after any download or upload.
        invalidateOptionsMenu();

        checkForDownloadedLocations();
    }

    private void checkForDownloadedLocations() {
        if (!amesudInventoryManager.anyLocationsDownloaded()) {
            downloadLocations();
        }
    }

    private void downloadLocations() {
        // After locations arrive, stored Amesud inventories are deleted and the activity restarts
        // with its own intent. That intent still carries inventoryId, so the same inventory is
        // reused, and the next onResume finds locations present.
        downloadLocations(result -> {
            amesudInventoryManager.deleteAmesudInventories();
            finish();
            startActivity(getIntent());
        });
    }

    private void goToNextActivityForLocation(long locationId) {
        Intent intent;
        Inventory inventory = inventoryManager.getInventory();
        // Unplanned inventories go to the stock screen. Planned ones, and a null inventory, go to
        // InventoryActivity. Both screens receive the inventory and location ids.
        if (inventory != null && !inventory.isPlanned()) {
            intent = new Intent(getApplicationContext(), InventoryStockActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), InventoryActivity.class);
        }

        intent.putExtra("inventoryId", inventoryId);
        intent.putExtra("locationId", locationId);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_amesud_inventory_actions, menu);
        // Upload is hidden while nothing has been counted, and location download is hidden once
        // any inventory data exists.
        if (amesudInventoryManager.isAmesudInventoryTableEmpty()) {
            menu.findItem(R.id.item_sync).setVisible(false);
        }
        if (amesudInventoryManager.anyInventoriesDownloaded()) {
            menu.findItem(R.id.item_sync_download).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_cancel:
                cancelInventory();
                return true;
            case R.id.item_sync:
                finishInventory();
                return true;
            case R.id.item_sync_download:
                downloadLocations();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBarcodeListened(String barcodeValue, int barcodeType) {
        // The barcode is matched against location EPCs, and unknown codes are silently ignored.
        // This path skips the spinner, but not the missing-data download check.
        Location location = new UnitOfWork(this).getLocationRepository().findByEpc(barcodeValue);
        if (location != null) {
            checkMissingDataDownload(location.getId());
        }
    }

    private void finishInventory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.inventory_finish_confirm_message))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    uploadAmesudInventory();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void cancelInventory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inventory_cancel_confirm_message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Confirming deletes all Amesud data through the manager and closes the
                    // screen.
                    amesudInventoryManager.deleteAll();
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void showCompleteDialog(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.all_exported_successfully)
                .setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> onBackPressed())
                .setIcon(R.mipmap.ic_info)
                .setCancelable(false)
                .show();
    }

    private void uploadAmesudInventory() {
        // Progress uses the inherited dialog field. A spinner shows while the upload is prepared,
        // a horizontal bar replaces it once the item count is known, and the bar is then updated
        // per item.
        dialog = DialogsHelper.getDialog(this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_upload);
        dialog.show();
        OnSyncFinishedListener listener = message -> {
            // A null success message just closes the progress dialog and shows no summary.
            if (message != null) {
                showCompleteDialog(message);
            }
        };
        Context context = this;
        UploadManager.OnSyncListener onSyncListener = new UploadManager.OnSyncListener() {
            @Override
            public void onSyncOk(String message) {
                dialog.dismiss();
                // Posts the completion dialog to the UI thread.
                runOnUiThread(() -> listener.OnSyncFinished(message));
            }

            @Override
            public void onSyncError(String message) {
                dialog.dismiss();
                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_alert_confirm)
                        .setTitle(R.string.sync_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            }

            @Override
            public void onSyncProgressMax(int max) {
                dialog.dismiss();
                // The bar is sized to max, so each later onSyncProgress value is shown as a step
                // out of max.
                dialog = DialogsHelper.getDialog(context, ProgressDialog.STYLE_HORIZONTAL, R.string.upload_data, max);
                dialog.show();
            }

            @Override
            public void onSyncProgress(int progress) {
                dialog.setProgress(progress);
            }
        };

        uploadManager.uploadAmesudInventory(onSyncListener);
    }

    private void showErrorOnSnackbar(int message) {
        Snackbar snackbar = SnackBarHelper.getSnackbar(findViewById(R.id.main_layout), getString(message), Snackbar.LENGTH_LONG,
                R.color.colorError, R.color.white);
        snackbar.show();
    }
}
