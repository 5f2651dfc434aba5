/*
 * Hosts three fragments in one container and shows only the one whose radio tab is checked,
 * switching the shared device between RFID and barcode reading to match. An RFID read is owned by
 * either the trigger or the fragment's button, as recorded in currentRfidMethod. While it runs,
 * onEpcListened collects valid EPCs into readEpcs, and stopReading turns that set into asset items
 * for the RFID fragment. Barcodes are looked up only while the barcode tab is checked, and the
 * result reaches the barcode fragment on the UI thread. Leaving the RFID tab ends any running
 * read, so a read does not outlive its tab.
 */
package com.fendatro.android.assetcontrol.activities;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.enumerators.RFID_METHOD;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.fragments.AssetConsultBarcodeFragment;
import com.fendatro.android.assetcontrol.fragments.AssetConsultRfidFragment;
import com.fendatro.android.assetcontrol.fragments.AssetConsultSearchFragment;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.listitems.AssetItem;
import com.fendatro.android.assetcontrol.managers.AssetManager;
import com.fendatro.android.assetcontrol.services.RfidService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Asset consult with three tabs: RFID (the assets of the tags read while the trigger is held or
 * between two presses of the fragment's button), barcode (the asset of a scanned code, with its
 * metas) and search (AssetConsultSearchFragment).
 */
public class AssetConsultActivity extends BaseReceiverActivity implements EpcListener, TriggerListener, BarcodeListener {

    /**
     * Each fragment is created once and afterwards only shown or hidden, so its views and state
     * persist across tab changes.
     */
    private AssetConsultRfidFragment rfidFragment;
    private AssetConsultBarcodeFragment barcodeFragment;
    private AssetConsultSearchFragment searchFragment;

    private RadioGroup tabs;

    private AssetManager assetManager;

    /**
     * UNDEFINED means no read is running. TRIGGER or BUTTON records which input started the
     * current read; only that input, or leaving the RFID tab, stops it.
     */
    private RFID_METHOD currentRfidMethod = RFID_METHOD.UNDEFINED;

