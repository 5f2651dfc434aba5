/*
 * Locates one tag from a typed serial number. The entry is forced to upper case, stored in the
 * manager, and checked for 15 characters and a matching EPC; only then does the locate dialog open
 * with sound. While it shows, holding the trigger runs reads and each EPC heard is passed to the
 * dialog, and releasing the trigger stops them. onResume applies session S0 and the localization
 * power.
 */
package com.fendatro.android.assetcontrol.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.dialogs.LocateItemDialog;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.helpers.SnackBarHelper;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.managers.SerialNumberLocateManager;
import com.fendatro.android.assetcontrol.services.RfidService;

public class SerialNumberLocateActivity extends BaseReceiverActivity implements EpcListener, TriggerListener {
    private EditText serialNumberEditText;

    private LocateItemDialog locateDialog;
    private SerialNumberLocateManager locateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_number);

        Button locateButton = findViewById(R.id.locate_button);
        serialNumberEditText = findViewById(R.id.searchedSerialNumber);
        // The filter upper-cases typed text, matching the upper-cased value stored in the manager.
        serialNumberEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        locateButton.setOnClickListener(v -> locateProduct());

        locateManager = new SerialNumberLocateManager(this);
        locateDialog = new LocateItemDialog(this);
        locateDialog.setManager(locateManager);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the session and power are set here; useRfid is called later in locateProduct, once
        // a valid serial number is entered.
        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            Application.USE_FILTER = true;
            Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S0);
            Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForLocalization());
        }
    }

    @Override
    public void onTriggerPressed() {
        if (isActivityDestroyed)
            return;

        // Reads run only while the trigger is held: a press marks the dialog as locating and
        // starts the service, and the release below undoes both.
        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            locateDialog.setLocating(true);
            RfidService.startAction(this);
        }
    }

    @Override
    public void onTriggerReleased() {
        if (isActivityDestroyed)
            return;

        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            locateDialog.setLocating(false);
            RfidService.stopAction(this);
        }
    }

    @Override
    public void onEpcListened(String epc, String rssi) {
        // Reader callbacks that arrive after the activity is destroyed are ignored.
        if (isActivityDestroyed)
            return;

        if (locateDialog != null && locateDialog.isShowing())
            locateDialog.handleEpc(epc, rssi);
    }

    private void cancelProcess() {
        Application.DEVICE_HANDLER.stopRfid();
    }

    private void locateProduct() {
        if (!Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        // Must come before validation, because isValidSerialNumberEpc takes no argument and checks
        // the value stored here.
        setSerialNumberFromEditText();

        // A true result means the entry is invalid; the error is already shown, so nothing is
        // started.
        if (validateSerialNumberToRead())
            return;

        Application.DEVICE_HANDLER.useRfid();
        locateDialog.show();
        locateDialog.enableSound();
        locateDialog.activateSoundForLocated();
    }

    private void setSerialNumberFromEditText() {
        locateManager.setSearchedSerialNumber(serialNumberEditText.getText().toString().toUpperCase());
    }

    private boolean validateSerialNumberToRead() {
        String serialNumberToRead = serialNumberEditText.getText().toString();

        // Length is checked on the raw field text; for example, a 14-character entry fails here
        // before the EPC lookup runs.
        if (!locateManager.have15CharactersInSize(serialNumberToRead)) {
            showErrorOnSnackbar(R.string.have_15_characters_in_size);
            return true;
        }

        if (!locateManager.isValidSerialNumberEpc()) {
            showErrorOnSnackbar(R.string.non_existent_serial_number);
            return true;
        }

        return false;
    }

    private void showErrorOnSnackbar(int stringId) {
        SnackBarHelper.getSnackbar(findViewById(R.id.main_layout), getString(stringId), Snackbar.LENGTH_LONG, R.color.colorError, R.color.white).show();
    }
}
