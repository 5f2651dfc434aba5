/*
 * Shows the reader antenna settings (power level, Tari, link profile and tag population) and
 * prefills them from static values held on Application. onActivityCreated fills the controls, and
 * it picks the tag population choices from the device model reported by
 * Application.DEVICE_HANDLER. On back press, isSettingsChanged compares the controls with those
 * stored values. If something changed and a tag population is selected, the host
 * SettingsDetailActivity is asked to send the antenna configuration command; otherwise it simply
 * goes back. The fragment itself never writes to the Application values.
 */
package com.fendatro.android.assetcontrol.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.activities.BaseReceiverActivity;
import com.fendatro.android.assetcontrol.activities.SettingsDetailActivity;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.Constants;

import java.util.ArrayList;
import java.util.Map;

public class AntennaSettingsFragment extends BackPressedFragment implements AdapterView.OnItemSelectedListener {

    // Controls
    private EditText powerLevel;
    private EditText tari;
    private Spinner linkProfileSpinner;
    private Spinner tagPopulationSpinner;

    private ArrayAdapter<CharSequence> tagPopulationAdapter;
    private ArrayAdapter<String> linkAdapter;

    /**
     * Backing list for the link profile spinner, filled from Application.LINKED_PROFILES each time
     * onActivityCreated runs.
     */
    ArrayList<String> linkedProfiles = new ArrayList<>();

