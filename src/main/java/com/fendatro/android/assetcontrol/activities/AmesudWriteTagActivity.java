/*
 * Writes a new EPC, derived from an item's serial number, onto an RFID tag. A 15-character serial
 * is validated, whether typed, passed in the intent or scanned as a barcode. A locate dialog then
 * searches for the item with RFID in session S0 at medium power. When the dialog's callback runs,
 * the screen switches to write mode in session S1 with a header filter. There, tag reads are
 * grouped into 600 ms windows, and the write button turns active only when exactly one tag is in
 * view. The trigger then writes the EPC, and success is polled every 2 s before the screen returns
 * to barcode mode.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.dialogs.LocateItemDialog;
import com.fendatro.android.assetcontrol.enumerators.POWER_LEVEL;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION_RESULT;
import com.fendatro.android.assetcontrol.helpers.DialogsHelper;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;
import com.fendatro.android.assetcontrol.helpers.SnackBarHelper;
import com.fendatro.android.assetcontrol.helpers.ToneHelper;
import com.fendatro.android.assetcontrol.interfaces.AccessTagListener;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.managers.SerialNumberLocateManager;
import com.fendatro.android.assetcontrol.managers.WriteTagManager;
import com.fendatro.android.assetcontrol.services.RfidService;

public class AmesudWriteTagActivity extends BaseReceiverActivity implements EpcListener, AccessTagListener,
        BarcodeListener, TriggerListener {
    private WriteTagManager writeTagManager;
    /**
     * Set by any successful WRITE result. It is cleared before each write and again after a
     * confirmed one.
     */
    private boolean tagWritten;
    /**
     * True once write mode is set up. Back press and trigger handling depend on it.
     */
    private boolean productFound;
    /**
     * Keeps the 600 ms window loop running. It becomes false when more than one tag is seen and
     * when stopTagTimer runs.
     */
    private boolean readingTag;
    /**
     * Stays true while a window is pending, or while the loop is paused after several tags. Either
     * way, incoming EPCs then start no new window.
     */
    private boolean timerStarted;
    /**
     * Holds the window timer, so cancelWriteProcess can drop any pending windows.
     */
    private Handler handler;
    private AutoCompleteTextView serialNumberTextView;
    private Button writeTagButton;
    private Button button;
    private ProgressDialog writeTagDialog;
    /**
     * TID read back from the tag currently in view.
     */
    private String tagTID;
    private SerialNumberLocateManager locateManager;
    private LocateItemDialog locateDialog;
    /**
     * The trigger writes only while this is true. It is cleared when a write starts and set again
     * when a write is not confirmed.
     */
    private boolean usingRFID;
    /**
     * When true, the lower button rolls back instead of submitting the serial.
     */
    private boolean isCancelButtonEnabled;
    private AlertDialog alertDialogOfMoreThanOneEpc;
    /**
     * Created with the activity on the UI thread, so the confirmation polls it posts run there.
     */
    private final Handler checkTagWritedHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_tag);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.writeTagManager = new WriteTagManager(this);
        serialNumberTextView = findViewById(R.id.serial_number);
        button = findViewById(R.id.write_button);
        button.setOnClickListener(view -> setButton());
        writeTagButton = findViewById(R.id.write_tag_button);
        writeTagButton.setText(R.string.button_read_barcode);
        createMessageAlertDialogOfMoreThanOneEpc();
        locateManager = new SerialNumberLocateManager(this);
        locateDialog = new LocateItemDialog(this, () -> {
            onTriggerReleased();
            runOnUiThread(this::setWriteTag);
        });
        locateDialog.setManager(locateManager);
        setSerialNumberOfOtherActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume returns the reader to barcode mode and stops RFID, even if a locate or
        // write was in progress.
        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            Application.DEVICE_HANDLER.stopRfid();
            Application.DEVICE_HANDLER.useBarcode();
            usingRFID = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Only after write mode has been reached is there scanner state to undo.
        if (productFound) {
            rollback();
        }
        super.onBackPressed();
    }

    private void setButton() {
        if (isCancelButtonEnabled) {
            rollback();
        } else {
            enterSerialNumber();
        }
    }

    private void setSerialNumberOfOtherActivity() {
        Intent intent = getIntent();
        String serialNumber = intent.getStringExtra("serialNumber");

        // A serial passed as the "serialNumber" extra skips typing and goes straight to validation
        // and locating.
        if (serialNumber != null && !serialNumber.isEmpty()) {
            serialNumberTextView.setText(serialNumber);
            enterSerialNumber();
        }
    }

    private void enterSerialNumber() {
        // Nothing happens while the device is in an invalid state. Validation uses the text as
        // typed, but locating gets it uppercased.
        if (!Application.DEVICE_HANDLER.isDeviceInValidState()) {
            return;
        }

        if (validateSerialNumberToRead(serialNumberTextView.getText().toString())) {
            return;
        }

        locateSerialNumber(serialNumberTextView.getText().toString().toUpperCase());
    }

    /**
     * Returns true when the serial is rejected, after showing why. The length check comes first,
     * then the uppercased serial must pass isValidSerialNumberEpc.
     */
    private boolean validateSerialNumberToRead(String serialNumber) {
        if (!writeTagManager.have15CharactersInSize(serialNumber)) {
            runOnUiThread(() -> showErrorOnSnackbar(R.string.have_15_characters_in_size));
            return true;
        } else if (!writeTagManager.isValidSerialNumberEpc(serialNumber.toUpperCase())) {
            runOnUiThread(() -> showErrorOnSnackbar(R.string.non_existent_serial_number));
            return true;
        }

        return false;
    }

    @Override
    public void onBarcodeListened(String barcodeValue, int barcodeType) {
        if (barcodeValue != null && !barcodeValue.isEmpty()) {
            if (validateSerialNumberToRead(barcodeValue)) {
                return;
            }

            // Unlike typed input, a scanned value reaches locating without the device-state check
            // and without uppercasing here, though locateManager uppercases the searched serial.
            runOnUiThread(() -> locateSerialNumber(barcodeValue));
        }
    }

    @Override
    public void onTriggerPressed() {
        if (isActivityDestroyed) {
            return;
        }

        // While the locate dialog is open, the trigger only starts and stops locating.
        if (locateDialog != null && locateDialog.isShowing()) {
            if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
                locateDialog.setLocating(true);
                RfidService.startAction(this);
            }
            return;
        }

        // In write mode, a tag reported in view is written at once. Otherwise RFID restarts, but
        // only when it is stopped and the window loop is still active.
        if (usingRFID && productFound) {
            String serialNumber = writeTagManager.getFieldOfViewTag();
            if (serialNumber != null) {
                usingRFID = false;
                writeTag(serialNumber);
            } else if (!Application.IS_RFID_STARTED && readingTag) {
                RfidService.startAction(this);
            }
        }
    }

    @Override
    public void onTriggerReleased() {
        if (locateDialog != null && locateDialog.isShowing()) {
            if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
                locateDialog.setLocating(false);
                RfidService.stopAction(this);
            }
            return;
        }

        // Release stops RFID in write mode too. In locate mode the stop depends on the device
        // state.
        if (Application.IS_RFID_STARTED) {
            RfidService.stopAction(this);
        }
    }

    /**
     * Returns to barcode entry and clears the serial, timers and write-mode flags.
     */
    private void rollback() {
        cancelWriteProcess();
        stopTagTimer();
        serialNumberTextView.setText("");
        writeTagButton.setText(R.string.button_read_barcode);
        serialNumberTextView.setEnabled(true);
        productFound = false;

        if (Application.IS_RFID_STARTED) {
            Application.DEVICE_HANDLER.stopRfid();
        }

        Application.DEVICE_HANDLER.useBarcode();
        usingRFID = false;
    }

    private void cancelWriteProcess() {
        writeTagButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDisabled));
        isCancelButtonEnabled = false;
        // Drops only the pending 600 ms windows, not the write-confirmation polls.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        serialNumberTextView.setEnabled(true);
        button.setText(R.string.accept);
    }

    private void locateSerialNumber(String serialNumber) {
        setTagWriteView(serialNumber);
        locateManager.setSearchedSerialNumber(serialNumber.toUpperCase());
        // Locating reads every EPC with the filter on, at medium power in session S0, with sound
        // enabled for located hits.
        locateManager.setReadEnabledToReadAllEpc(true);
        Application.USE_FILTER = true;
        Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S0);
        Application.DEVICE_HANDLER.setPower(POWER_LEVEL.MEDIUM);
        Application.DEVICE_HANDLER.useRfid();
        locateDialog.show();
        locateDialog.enableSound();
        locateDialog.activateSoundForLocated();
    }

    private void setTagWriteView(String serialNumber) {
        serialNumberTextView.setText(serialNumber);
        writeTagButton.setEnabled(true);
        serialNumberTextView.setEnabled(false);
        button.setText(R.string.cancel_title);
    }

    private void setWriteTag() {
        String serialNumber = locateManager.getSearchedSerialNumber();
        generateTargetTag(serialNumber);
        generateTagToWrite(serialNumber);
        // Clearing the field of view keeps tags seen while locating from counting toward the
        // one-tag check.
        writeTagManager.clearFieldOfView();
        // Write-mode reading uses the configured power, session S1 and the header filter, which
        // differs from the locating setup.
        Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForReadingInWriting());
        Application.USE_FILTER = true;
        Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S1);
        Application.DEVICE_HANDLER.applyHeaderFilter();
        Application.DEVICE_HANDLER.useRfid();
        usingRFID = true;
        readingTag = true;
        productFound = true;
        isCancelButtonEnabled = true;
        writeTagButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDisabled));
        writeTagButton.setText(getString(R.string.write_tag_write_button_put_tag_near));
    }

    public void generateTargetTag(String serialNumber) {
        writeTagManager.setGeneratedEPCTarget(serialNumber);
    }

    public void generateTagToWrite(String serialNumber) {
        writeTagManager.setGeneratedEPCToWrite(EpcHelper.getEpcBySerialNumber(serialNumber));
    }

    @Override
    public void onEpcListened(String epc, String rssi) {
        if (locateDialog != null && locateDialog.isShowing()) {
            locateDialog.handleEpc(epc, rssi);
        } else {
            // Only the first EPC received outside locating starts a window. Later ones just add to
            // the field of view. The flag is checked on the UI thread, where startTagTimer sets it.
            runOnUiThread(() -> {
                if (!timerStarted) {
                    // Runs on the UI thread, so this check and the flag set in startTagTimer do
                    // not race.
                    startTagTimer();
                }
            });

            writeTagManager.addTagToFieldOfView(epc);
        }
    }

    private void startTagTimer() {
        // The flag is set even when reading is off, so new EPCs start no window until the warning
        // dialog's OK restarts the loop.
        timerStarted = true;

        if (!readingTag) {
            return;
        }

        handler = new Handler();
        // After 600 ms the field of view is checked. With 1 tag, the button becomes active and the
        // loop stops, and the next EPC starts a new window. With 0 tags, the view is cleared and
        // another window starts. With 3 tags, reading stops and the warning dialog waits for OK.
        handler.postDelayed(() -> {
            int quantityTag = writeTagManager.getFieldOfViewQty();
            if (quantityTag == 1) {
                writeTagButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                writeTagButton.setText(R.string.write_tag_write_button);
                handler.removeCallbacksAndMessages(null);
                timerStarted = false;
            } else {
                writeTagButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDisabled));
                writeTagButton.setText(getString(R.string.write_tag_write_button_put_tag_near));
                if (quantityTag > 1) {
                    readingTag = false;
                    showMessageOfMoreThanOneEpc();
                }
                writeTagManager.clearFieldOfView();
                if (readingTag) {
                    startTagTimer();
                }
            }

        }, 600);
    }

    private void showMessageOfMoreThanOneEpc() {
        // The dialog is shown at most once at a time, even if several windows see more than one
        // tag.
        if (!alertDialogOfMoreThanOneEpc.isShowing()) {
            alertDialogOfMoreThanOneEpc.show();
        }
    }

    private void createMessageAlertDialogOfMoreThanOneEpc() {
        // The dialog is built once and reused. Its OK button resumes reading with an empty field
        // of view.
        alertDialogOfMoreThanOneEpc = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_expired_alert)
                .setTitle(R.string.more_than_one_label_was_read)
                .setMessage(R.string.description_more_than_one_label_was_read)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    readingTag = true;
                    writeTagManager.clearFieldOfView();
                    startTagTimer();
                }).setCancelable(false).create();
    }

    /**
     * Pending window callbacks are not removed here. One that still runs sees readingTag false and
     * does not reschedule.
     */
    private void stopTagTimer() {
        readingTag = false;
        timerStarted = false;
    }

    private void writeTag(String epc) {
        // Reading stops and power goes to maximum before the write. The tag in view is the target,
        // and the stored generated EPC is the new value.
        stopTagTimer();
        String serialNumberToLocate = writeTagManager.getGeneratedEPCToWrite();
        Application.DEVICE_HANDLER.stopRfid();
        Application.DEVICE_HANDLER.setPower(POWER_LEVEL.MAX);
        runOnUiThread(() -> {
            // Confirmation polling starts just before the write is issued. A late result of an
            // earlier write must not confirm this one.
            tagWritten = false;
            startCheckTagWrittenTimer(0);
            writeTagDialog = DialogsHelper.getDialog(this, ProgressDialog.STYLE_SPINNER, R.string.write_tag_waiting, 0);
            writeTagDialog.show();
            Application.DEVICE_HANDLER.write(epc, null, serialNumberToLocate, false, true);
        });
    }

    private void startCheckTagWrittenTimer(int i) {
        Runnable runnable = () -> {
            // Polls every 2 s with i from 0 to 5. The write is confirmed if tagWritten is true at
            // any check, and the sixth check, at 12 s, gives up.
            if (tagWritten || i >= 5) {
                writeTagDialog.dismiss();
                writeTagDialog.closeOptionsMenu();
                if (tagWritten) {
                    writeTagButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDisabled));
                    writeTagButton.setText(R.string.button_read_barcode);
                    writeTagButton.setEnabled(false);
                    SnackBarHelper.getSnackbar(findViewById(R.id.main_layout), getString(R.string.write_tag_success_write), Snackbar.LENGTH_LONG,
                            R.color.colorSuccess, R.color.white).show();

                    ProgressDialog dialog = DialogsHelper.getDialog(this, ProgressDialog.STYLE_SPINNER,
                            R.string.acra_notification_text, 0);
                    dialog.show();

                    // Clearing the flag at once keeps a later poll from reading this write as a
                    // new success.
                    tagWritten = false;
                    tagTID = tagTID == null || tagTID.isEmpty() ? "-" : tagTID;

                    setTagWritten(dialog);
                    ToneHelper.playTagFoundSound();
                    resetToWriteTag();
                } else {
                    SnackBarHelper.getSnackbar(findViewById(R.id.main_layout), getString(R.string.write_tag_cannot_write), Snackbar.LENGTH_LONG,
                            R.color.colorError, R.color.white).show();
                    // On failure productFound stays true, so the next trigger press can retry the
                    // write.
                    usingRFID = true;
                }
            } else {
                startCheckTagWrittenTimer(i + 1);
            }
        };

        checkTagWritedHandler.postDelayed(runnable, 2000);
    }

    private void resetToWriteTag() {
        // Returns to barcode mode after a confirmed write and prompts for the next serial.
        cancelWriteProcess();
        serialNumberTextView.setText("");
        writeTagButton.setText(R.string.trigger_to_read_serial_number);

        if (Application.IS_RFID_STARTED) {
            Application.DEVICE_HANDLER.stopRfid();
        }

        Application.DEVICE_HANDLER.useBarcode();
        usingRFID = false;
    }

    @Override
    public void onAccessTagListened(String rfidValue, String TID, TAG_ACCESS_OPERATION accessTagStatus, TAG_ACCESS_OPERATION_RESULT accessTagResult) {
        // Any successful WRITE sets the flag, whichever tag reported it. A TID is stored only for
        // the tag currently in view.
        if (accessTagStatus == TAG_ACCESS_OPERATION.WRITE && accessTagResult == TAG_ACCESS_OPERATION_RESULT.OK) {
            tagWritten = true;
        }

        if (rfidValue.equalsIgnoreCase(writeTagManager.getFieldOfViewTag()) && accessTagStatus == TAG_ACCESS_OPERATION.READ_TID
                && accessTagResult == TAG_ACCESS_OPERATION_RESULT.OK) {
            tagTID = TID;
        }
    }

    private void setTagWritten(Dialog dialog) {
        // Clears the generated EPC and TID, so the next write must go through setWriteTag again.
        writeTagManager.setGeneratedEPCToWrite("");
        tagTID = "";
        runOnUiThread(() -> {
            dialog.dismiss();
            dialog.closeOptionsMenu();
        });
    }

    private void showErrorOnSnackbar(int message) {
        Snackbar snackbar = SnackBarHelper.getSnackbar(findViewById(R.id.main_layout), getString(message), Snackbar.LENGTH_LONG,
                R.color.colorError, R.color.white);
        snackbar.show();
    }
}
