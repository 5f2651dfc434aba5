/*
 * Runs a picking screen: it reads serial numbers from barcodes, or from RFID EPCs converted by
 * EpcHelper, and matches them against the order held by PickingDetailManager, then refreshes the
 * list and the remaining-quantity text. A radio group chooses barcode or RFID mode, and setMode
 * reconfigures the shared Application.DEVICE_HANDLER whenever that choice changes, on resume and
 * when the locate dialog closes. Locating an item points the reader at one EPC at maximum power,
 * and while LocateItemDialog is showing, RFID reads go to it instead of counting as picks. An
 * unknown serial raises an add-to-order prompt, one at a time. The menu either discards the
 * picking or uploads it through UploadManager once every line is finished.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.adapters.PickingDetailAdapter;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.dialogs.LocateItemDialog;
import com.fendatro.android.assetcontrol.enumerators.POWER_LEVEL;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.helpers.DialogsHelper;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;
import com.fendatro.android.assetcontrol.helpers.SnackBarHelper;
import com.fendatro.android.assetcontrol.helpers.ToneHelper;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.managers.DownloadManager;
import com.fendatro.android.assetcontrol.managers.LocateManager;
import com.fendatro.android.assetcontrol.managers.PickingDetailManager;
import com.fendatro.android.assetcontrol.managers.UploadManager;
import com.fendatro.android.assetcontrol.services.RfidService;

public class PickingDetailActivity extends BaseReceiverActivity implements EpcListener, BarcodeListener, TriggerListener {

    /**
     * Internal mode codes understood by setMode; they are not radio button ids, and
     * getReadModeByUser maps the checked id onto them.
     */
    private static final int RFID_MODE = 0;
    private static final int BARCODE_MODE = 1;
    TextView orderNumberTextView;
    TextView tagsToReadTextView;
    TextView readingModeTextView;
    private RadioGroup switcherGroup;
    private PickingDetailAdapter pickingDetailAdapter;
    private PickingDetailManager pickingDetailManager;
    private LocateManager locateManager;
    private LocateItemDialog locateDialog;
    /**
     * Set true by locateProduct and reset on each trigger press to whether the locate dialog is
     * showing; while true, onEpcListened drops reads that the dialog does not take, so they never
     * count as picks.
     */
    private boolean isLocating;
    private Button pickingButton;
    /**
     * Holds the open add-to-order prompt; while it is non-null no further prompt opens, and it is
     * cleared on Cancel, on back-out and after the online check is requested.
     */
    private AlertDialog newRollToOrderAlertDialog;
    private Context context;
    protected ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_detail);
        ListView pickingDetailListView = findViewById(R.id.list_picking_detail);
        orderNumberTextView = findViewById(R.id.order_number);
        tagsToReadTextView = findViewById(R.id.tags_to_read);
        pickingButton = findViewById(R.id.picking_button);
        readingModeTextView = findViewById(R.id.select_reading_mode_label);
        switcherGroup = findViewById(R.id.toggle);
        pickingDetailManager = new PickingDetailManager(this);
        orderNumberTextView.setText(pickingDetailManager.getOrderNumber());
        // Every change of the toggle reconfigures the reader at once, not only on the next resume.
        switcherGroup.setOnCheckedChangeListener((group, checkedId) -> setMode(getReadModeByUser()));

        locateManager = new LocateManager(this);
        locateDialog = new LocateItemDialog(this);
        locateDialog.setManager(locateManager);
        // Closing the locate dialog silences it and reapplies the chosen mode, which undoes the
        // single-target, maximum-power setup made by locateProduct.
        locateDialog.setOnDismissListener(dialog -> {
            locateDialog.disableSound();
            setMode(getReadModeByUser());
        });
        pickingDetailAdapter = new PickingDetailAdapter(pickingDetailManager.getPickings());
        pickingDetailListView.setAdapter(pickingDetailAdapter);

        pickingDetailAdapter.setOnLocateListener((position, epc) -> locateProduct(epc));
        pickingDetailAdapter.setOnRemoveListener((itemId, force) -> removeItem(itemId, force));
        reloadTextViews();
        context = this;
    }

    /**
     * Called from the adapter's remove action; force goes to the manager unchanged, and the tone
     * and list refresh follow in every case.
     */
    private void removeItem(long itemId, boolean force) {
        pickingDetailManager.removeItem(itemId, force);
        showSuccessfulReading();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void setMode(int mode) {
        // With the device in an invalid state the call does nothing, so the reader keeps its
        // previous settings.
        if (!Application.DEVICE_HANDLER.isDeviceInValidState()) {
            return;
        }
        switch (mode) {
            case BARCODE_MODE:
                Application.DEVICE_HANDLER.useBarcode();
                break;
            case RFID_MODE:
                // RFID mode clears any locate target filter, returns to session S1 and the
                // configured picking power, and resets the global filter flag before switching the
                // reader to RFID.
                Application.DEVICE_HANDLER.removeFilters();
                Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S1);
                Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForReadingInPicking());
                Application.USE_FILTER = false;
                Application.DEVICE_HANDLER.useRfid();
                break;
        }
    }

    public int getReadModeByUser() {
        // Any selection other than the BARCODE button, including no selection, counts as RFID
        // mode.
        return R.id.BARCODE == switcherGroup.getCheckedRadioButtonId() ? BARCODE_MODE : RFID_MODE;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The managers are rebuilt on each resume; uploadPicking uses the uploadManager assigned
        // here.
        this.downloadManager = new DownloadManager(this);
        this.uploadManager = new UploadManager(this);
        setMode(getReadModeByUser());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_picking_detai, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_cancel) {
            cancelPicking();
            return true;
        }
        if (item.getItemId() == R.id.item_sync) {
            finishPicking();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTriggerPressed() {
        // The trigger only drives RFID scanning; in barcode mode, after destruction or with an
        // invalid device the press is ignored.
        if (isActivityDestroyed || getReadModeByUser() == BARCODE_MODE
                || !Application.DEVICE_HANDLER.isDeviceInValidState()) {
            return;
        }
        locateDialog.setLocating(true);
        RfidService.startAction(this);
        // Read after the scan starts, so it is true only while the locate dialog is open; the
        // first press after locating ends turns normal pick handling back on.
        isLocating = locateDialog.isShowing();
    }

    @Override
    public void onTriggerReleased() {
        if (isActivityDestroyed || getReadModeByUser() == BARCODE_MODE
                || !Application.DEVICE_HANDLER.isDeviceInValidState()) {
            return;
        }
        locateDialog.setLocating(false);
        RfidService.stopAction(this);
    }

    @Override
    public void onBarcodeListened(String barcode, int type) {
        if (barcode == null || barcode.isEmpty()) {
            return;
        }
        // Known serials are processed and confirmed with a tone; unknown ones go to the
        // add-to-order prompt, and the views are refreshed either way.
        if (pickingDetailManager.isInPickingTable(barcode)) {
            pickingDetailManager.processSerialNumber(barcode, result -> showSuccessfulReading());
        } else {
            showNewRollToOrderAlertDialog(barcode);
        }
        reloadTextViews();
    }

    @Override
    public void onEpcListened(String epc, String rssi) {
        // Reads that Application.EPC_INFO rejects are dropped before any routing.
        if (isActivityDestroyed || !Application.EPC_INFO.isValidEpc(epc)) {
            return;
        }

        // While the locate dialog is open, every read feeds its signal handling and returns before
        // the picking logic.
        if (locateDialog != null && locateDialog.isShowing()) {
            locateDialog.handleEpc(epc, rssi);
            return;
        }

        // Covers the gap after locateProduct sets the flag and before the next trigger press
        // refreshes it.
        if (isLocating) {
            return;
        }
        String serialNumber = EpcHelper.getSerialNumberByEpc(epc);
        if (pickingDetailManager.isInPickingTable(serialNumber)) {
            // The success feedback plays a tone and touches views, so it is posted to the UI
            // thread.
            pickingDetailManager.processSerialNumber(serialNumber, result -> runOnUiThread(this::showSuccessfulReading));
        } else {
            showNewRollToOrderAlertDialog(serialNumber);
        }
    }

    private void showNewRollToOrderAlertDialog(String serialNumber) {
        runOnUiThread(() -> {
            // Only one add-to-order prompt at a time. Unknown serials read while it is set are
            // dropped, not queued. The check runs on the UI thread, where the field is set.
            if (newRollToOrderAlertDialog != null) {
                return;
            }
            String message = getText(R.string.do_you_want_to_add_the_serial_number_to_the_order).toString();
            newRollToOrderAlertDialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.title_antn)
                    .setTitle(R.string.new_serial_number_read)
                    .setMessage(String.format(message, serialNumber))
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // The field stays set during the call to checkRollAvailabilityOnline, so
                        // no second prompt can open in the meantime.
                        dialog.dismiss();
                        checkRollAvailabilityOnline(serialNumber);
                    }).setNegativeButton(R.string.cancel_title, (dialog, which) -> {
                        dialog.dismiss();
                        newRollToOrderAlertDialog = null;
                    }).setOnCancelListener(dialog -> newRollToOrderAlertDialog = null).show();
        });
    }

    private void checkRollAvailabilityOnline(String serialNumber) {

        // The callback asks the manager whether the serial now fits a line of the picking table;
        // if it does, it is processed like a known read, otherwise an error snackbar and tone
        // follow.
        checkRollAvailabilityOnline(result -> {
            if (pickingDetailManager.isNewRollAvailableInPickingTable(serialNumber)) {
                pickingDetailManager.processSerialNumber(serialNumber, result2 ->
                        runOnUiThread(this::showSuccessfulReading));
            } else {
                showWrongReading(serialNumber);
            }
        }, serialNumber);

        // Cleared once the check has been requested, which allows the next unknown serial to
        // prompt again.
        newRollToOrderAlertDialog = null;
    }

    private void showWrongReading(String serialNumber) {
        String message = getText(R.string.the_serial_number_does_not_correspond_to_the_order).toString();
        // Only the template is upper-cased before formatting, so the inserted serial number keeps
        // its own case.
        message = String.format(message.toUpperCase(), serialNumber);
        showErrorOnSnackbar(message);
        ToneHelper.playErrorSound();
    }

    private void showSuccessfulReading() {
        ToneHelper.playTagFoundSound();
        reloadTextViews();
    }

    /**
     * Posted to the UI thread so reader and sync callbacks can call it; it swaps in a fresh list
     * from the manager and updates the remaining count.
     */
    public void reloadTextViews() {
        runOnUiThread(() -> {
            pickingDetailAdapter.setList(pickingDetailManager.getPickings());
            tagsToReadTextView.setText(pickingDetailManager.getTotalQuantitiesToRead());
        });
    }

    private void locateProduct(String epc) {
        if (!Application.DEVICE_HANDLER.isDeviceInValidState()) {
            return;
        }
        // If this changes the selection, the toggle listener runs setMode for RFID first, and the
        // locate settings below then override its session, power and filter.
        switcherGroup.check(R.id.RFID);
        Application.DEVICE_HANDLER.setTargetEpc(epc, true);
        Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S0);
        locateManager.setTargets(epc, epc);
        Application.DEVICE_HANDLER.setTargetEpc(epc, epc);
        Application.DEVICE_HANDLER.useRfid();
        // Maximum power and session S0 stay in effect until the dialog's dismiss listener calls
        // setMode again.
        Application.DEVICE_HANDLER.setPower(POWER_LEVEL.MAX);
        // Set before the dialog shows, so reads that arrive before it is visible are not counted
        // as picks.
        isLocating = true;
        locateDialog.show();
        locateDialog.enableSound();
        locateDialog.activateSoundForLocated();
    }

    private void cancelPicking() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inventory_cancel_confirm_message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Confirming deletes all local picking data before the screen closes; nothing
                    // is uploaded.
                    pickingDetailManager.deleteAll();
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog confirmationDialog = builder.create();
        confirmationDialog.show();
    }

    private void finishPicking() {
        //Check if all picking quantities has been located
        if (validateFinishingPicking()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.inventory_finish_confirm_message))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    uploadPicking();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog confirmationDialog = builder.create();
        confirmationDialog.show();
    }

    private boolean validateFinishingPicking() {
        // Blocked when any line is unfinished or the table is empty, so an empty order never
        // reaches the upload confirmation.
        if (!pickingDetailManager.wereAllPickingsFinished() ||
                pickingDetailManager.isPickingTableEmpty()) {
            showErrorOnSnackbar(getText(R.string.unable_to_finalize_the_order).toString().toUpperCase());
            return true;
        }
        return false;
    }

    private void showErrorOnSnackbar(final String errorMessage) {
        SnackBarHelper.getSnackbar(findViewById(R.id.main_layout),
                        errorMessage,
                        Snackbar.LENGTH_LONG,
                        R.color.colorError,
                        R.color.white)
                .show();
    }

    /**
     * OK triggers back navigation, which leaves the picking screen after a successful upload.
     */
    private void showSyncOkAlert() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_baseline_check_circle_24)
                .setTitle(R.string.sync_ok_alert)
                .setMessage(R.string.picking_sync_ok_to_server)
                .setPositiveButton(R.string.ok,
                        (dialog, which) -> onBackPressed())
                .show();
    }

    private void uploadPicking() {
        // The spinner stays until the upload reports its total, when onSyncProgressMax swaps it
        // for a horizontal bar; all callbacks share this dialog field.
        dialog = DialogsHelper.getDialog(this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_upload);
        dialog.show();

        BaseSyncActivity.OnSyncFinishedListener listener = message -> {
            // A null message skips the success alert, leaving the user on the screen.
            if (message != null) {
                showSyncOkAlert();
            }
        };

        // Kept because inside the anonymous listener "this" means the listener, not the activity
        // the dialogs need.
        PickingDetailActivity context = this;
        uploadManager.uploadPicking(new UploadManager.OnSyncListener() {
            @Override
            public void onSyncOk(final String message) {
                dialog.dismiss();
                reloadTextViews();
                runOnUiThread(() -> listener.OnSyncFinished(message));
            }

            @Override
            public void onSyncError(final String error) {
                dialog.dismiss();
                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_alert_confirm)
                        .setTitle(R.string.sync_title)
                        .setMessage(error)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }

            @Override
            public void onSyncProgressMax(int max) {
                dialog.dismiss();
                // Replaces the spinner with a bar whose maximum is the reported count;
                // onSyncProgress then sets absolute positions, for example 3 of max 10.
                dialog = DialogsHelper.getDialog(context, ProgressDialog.STYLE_HORIZONTAL, R.string.upload_data, max);
                dialog.show();
            }

            @Override
            public void onSyncProgress(int currentUploaded) {
                dialog.setProgress(currentUploaded);
            }
        });
    }
}