    public AntennaSettingsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_antenna_settings, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        ActionBar actionBar = compatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_antenna_settings);
        }

        // Views are looked up on the host activity rather than on the fragment's view. This works
        // only once the fragment's view is attached, which is why it runs in onActivityCreated.
        powerLevel = compatActivity.findViewById(R.id.powerLevel);
        tari = compatActivity.findViewById(R.id.tari);

        linkProfileSpinner = compatActivity.findViewById(R.id.linkProfile);

        // When no profiles are held, the spinner gets an empty list and has no selection, which
        // later makes isSettingsChanged skip the power and Tari comparison.
        if (Application.LINKED_PROFILES != null) {
            linkedProfiles.addAll(Application.LINKED_PROFILES);
        }

        linkAdapter = new ArrayAdapter<String>(compatActivity, R.layout.spinner_small_font, linkedProfiles);
        linkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        linkProfileSpinner.setAdapter(linkAdapter);

        // An empty stored power level leaves the field blank, and isSettingsChanged then skips the
        // power and Tari comparison entirely.
        if(Application.ANTENNA_POWER_LEVEL.isEmpty() == false ) {
            powerLevel.setText(Application.ANTENNA_POWER_LEVEL);
        } else {
            powerLevel.setText("");
        }

        if(Application.TARI.isEmpty() == false ) {
            tari.setText(Application.TARI);
        } else {
            tari.setText("");
        }

        // -1 marks "no stored profile". Otherwise the stored index is turned into its display
        // text, and that text's position in the adapter becomes the selection.
        if(Application.ANTENNA_LINK_PROFILE_INDEX != -1 && Application.LINKED_PROFILES_WITH_INDEX.isEmpty() == false ) {
            String spinnerText = Application.LINKED_PROFILES_WITH_INDEX.get(Application.ANTENNA_LINK_PROFILE_INDEX);
            linkProfileSpinner.setSelection(linkAdapter.getPosition(spinnerText));
        }

        // Each model group gets its own resource array of allowed tag population values, so the
        // spinner only offers values listed for the connected model.
        switch (Application.DEVICE_HANDLER.getModel()) {
            case RFD8500:
                tagPopulationAdapter = ArrayAdapter.createFromResource(compatActivity, R.array.tag_population_array_rfd8500, R.layout.custom_spinner_layout);
                break;
            case RFD2000:
            case MC333R:
            case RFD40:
            case MC3300XR:
                tagPopulationAdapter = ArrayAdapter.createFromResource(compatActivity, R.array.tag_population_array_rfd2000, R.layout.custom_spinner_layout);
                break;
            case TC20:
                tagPopulationAdapter = ArrayAdapter.createFromResource(compatActivity, R.array.tag_population_array_tc20, R.layout.custom_spinner_layout);
                break;
            case ALRH450:
                tagPopulationAdapter = ArrayAdapter.createFromResource(compatActivity, R.array.tag_population_array_alrh450, R.layout.custom_spinner_layout);
                break;
            default:
                break;
        }
        tagPopulationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tagPopulationSpinner = compatActivity.findViewById(R.id.tagPopulation);
        tagPopulationSpinner.setAdapter(tagPopulationAdapter);
        // The numeric setting becomes text so it can match an adapter entry, e.g. 100 becomes
        // "100", and the spinner then selects that entry.
        String spinnerText = Application.TAG_POPULATION + "";
        tagPopulationSpinner.setSelection(tagPopulationAdapter.getPosition(spinnerText));
        // The listener callbacks below do nothing; the selected value is only read when back is
        // pressed.
        tagPopulationSpinner.setOnItemSelectedListener(this);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The host activity must be a SettingsDetailActivity, or the cast throws. If a change is
     * found, the command is sent only when a tag population is selected. A power or Tari change
     * alone, with no population selected, just goes back without sending.
     */
    @Override
    public void onBackPressed() {
        if (isSettingsChanged()) {
            if (tagPopulationSpinner.getSelectedItem() != null) {
                ((SettingsDetailActivity) getActivity()).sendAntennaConfigCommand();
            } else {
                ((SettingsDetailActivity) getActivity()).callBackPressed();
            }
        } else {
            ((SettingsDetailActivity) getActivity()).callBackPressed();
        }
    }

    /**
     * Power and Tari are checked only when both stored values are non-empty. An empty field then
     * posts a failure notification and does not mark a change. Both are compared as
     * case-insensitive text, so "30" and "30.0" count as different. Tag population is compared,
     * as an integer parsed from the spinner text, when the spinner has a selection.
     */
    private boolean isSettingsChanged() {

        boolean isSettingsChanged = false;

        // Power and Tari are compared only after the link profile spinner has a selection. The
        // link profile itself is never compared.
        if (Application.ANTENNA_POWER_LEVEL.isEmpty() == false && Application.TARI.isEmpty() == false) {
            //Check that all controls have a correct value
            if (powerLevel != null && !powerLevel.getText().toString().isEmpty() && tari != null && !tari.getText().toString().isEmpty()) {
                if (linkProfileSpinner.getSelectedItem() != null) {
                    //Check if the value of the controls changed
                    if (!powerLevel.getText().toString().equalsIgnoreCase(Application.ANTENNA_POWER_LEVEL) ||
                            !tari.getText().toString().equalsIgnoreCase(Application.TARI)) {

                        isSettingsChanged = true;
                    }
                }
            } else {
                // The notification cast requires the host activity to be a BaseReceiverActivity.
                Activity activity = getActivity();//Get caller activity
                ((BaseReceiverActivity) activity).sendNotification(Constants.ACTION_READER_STATUS_OBTAINED, getString(R.string.status_failure_message)+"\n"+getString(R.string.error_empty_fields_antenna_config));
            }
        }

        //Check if the value of the controls changed
        if (tagPopulationSpinner.getSelectedItem() != null && Application.TAG_POPULATION != Integer.parseInt(tagPopulationSpinner.getSelectedItem().toString()))
            isSettingsChanged = true;

        // The tag population check runs whatever the power and Tari branch decided. For example, a
        // stored population of 100 with "200" selected returns true even when power and Tari
        // match. parseInt throws NumberFormatException if the selected entry is not a plain
        // integer.
        return isSettingsChanged;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Reverse lookup by linear scan: it returns the first key, in the map's keySet iteration
     * order, whose value equals the given value, or null if no value matches. Every value must be
     * non-null, since equals is called on each one.
     */
    public static Object getKeyFromValue(Map map, Object value) {
        for (Object key : map.keySet()) {
            if (map.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

}
