package com.fendatro.android.assetcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.Constants;
import com.fendatro.android.assetcontrol.devices.Device;
import com.fendatro.android.assetcontrol.fragments.AntennaSettingsFragment;
import com.fendatro.android.assetcontrol.fragments.BackPressedFragment;
import com.fendatro.android.assetcontrol.fragments.PowerSettingsFragment;
import com.fendatro.android.assetcontrol.fragments.ReadersListFragment;
import com.fendatro.android.assetcontrol.fragments.RegulatorySettingsFragment;
import com.fendatro.android.assetcontrol.fragments.SelectModelFragment;

/**
 * Reader settings. It shows the settings entry given by the extra settingItemId: 0 lists the
 * entries (reader model and readers, power, antenna, regulatory), the others show one settings
 * fragment. Back goes to the fragment shown, which calls callBackPressed when it is done; that
 * returns to the entry the screen was opened with, or leaves it.
 */
public class SettingsDetailActivity extends BaseReceiverActivity {

    private static final int ITEM_SETTINGS = 0;
    private static final int ITEM_SELECT_MODEL = 1;
    private static final int ITEM_READERS_LIST = 2;
    private static final int ITEM_POWER = 3;
    private static final int ITEM_ANTENNA = 4;
    private static final int ITEM_REGULATORY = 5;

    private int startItemId;
    private int settingItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_detail);

        startItemId = getIntent().getIntExtra(Constants.SETTING_ITEM_ID, ITEM_SETTINGS);
        showSetting(startItemId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        startItemId = intent.getIntExtra(Constants.SETTING_ITEM_ID, ITEM_SETTINGS);
        showSetting(startItemId);
    }

    /**
     * Buttons of the settings entries (android:onClick).
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_settings_model:
                showSetting(ITEM_SELECT_MODEL);
                break;
            case R.id.button_settings_power:
                showSetting(ITEM_POWER);
                break;
            case R.id.button_settings_antenna:
                showSetting(ITEM_ANTENNA);
                break;
            case R.id.button_settings_regulatory:
                showSetting(ITEM_REGULATORY);
                break;
        }
    }

    /**
     * Shows the entries list (item 0) or the fragment of a settings entry.
     */
    private void showSetting(int itemId) {
        settingItemId = itemId;

        Fragment fragment;
        switch (itemId) {
            case ITEM_SELECT_MODEL:
                fragment = new SelectModelFragment();
                break;
            case ITEM_READERS_LIST:
                fragment = new ReadersListFragment();
                break;
            case ITEM_POWER:
                fragment = new PowerSettingsFragment();
                break;
            case ITEM_ANTENNA:
                fragment = new AntennaSettingsFragment();
                break;
            case ITEM_REGULATORY:
                fragment = new RegulatorySettingsFragment();
                break;
            default:
                fragment = null;
                break;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            transaction.replace(R.id.settings_container, fragment);
        } else if (getCurrentFragment() != null) {
            transaction.remove(getCurrentFragment());
        }
        transaction.commitNow();

        findViewById(R.id.settings_menu).setVisibility(fragment == null ? View.VISIBLE : View.GONE);
        if (fragment == null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.title_settings);
            }
            // Antenna and regulatory settings show and change the connected reader's values.
            boolean connected = Application.DEVICE_HANDLER.isDeviceInValidState();
            findViewById(R.id.button_settings_antenna).setEnabled(connected);
            findViewById(R.id.button_settings_regulatory).setEnabled(connected);
        }
    }

    private Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentById(R.id.settings_container);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BackPressedFragment) {
            ((BackPressedFragment) fragment).onBackPressed();
        } else {
            callBackPressed();
        }
    }

    /**
     * Leaves the settings entry shown: back to the entry the screen was opened with, or out of the
     * screen.
     */
    public void callBackPressed() {
        if (settingItemId != startItemId) {
            showSetting(startItemId);
        } else {
            super.onBackPressed();
        }
    }

    public void goToReadersList() {
        showSetting(ITEM_READERS_LIST);
    }

    /**
     * Sends the antenna fields to the reader. An empty field keeps the reader's value.
     */
    public void sendAntennaConfigCommand() {
        String power = ((EditText) findViewById(R.id.powerLevel)).getText().toString();
        String tari = ((EditText) findViewById(R.id.tari)).getText().toString();
        if (power.isEmpty()) {
            power = Application.ANTENNA_POWER_LEVEL;
        }
        if (tari.isEmpty()) {
            tari = Application.TARI;
        }
        int linkProfileIndex = ((Spinner) findViewById(R.id.linkProfile)).getSelectedItemPosition();
        int tagPopulation = Integer.parseInt(((Spinner) findViewById(R.id.tagPopulation)).getSelectedItem().toString());

        Device.Configuration configuration = new Device.Configuration(Integer.parseInt(power), Long.parseLong(tari),
                linkProfileIndex, tagPopulation, Application.REGION, Application.HOPPING_CONFIGURABLE);
        configuration.powerChanged = !power.equals(Application.ANTENNA_POWER_LEVEL);
        configuration.tariChanged = !tari.equals(Application.TARI);
        configuration.linkProfileIndexChanged = linkProfileIndex != Application.ANTENNA_LINK_PROFILE_INDEX;
        configuration.tagPopulationChanged = tagPopulation != Application.TAG_POPULATION;
        Application.DEVICE_HANDLER.configure(configuration);

        Application.ANTENNA_POWER_LEVEL = power;
        Application.TARI = tari;
        Application.ANTENNA_LINK_PROFILE_INDEX = linkProfileIndex;
        Application.TAG_POPULATION = tagPopulation;
        callBackPressed();
    }

    /**
     * The reader reports only the names of its regions, no channels per region, so there are no
     * channel details to load: Application.SUPPORTED_CHANNELS stays empty and the regulatory screen
     * shows no channel boxes.
     */
    public void getRegionDetails(String region) {
    }

    /**
     * Sends the region chosen on the regulatory screen to the reader. The reader takes no channel
     * list, so the selected channels are not sent.
     */
    public void sendRegulatoryCommand(boolean hoppingConfigurable, String selectedChannels) {
        String region = ((Spinner) findViewById(R.id.currentRegionSpinner)).getSelectedItem().toString();

        Device.Configuration configuration = new Device.Configuration(0, 0, 0, 0, region, hoppingConfigurable);
        configuration.regionChanged = !region.equalsIgnoreCase(Application.REGION);
        configuration.hoppingEnabledChanged = hoppingConfigurable != Application.HOPPING_CONFIGURABLE;
        Application.DEVICE_HANDLER.configure(configuration);

        Application.REGION = region;
        callBackPressed();
    }

    /**
     * The reader connected: the readers list marks it.
     */
    @Override
    public void onConfigurationUpdate() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof ReadersListFragment) {
            ((ReadersListFragment) fragment).bluetoothDeviceConnected(Application.CONNECTED_DEVICE);
        }
    }

    /**
     * The connect task ended: the readers list closes its progress dialog.
     */
    @Override
    public void onDialogDismiss() {
        super.onDialogDismiss();
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof ReadersListFragment) {
            ((ReadersListFragment) fragment).cancelConnectTask();
        }
    }
}
