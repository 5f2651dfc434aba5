/*
 * Shows one power-level drop-down per reader operation, loads each from
 * Application.CONFIG_INFO.POWER_CONFIG, and writes all of them back when the user navigates back.
 * The flow runs in order: onCreateView inflates the layout, onActivityCreated sets the title,
 * fills the eleven spinners through loadPowerSettings, then hands each row's views to enableField,
 * and onBackPressed calls save before delegating to the host activity. Spinner positions and
 * stored values are converted through POWER_LEVEL.getPosition when loading and
 * POWER_LEVEL.getByPosition when saving, so both directions depend on the same position mapping.
 */
package com.fendatro.android.assetcontrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.activities.SettingsDetailActivity;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.Constants;
import com.fendatro.android.assetcontrol.enumerators.POWER_LEVEL;
import com.fendatro.android.assetcontrol.enumerators.SYSTEM_MODULE;

/**
 * Settings screen that is left through onBackPressed, which is where the selected values are
 * persisted; no other method here saves them.
 */
public class PowerSettingsFragment extends BackPressedFragment {

    /**
     * One spinner per configurable operation; each stays null until loadPowerSettings assigns it,
     * and save dereferences every one of them.
     */
    private Spinner powerAuditSpinner,
        powerConsultSpinner,
        powerLocalizationSpinner,
        powerShippingSpinner,
        powerReceptionSpinner,
        powerReadingInWritingSpinner,
        powerReadingInPickingSpinner,
        powerQuickReadSpinner,
        powerControlRead,
        powerBatchWriteControlSpinner,
        powerBatchWriteInspectionSpinner;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public PowerSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_power_settings, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // activity is an inherited field; loadPowerSettings needs it as the adapter context and
        // onBackPressed casts it, so it must be assigned before both run.
        activity = (AppCompatActivity) getActivity();

