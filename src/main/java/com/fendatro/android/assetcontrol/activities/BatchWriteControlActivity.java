/*
 * Lets the user type or scan a batch number, download its write-control data, and open the detail
 * screen if any rolls came back. Typed text is upper-cased, and the locate button only shows for
 * non-blank input. A scan fills the field through EpcHelper. Locate calls the inherited
 * downloadBatchWriteControl, whose completion runs checkIfRollsExists against the local table.
 */
package com.fendatro.android.assetcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.managers.BatchWriteControlManager;
import com.fendatro.android.assetcontrol.managers.DownloadManager;
import com.fendatro.android.assetcontrol.managers.UploadManager;

public class BatchWriteControlActivity extends BaseReceiverActivity implements BarcodeListener {

    private EditText batchNumberEditText;

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_write_control);

        Button locateButton = findViewById(R.id.locate_button);
        batchNumberEditText = findViewById(R.id.batchNumber);
        // AllCaps upper-cases typed text as it enters the field.
        batchNumberEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        locateButton.setOnClickListener(view -> downloadBatchWriteControl());
        // Hidden at start because the field begins empty; the watcher below toggles it.
        locateButton.setVisibility(View.GONE);

        batchNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed, so whitespace-only input such as "   " counts as empty and
                // keeps the button hidden.
                if (s.toString().trim().length() == 0) {
                    locateButton.setVisibility(View.GONE);
                } else {
                    locateButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The sync methods of the base class need downloadManager and uploadManager, and both are
     * built fresh on each resume. Barcode reading is turned on only when the device handler
     * reports a valid state.
     */
    @Override
    public void onResume() {
        super.onResume();
        downloadManager = new DownloadManager(this);
        uploadManager = new UploadManager(this);

        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            Application.DEVICE_HANDLER.useBarcode();
        }
    }

    @Override
    public void onBarcodeListened(String readedCode, int barcodeType) {
        // Null or empty reads are ignored.
        if (readedCode != null && !readedCode.isEmpty()) {
            String batchNumber = EpcHelper.getBatchNumber(readedCode);
            // setText goes through runOnUiThread, and the extracted value is upper-cased to match
            // typed input.
            runOnUiThread(() -> batchNumberEditText.setText(batchNumber.toUpperCase()));
        }
    }

    private void downloadBatchWriteControl() {
        // The completion ignores the response and inspects the local table instead.
        downloadBatchWriteControl(response -> checkIfRollsExists(), batchNumberEditText.getText().toString().toUpperCase());
    }

    private void checkIfRollsExists() {
        BatchWriteControlManager batchWriteControlManager = new BatchWriteControlManager(this);
        // An empty table after the download means the batch had no rolls to control, so the field
        // is cleared and the user is told.
        if (batchWriteControlManager.isBatchWriteControlTableEmpty()) {
            batchNumberEditText.setText("");
            showSyncErrorAlert();
        } else {
            goToBatchWriteControlDetailActivity();
        }
    }

    private void goToBatchWriteControlDetailActivity() {
        startActivity(new Intent(getApplicationContext(), BatchWriteControlDetailActivity.class));
        // finish removes this screen, so going back from the detail screen does not return here.
        finish();
    }

    private void showSyncErrorAlert() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_expired_alert)
                .setTitle(R.string.app_name)
                .setMessage(R.string.the_batch_number_entered_not_have_rolls_to_control)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

}
