/*
 * Lists the plain files of the standalone input directory, sorted by name, and imports the one
 * tapped as an inventory. onResume rebuilds the list each time it runs. A tap goes through
 * confirmImport, which looks for a stored inventory of the same name and asks before replacing it.
 * importFile then hands the file's Uri to StandAloneManager together with a SyncListener. The
 * listener's callbacks share the progress dialog field on the UI thread and end either in a
 * finished dialog that returns to MainActivity or in an error dialog that leaves this screen open.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.helpers.DevicePermissionsHelper;
import com.fendatro.android.assetcontrol.helpers.DialogsHelper;
import com.fendatro.android.assetcontrol.listitems.StandAloneError;
import com.fendatro.android.assetcontrol.managers.StandAloneManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Standalone download: lists the files in ASSETCONTROL/IN and imports the one picked as the
 * planned inventory named after the file. MainActivity finishes before opening this screen, so
 * leaving it opens MainActivity again.
 */
public class StandAloneImportActivity extends AppCompatActivity {
    /**
     * Created in onCreate and used for the directory paths, the inventory lookup and the import
     * itself.
     */
    private StandAloneManager standAloneManager;
    private ListView listView;
    /**
     * Shared by all the sync callbacks. It stays null until the first onSyncProgressMax, is
     * replaced at each new maximum, and is dismissed on finish or error.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_alone_import);
        setTitle(R.string.standalone_import);

        standAloneManager = new StandAloneManager(this);
        listView = findViewById(R.id.list_files);
        listView.setEmptyView(findViewById(R.id.text_no_files));
        // The adapter built in onResume holds plain file names, so the clicked item is cast to
        // String.
        listView.setOnItemClickListener((parent, view, position, id) -> confirmImport((String) parent.getItemAtPosition(position)));

        DevicePermissionsHelper.checkStoragePermissionGranted(this);
    }

    /**
     * The list is read again on every resume, so files copied in meanwhile or a permission just
     * granted show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Starts empty, so when inputFilesExist answers false the adapter gets no rows and the
        // empty view text_no_files is shown.
        List<String> fileNames = new ArrayList<>();

        standAloneManager.checkAndCreateIfNotExists();
        if (standAloneManager.inputFilesExist()) {
            // The loop expects listFiles to return an array, and that rests on inputFilesExist
            // having answered true just before.
            File[] files = new File(standAloneManager.getInputTrackingDirectoryPath()).listFiles();
            for (File file : files) {
                // Directories are skipped and only the bare name is kept; confirmImport rebuilds
                // the full path through getInputFileFullPath.
                if (file.isFile()) fileNames.add(file.getName());
            }
            // Uses String's natural order, which is case-sensitive: "B.csv" sorts before "a.csv".
            Collections.sort(fileNames);
        }

        // A new adapter is set on every resume, so the rows always match the directory as it is
        // now.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fileNames));
    }

    @Override
    public void onBackPressed() {
        goToMainActivity();
    }

    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing after the start takes this screen off the back stack, so back from
        // MainActivity does not return here.
        finish();
    }

    /**
     * The inventory takes the file name without its extension. Only an inventory already stored
     * under that name is asked about.
     */
    private void confirmImport(String fileName) {
        // Takes the last dot: "stock.v2.csv" gives "stock.v2". A dot at index 0, as in ".csv",
        // fails the > 0 test and the whole name is kept. A name with no dot (-1) is also kept
        // whole.
        int dotIndex = fileName.lastIndexOf('.');
        String inventoryName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        Uri uri = Uri.fromFile(new File(standAloneManager.getInputFileFullPath(fileName)));
        // A null result means no inventory is stored under that name, so no confirmation is
        // needed.
        Inventory inventory = standAloneManager.importFindInventory(inventoryName);

        if (inventory == null) {
            // Passing null makes the replace flag in importFile false.
            importFile(uri, null, inventoryName);
            return;
        }

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert_confirm)
                .setTitle(R.string.standalone_import)
                .setMessage(getString(R.string.standalone_import_replace_confirm, inventoryName))
                .setPositiveButton(R.string.yes, (di, i) -> importFile(uri, inventory, inventoryName))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * The manager calls back from its own thread, so every callback is moved to the UI thread.
     */
    private void importFile(Uri uri, Inventory inventory, String inventoryName) {
        // The trailing arguments carry the replace flag as inventory != null. An existing
        // inventory is therefore replaced only after the user has said yes in confirmImport.
        standAloneManager.importFile(new StandAloneManager.SyncListener() {
            @Override
            public void onSyncProgressMax(int max, int stringId) {
                runOnUiThread(() -> {
                    // onSyncProgressMax can arrive more than once, each time with its own text and
                    // maximum. The old dialog is dismissed first so it does not stay on screen
                    // under the new one.
                    if (dialog != null) dialog.dismiss();
                    dialog = DialogsHelper.getDialog(StandAloneImportActivity.this, ProgressDialog.STYLE_HORIZONTAL, stringId, max);
                    dialog.show();
                });
            }

            @Override
            public void onSyncProgress(int value) {
                // Relies on an earlier onSyncProgressMax having created the dialog.
                runOnUiThread(() -> dialog.setProgress(value));
            }

            @Override
            public void onSyncFinished() {
                runOnUiThread(() -> {
                    if (dialog != null) dialog.dismiss();
                    // Made non-cancelable, so the only way out is OK, which reopens MainActivity.
                    new AlertDialog.Builder(StandAloneImportActivity.this)
                            .setIcon(R.drawable.ic_baseline_check_circle_24)
                            .setTitle(R.string.standalone_import)
                            .setMessage(getString(R.string.standalone_import_finished, inventoryName))
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, (di, i) -> goToMainActivity())
                            .show();
                });
            }

            @Override
            public void onSyncError(List<StandAloneError.Summary> summaries) {
                runOnUiThread(() -> {
                    if (dialog != null) dialog.dismiss();
                    // After errors the user stays here and can pick another file.
                    showErrors(summaries);
                });
            }
        }, uri, inventory != null, inventory, inventoryName);
    }

    /**
     * One block per error kind: its description, then the sample lines the manager kept.
     */
    private void showErrors(List<StandAloneError.Summary> summaries) {
        // Two summaries, for example SplitCharacter with line "a;b" and EPCDuplicated with "E1",
        // build "desc1\na;b\n\ndesc2\nE1\n\n". trim() then drops the trailing newlines.
        StringBuilder message = new StringBuilder();
        for (StandAloneError.Summary summary : summaries) {
            message.append(getString(getErrorDescription(summary.getError()))).append('\n');
            for (String line : summary.getLines()) {
                message.append(line).append('\n');
            }
            message.append('\n');
        }

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert_confirm)
                .setTitle(R.string.standalone_import_error)
                .setMessage(message.toString().trim())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Each known error kind maps to its own text. Any other kind falls back to the generic import
     * error title.
     */
    private int getErrorDescription(StandAloneError.Error error) {
        switch (error) {
            case SplitCharacter:
                return R.string.standalone_error_split_character;
            case MinimumFieldsRequired:
                return R.string.standalone_error_minimum_fields_required;
            case InvalidCharacterInFormerFields:
                return R.string.standalone_error_invalid_character_in_former_fields;
            case Location1FieldRequired:
                return R.string.standalone_error_location1_field_required;
            case FieldsRequired:
                return R.string.standalone_error_fields_required;
            case EPCDuplicated:
                return R.string.standalone_error_epc_duplicated;
            case LocationChildrenCount:
                return R.string.standalone_error_location_children_count;
            default:
                return R.string.standalone_import_error;
        }
    }
}