        if (activity != null) {

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.title_power_settings);
            }
        }

        // Must run before the user can press back, since save reads the selected position of every
        // spinner and would throw a NullPointerException on any that was never assigned.
        loadPowerSettings();

        enableFields();
    }

    @Override
    public void onBackPressed() {
        // Saving happens before the host handles the back press, while the spinners still hold the
        // user's choices; the cast throws ClassCastException if this fragment is hosted by any
        // activity other than SettingsDetailActivity.
        save();
        ((SettingsDetailActivity) activity).callBackPressed();
    }

    private void loadPowerSettings() {

        // A single adapter built from power_level_array backs all eleven spinners, so an item's
        // index in that array is the position that POWER_LEVEL.getPosition returns and
        // POWER_LEVEL.getByPosition reads back; reordering the array changes which level every
        // stored value maps to.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
            .createFromResource(activity, R.array.power_level_array,
                R.layout.custom_spinner_layout);
        // Closed spinners use custom_spinner_layout, while the open list uses the platform's
        // standard drop-down row.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Initialize audit spinner.
        powerAuditSpinner = (Spinner) findViewById(R.id.spinner_power_audit);
        powerAuditSpinner.setAdapter(adapter);
        // Each spinner starts on the position of its currently stored level, so opening and
        // leaving the screen without changes saves the same values again.
        powerAuditSpinner.setSelection(POWER_LEVEL.getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForAudit()));

        // Initialize consult spinner.
        powerConsultSpinner = (Spinner) findViewById(R.id.spinner_power_consult);
        powerConsultSpinner.setAdapter(adapter);
        powerConsultSpinner.setSelection(POWER_LEVEL.getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForConsult()));

        // Initialize localization spinner.
        powerLocalizationSpinner = (Spinner) findViewById(R.id.spinner_power_localization);
        powerLocalizationSpinner.setAdapter(adapter);
        powerLocalizationSpinner.setSelection(POWER_LEVEL.getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForLocalization()));

        // Initialize shipping spinner.
        powerShippingSpinner = (Spinner) findViewById(R.id.spinner_power_shipping);
        powerShippingSpinner.setAdapter(adapter);
        powerShippingSpinner.setSelection(POWER_LEVEL.getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForShipping()));

        // Initialize reception spinner.
        powerReceptionSpinner = (Spinner) findViewById(R.id.spinner_power_reception);
        powerReceptionSpinner.setAdapter(adapter);
        powerReceptionSpinner.setSelection(POWER_LEVEL.getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForReception()));

        // Initialize reading in writing spinner.
        powerReadingInWritingSpinner = (Spinner) findViewById(R.id.spinner_power_reading_in_writing);
        powerReadingInWritingSpinner.setAdapter(adapter);
        powerReadingInWritingSpinner.setSelection(POWER_LEVEL
            .getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForReadingInWriting()));

        // Initialize reading in picking spinner.
        powerReadingInPickingSpinner = (Spinner) findViewById(R.id.spinner_power_reading_in_picking);
        powerReadingInPickingSpinner.setAdapter(adapter);
        powerReadingInPickingSpinner.setSelection(POWER_LEVEL
            .getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForReadingInPicking()));

        // Initialize Quick read spinner.
        powerQuickReadSpinner = (Spinner) findViewById(R.id.spinner_power_quick_read);
        powerQuickReadSpinner.setAdapter(adapter);
        powerQuickReadSpinner.setSelection(POWER_LEVEL
            .getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForQuickRead()));

        // Initialize Control read spinner.
        powerControlRead = (Spinner) findViewById(R.id.spinner_power_control_read);
        powerControlRead.setAdapter(adapter);
        powerControlRead.setSelection(POWER_LEVEL
            .getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForControlRead()));

        // Initialize power batch write control spinner.
        powerBatchWriteControlSpinner = (Spinner) findViewById(R.id.spinner_power_batch_write_control);
        powerBatchWriteControlSpinner.setAdapter(adapter);
        powerBatchWriteControlSpinner.setSelection(POWER_LEVEL
            .getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForReadingInBatchWriteControl()));

        // Initialize power batch write inspection spinner.
        powerBatchWriteInspectionSpinner = (Spinner) findViewById(R.id.spinner_power_batch_write_inspection);
        powerBatchWriteInspectionSpinner.setAdapter(adapter);
        powerBatchWriteInspectionSpinner.setSelection(POWER_LEVEL
            .getPosition(Application.CONFIG_INFO.POWER_CONFIG.getPowerForReadingInBatchWriteInspection()));
    }

    private void enableFields() {

        // The audit row is the only one tied to two modules at once and the only one that passes
        // no divider id.
        enableField(new SYSTEM_MODULE[]{SYSTEM_MODULE.STOCK_AUDIT,
            SYSTEM_MODULE.GENERAL_AUDIT}, R.id.text_audit, R.id.spinner_power_audit);

        enableField(SYSTEM_MODULE.CONSULT, R.id.divider_consult,
            R.id.text_consult, R.id.spinner_power_consult);

        enableField(SYSTEM_MODULE.LOCALIZATION, R.id.divider_localization,
            R.id.text_localization, R.id.spinner_power_localization);

        enableField(SYSTEM_MODULE.SHIPPING, R.id.divider_shipping,
            R.id.text_shipping, R.id.spinner_power_shipping);

        enableField(SYSTEM_MODULE.RECEPTION, R.id.divider_reception,
            R.id.text_reception, R.id.spinner_power_reception);

        enableField(SYSTEM_MODULE.WRITE_TAG, R.id.divider_reading_in_writing,
            R.id.text_reading_in_writing,
            R.id.spinner_power_reading_in_writing);

        enableField(SYSTEM_MODULE.PICKING, R.id.divider_reading_in_picking,
            R.id.text_reading_in_picking,
            R.id.spinner_power_reading_in_picking);

        enableField(SYSTEM_MODULE.QUICK_READ, R.id.divider_quick_read,
            R.id.text_quick_read, R.id.spinner_power_quick_read);

        enableField(SYSTEM_MODULE.CONTROL_READ, R.id.divider_control_read,
            R.id.text_control_read, R.id.spinner_power_control_read);

        enableField(SYSTEM_MODULE.BATCH_WRITE_CONTROL, R.id.divider_power_batch_write_control,
            R.id.text_power_batch_write_control, R.id.spinner_power_batch_write_control);

        // This row passes SYSTEM_MODULE.BATCH_WRITE_CONTROL, the same module as the row above,
        // together with the inspection divider, text and spinner ids.
        enableField(SYSTEM_MODULE.BATCH_WRITE_CONTROL, R.id.divider_power_batch_write_inspection,
            R.id.text_power_batch_write_inspection, R.id.spinner_power_batch_write_inspection);

        // Placed after all the general calls, so for this client the shipping views get a second
        // enableField call keyed on STOCK_AUDIT, which comes after the earlier SHIPPING call for
        // the same views.
        if (Application.isClient(Constants.CLIENT_FINOCHIETTO)) {
            enableField(SYSTEM_MODULE.STOCK_AUDIT, R.id.divider_shipping,
                R.id.text_shipping, R.id.spinner_power_shipping);
        }
    }

    public void save() {

        // Each selected position is turned back into a level with getByPosition; the seventh
        // argument comes from the quick-read spinner and the eighth from the picking spinner, the
        // reverse of their order in loadPowerSettings, so check the argument order when editing
        // either method.
        Application.CONFIG_INFO.POWER_CONFIG
            .save(POWER_LEVEL.getByPosition(powerAuditSpinner.getSelectedItemPosition()),
                POWER_LEVEL.getByPosition(powerConsultSpinner.getSelectedItemPosition()),
                POWER_LEVEL.getByPosition(powerLocalizationSpinner.getSelectedItemPosition()),
                POWER_LEVEL.getByPosition(powerShippingSpinner.getSelectedItemPosition()),
                POWER_LEVEL.getByPosition(powerReceptionSpinner.getSelectedItemPosition()),
                POWER_LEVEL.getByPosition(powerReadingInWritingSpinner.getSelectedItemPosition()),
                POWER_LEVEL.getByPosition(powerQuickReadSpinner.getSelectedItemPosition()),
                POWER_LEVEL.getByPosition(powerReadingInPickingSpinner.getSelectedItemPosition()),
                POWER_LEVEL.getByPosition(powerControlRead.getSelectedItemPosition()),
                POWER_LEVEL.getByPosition(powerBatchWriteControlSpinner.getSelectedItemPosition()),
                POWER_LEVEL.getByPosition(powerBatchWriteInspectionSpinner.getSelectedItemPosition()));
    }
}
