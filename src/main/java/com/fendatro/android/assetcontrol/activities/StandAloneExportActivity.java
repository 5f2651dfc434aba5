/*
 * Lists the finished inventories and exports the one tapped through StandAloneManager. A tap
 * checks storage permission, makes sure the output location exists, asks before overwriting an
 * existing file and then runs exportFile on a new thread. The listener posts each callback to the
 * UI thread: the progress-max call creates and shows a horizontal progress dialog, progress calls
 * update it, and finish or error dismiss it and show a result dialog. The dialog field is shared
 * by these callbacks, so progress, finish and error rely on onSyncProgressMax having run first.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.helpers.DevicePermissionsHelper;
import com.fendatro.android.assetcontrol.helpers.DialogsHelper;
import com.fendatro.android.assetcontrol.listitems.StandAloneError;
import com.fendatro.android.assetcontrol.managers.InventoryManager;
import com.fendatro.android.assetcontrol.managers.StandAloneManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Standalone upload: lists the finished inventories and writes the one picked, with its signature
 * and hash file, to ASSETCONTROL/OUT.
 */
public class StandAloneExportActivity extends AppCompatActivity {
    private StandAloneManager standAloneManager;
    /**
     * Same order as the list rows, so the clicked position indexes it.
     */
    private List<Inventory> inventories;
    /**
     * Created only in onSyncProgressMax; the later callbacks use whatever dialog it last created.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_alone_export);
        setTitle(R.string.standalone_export);

        standAloneManager = new StandAloneManager(this);
        inventories = new InventoryManager(this).getFinishedInventories();

        List<String> inventoryNames = new ArrayList<>();
        for (Inventory inventory : inventories) {
            inventoryNames.add(inventory.getName());
        }

        ListView listView = findViewById(R.id.list_inventories);
        listView.setEmptyView(findViewById(R.id.text_no_inventories));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, inventoryNames));
        listView.setOnItemClickListener((parent, view, position, id) -> confirmExport(inventories.get(position)));
    }

    /**
     * A file already written for the inventory is overwritten only after the user agrees.
     */
    private void confirmExport(Inventory inventory) {
        // Without storage permission the tap returns and nothing is written; the user has to tap
        // again once it is granted.
        if (!DevicePermissionsHelper.checkStoragePermissionGranted(this)) return;

        // The output location is made sure to exist before checking whether the inventory's file
        // is already there.
        standAloneManager.checkAndCreateIfNotExists();
        if (!standAloneManager.outputFileExists(inventory.getId())) {
            exportFile(inventory);
            return;
        }

        // Yes runs the same export as a new file; No only closes the dialog and writes nothing.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert_confirm)
                .setTitle(R.string.standalone_export)
                .setMessage(getString(R.string.standalone_export_overwrite_confirm, inventory.getName()))
                .setPositiveButton(R.string.yes, (di, i) -> exportFile(inventory))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * exportFile works on the thread that calls it, so it is given its own and its callbacks are
     * moved back to the UI thread.
     */
    private void exportFile(Inventory inventory) {
        StandAloneManager.SyncListener listener = new StandAloneManager.SyncListener() {
            @Override
            public void onSyncProgressMax(int max, int stringId) {
                runOnUiThread(() -> {
                    dialog = DialogsHelper.getDialog(StandAloneExportActivity.this, ProgressDialog.STYLE_HORIZONTAL, stringId, max);
                    dialog.show();
                });
            }

            @Override
            public void onSyncProgress(int value) {
                runOnUiThread(() -> dialog.setProgress(value));
            }

            @Override
            public void onSyncFinished() {
                runOnUiThread(() -> {
                    dialog.dismiss();
                    new AlertDialog.Builder(StandAloneExportActivity.this)
                            .setIcon(R.drawable.ic_baseline_check_circle_24)
                            .setTitle(R.string.standalone_export)
                            .setMessage(getString(R.string.standalone_export_finished, inventory.getName()))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                });
            }

            @Override
            public void onSyncError(List<StandAloneError.Summary> summaries) {
                // Only a file that could not be written is reported, with no summaries.
                runOnUiThread(() -> {
                    dialog.dismiss();
                    new AlertDialog.Builder(StandAloneExportActivity.this)
                            .setIcon(R.drawable.ic_alert_confirm)
                            .setTitle(R.string.standalone_export)
                            .setMessage(getString(R.string.standalone_export_error, inventory.getName()))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                });
            }
        };

        // The export runs off the UI thread with the inventory's id; the thread is not kept, so
        // all feedback comes through the listener.
        new Thread(() -> standAloneManager.exportFile(listener, inventory.getId())).start();
    }
}