    /**
     * EPCs read since the read started; written from the reader's thread.
     */
    private final HashSet<String> readEpcs = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_consult);

        assetManager = new AssetManager(this);

        // findOrAdd reuses fragments the fragment manager already holds under these tags, so
        // recreating the activity does not stack a second copy of each one in the container.
        rfidFragment = (AssetConsultRfidFragment) findOrAdd("rfid", new AssetConsultRfidFragment());
        barcodeFragment = (AssetConsultBarcodeFragment) findOrAdd("barcode", new AssetConsultBarcodeFragment());
        searchFragment = (AssetConsultSearchFragment) findOrAdd("search", new AssetConsultSearchFragment());

        tabs = findViewById(R.id.asset_consult_tabs);
        // The listener runs showTab on later tab changes. The explicit call below applies the tab
        // checked at start, because setting a listener does not fire it.
        tabs.setOnCheckedChangeListener((group, checkedId) -> showTab());
        showTab();
    }

    /**
     * Returns the fragment already registered under the tag, or adds the given one. commitNow
     * makes the add synchronous, so showTab's show/hide transaction finds it attached.
     */
    private Fragment findOrAdd(String tag, Fragment fragment) {
        Fragment existing = getSupportFragmentManager().findFragmentByTag(tag);
        if (existing != null)
            return existing;
        getSupportFragmentManager().beginTransaction().add(R.id.asset_consult_container, fragment, tag).commitNow();
        return fragment;
    }

    private boolean isRfidTab() {
        return tabs.getCheckedRadioButtonId() == R.id.asset_consult_tab_rfid;
    }

    /**
     * When no tab is checked (id -1), all three fragments are hidden and setReaderMode falls
     * through to the scanner, because isRfidTab is false.
     */
    private void showTab() {
        int checkedId = tabs.getCheckedRadioButtonId();

        // A read running on the RFID tab ends when the user leaves it.
        if (checkedId != R.id.asset_consult_tab_rfid && currentRfidMethod != RFID_METHOD.UNDEFINED)
            stopReading();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        show(transaction, rfidFragment, checkedId == R.id.asset_consult_tab_rfid);
        show(transaction, barcodeFragment, checkedId == R.id.asset_consult_tab_barcode);
        show(transaction, searchFragment, checkedId == R.id.asset_consult_tab_search);
        transaction.commitNow();

        // Runs after the commit, once the barcode fragment is already shown.
        if (checkedId == R.id.asset_consult_tab_barcode)
            barcodeFragment.showTriggerInfo();

        setReaderMode();
    }

    private void show(FragmentTransaction transaction, Fragment fragment, boolean visible) {
        if (visible)
            transaction.show(fragment);
        else
            transaction.hide(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mode is applied again on every resume because other screens reconfigure the same
        // device handler (power, session, filters) while this one is paused.
        setReaderMode();
    }

    /**
     * RFID with the consult power on the RFID tab; the barcode scanner on the others.
     */
    private void setReaderMode() {
        // On a device in an invalid state nothing is configured, for either tab.
        if (!Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        if (isRfidTab()) {
            // Filters are removed first, so the header filter applied afterwards is the only one
            // left before RFID is selected.
            Application.DEVICE_HANDLER.removeFilters();
            Application.USE_FILTER = true;
            Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S0);
            Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForConsult());
            Application.DEVICE_HANDLER.applyHeaderFilter();
            Application.DEVICE_HANDLER.useRfid();
        } else {
            Application.DEVICE_HANDLER.useBarcode();
        }
    }

    /**
     * The RFID fragment's button: starts a read, or stops the read it started. It does nothing
     * while the trigger drives a read.
     */
    public void triggerRfidButton() {
        // Returns while the trigger owns the read. Otherwise UNDEFINED starts a BUTTON read and
        // BUTTON stops it, so two presses bracket one read.
        if (currentRfidMethod == RFID_METHOD.TRIGGER || !Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        if (currentRfidMethod == RFID_METHOD.UNDEFINED) {
            // Set before startReading, so EPCs that arrive immediately already pass the UNDEFINED
            // check in onEpcListened.
            currentRfidMethod = RFID_METHOD.BUTTON;
            startReading();
            rfidFragment.onRfidStart();
        } else {
            stopReading();
        }
    }

    @Override
    public void onTriggerPressed() {
        // Starts only when no read runs and the RFID tab is checked. A trigger press during a
        // button read is ignored.
        if (currentRfidMethod != RFID_METHOD.UNDEFINED || isActivityDestroyed || !isRfidTab())
            return;

        currentRfidMethod = RFID_METHOD.TRIGGER;
        startReading();
        // The fragment is updated through runOnUiThread, since this callback is not assumed to run
        // on the UI thread.
        runOnUiThread(() -> rfidFragment.onRfidReading());
    }

    @Override
    public void onTriggerReleased() {
        // A trigger release during a button read leaves that read running.
        if (currentRfidMethod != RFID_METHOD.TRIGGER || isActivityDestroyed)
            return;

        stopReading();
    }

    /**
     * Clears the previous read's EPCs under the same lock onEpcListened uses, then starts the RFID
     * service.
     */
    private void startReading() {
        synchronized (readEpcs) {
            readEpcs.clear();
        }
        RfidService.startAction(this);
    }

    /**
     * Stops the read and lists the assets of the EPCs read, once each; unknown EPCs are left out.
     */
    private void stopReading() {
        RfidService.stopAction(this);
        // Reset right after the stop, so EPCs delivered late are dropped by onEpcListened's check
        // instead of being added to a finished read.
        currentRfidMethod = RFID_METHOD.UNDEFINED;

        // Keyed by asset id, so an asset whose two EPCs were both read is listed once. For
        // example, EPCs A and B that both resolve to asset 7 give one entry, kept in the order the
        // set yields them.
        LinkedHashMap<Long, Asset> assets = new LinkedHashMap<>();
        synchronized (readEpcs) {
            for (String epc : readEpcs) {
                Asset asset = assetManager.getAssetByEpc(epc);
                if (asset != null)
                    assets.put(asset.getId(), asset);
            }
        }
        // The items are built on the calling thread; only the fragment update is posted to the UI
        // thread.
        ArrayList<AssetItem> items = assetManager.getAssetConsultItems(new ArrayList<>(assets.values()));
        runOnUiThread(() -> rfidFragment.onRfidStop(items));
    }

    @Override
    public void onEpcListened(String epc, String rssi) {
        // EPCs are dropped when no read runs or when EPC_INFO rejects them. The set ignores
        // repeats, so a tag read many times counts once.
        if (currentRfidMethod == RFID_METHOD.UNDEFINED || !Application.EPC_INFO.isValidEpc(epc))
            return;

        synchronized (readEpcs) {
            readEpcs.add(epc);
        }
    }

    @Override
    public void onBarcodeListened(String barcode, int type) {
        // A scan made while the RFID or search tab is checked does nothing here.
        if (isActivityDestroyed || tabs.getCheckedRadioButtonId() != R.id.asset_consult_tab_barcode)
            return;

        // Both the lookup and the fragment update run on the UI thread. An unknown code is
        // reported back with the raw barcode; a known one sends the asset item and its metas, both
        // fetched by the asset's id.
        runOnUiThread(() -> {
            Asset asset = assetManager.getAssetByBarcode(barcode);
            if (asset == null) {
                barcodeFragment.onInvalidBarcodeRead(barcode);
            } else {
                barcodeFragment.onBarcodeRead(assetManager.getAssetItemById(asset.getId()), assetManager.getAssetMetasById(asset.getId()));
            }
        });
    }
}
