/*
 * Lets the user pick a location inside an inventory, either from the spinner and Next button or by
 * scanning a location barcode, and then opens the counting screen for that location. The inventory
 * id and the location id travel as intent extras. Planned inventories, or an id that yields no
 * inventory, open InventoryActivity, and the rest open InventoryStockActivity. The options menu
 * finishes or cancels the inventory through InventoryManager, each behind a confirmation dialog.
 * Finishing may first need a signature, saved as a private PNG whose file name is handed to
 * finishInventory.
 */
package com.fendatro.android.assetcontrol.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.devices.GeneralConfiguration;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.helpers.LocationSelectionSpinner;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.managers.InventoryManager;
import com.fendatro.android.assetcontrol.views.CaptureSignatureView;

import java.io.FileOutputStream;

public class LocationSelectionActivity extends BaseReceiverActivity implements BarcodeListener {

    private InventoryManager inventoryManager;
    private long inventoryId;
    /**
     * Passed only to LocationSelectionSpinner: 0 for stock-control inventories or when no
     * inventory is found, and 2 for any other inventory.
     */
    private int minLocationLevel;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selection);
        setTitle(R.string.home_location_selection);
        // A missing extra gives 0L, so the manager may hold no inventory; the null checks below
        // and in goToNextActivityForLocation cover that case.
        inventoryId = getIntent().getLongExtra("inventoryId", 0L);
        inventoryManager = new InventoryManager(this, inventoryId);
        minLocationLevel = 0;
        if (inventoryManager.getInventory() != null && !inventoryManager.getInventory().isStockControl())
            minLocationLevel = 2;
        Button nextButton = findViewById(R.id.location_next_button);
        LocationSelectionSpinner locationSelectionSpinner = new LocationSelectionSpinner(inventoryId, minLocationLevel, inventoryManager, this);
        locationSelectionSpinner.configureLocations();
        locationSelectionSpinner.setSpinnerEvents();
        nextButton.setOnClickListener((v) -> {
            // The selection is read at click time, so the id sent is whatever the spinner shows
            // when Next is pressed.
            goToNextActivityForLocation(locationSelectionSpinner.getSelectedLocation());
        });
    }

    public void onResume() {
        super.onResume();
        // Barcode reading is switched on again each time the screen comes back to the front, but
        // only while the device handler reports a valid state.
        if (Application.DEVICE_HANDLER.isDeviceInValidState())
            Application.DEVICE_HANDLER.useBarcode();
        // Rebuilds the menu so the sync item's visibility reflects details that may have been
        // recorded on the counting screen.
        invalidateOptionsMenu();
    }

    private void goToNextActivityForLocation(long locationId) {
        Inventory inventory = inventoryManager.getInventory();
        Intent intent;
        // A null inventory takes the planned branch, so the extras are still sent with whatever
        // ids are held.
        if (inventory == null || inventory.isPlanned())
            intent = new Intent(getApplicationContext(), InventoryActivity.class);
        else
            intent = new Intent(getApplicationContext(), InventoryStockActivity.class);
        intent.putExtra("inventoryId", inventoryId);
        intent.putExtra("locationId", locationId);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_inventory_actions, menu);
        // Finishing is offered only once the inventory has at least one detail; onResume re-runs
        // this check.
        if (!inventoryManager.isThereAnyDetail())
            menu.findItem(R.id.item_sync).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_sync:
                finishInventory();
                return true;
            case R.id.item_cancel:
                cancelInventory();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling closes this screen, the inventory list is opened
        // explicitly.
        super.onBackPressed();
        Intent intent = new Intent(this, InventoryListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBarcodeListened(String epc, int symbology) {
        // A scan whose EPC matches no stored location is ignored; a match skips the spinner and
        // opens the counting screen at once.
        Location locationFromDatabase = new UnitOfWork(this).getLocationRepository().findByEpc(epc);
        if (locationFromDatabase != null)
            goToNextActivityForLocation(locationFromDatabase.getId());
    }

    private void finishInventory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.inventory_finish_confirm_message))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    // With a signature required, finishing is deferred to the signature dialog's
                    // OK button; otherwise the inventory is finished and the screen closed here.
                    if (GeneralConfiguration.getInventoryRequireSignature(this))
                        showSignatureDialog();
                    else {
                        inventoryManager.finishInventory();
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void cancelInventory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inventory_cancel_confirm_message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // The inventory is cancelled before the screen closes, so returning later
                    // starts from the list.
                    inventoryManager.cancelInventory();
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showSignatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inventory_sign);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        myLayoutParams.setMargins(20, 20, 20, 20);
        final CaptureSignatureView signatureView = new CaptureSignatureView(this, null);
        linearLayout.addView(signatureView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        builder.setView(linearLayout);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // The name comes from the inventory, for example "Store A" gives "Store A.png"; a name
            // containing a path separator makes openFileOutput throw, which lands in the catch
            // below.
            String filename = inventoryManager.getInventory().getName() + ".png";
            try {
                // MODE_PRIVATE writes to app-private storage and replaces any earlier file with
                // the same name.
                FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(signatureView.getBytes());
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Without its signature file the inventory stays open, to be signed again.
                onMessage(R.string.inventory_sign_not_saved);
                return;
            }
            // Reached only after the bytes were written and the stream closed, so the name passed
            // always points to a saved file.
            inventoryManager.finishInventory(filename);
            finish();
        });
        // Cancelling the signature leaves the inventory unfinished.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.show();
    }

}
