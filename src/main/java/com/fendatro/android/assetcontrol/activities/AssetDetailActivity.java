/*
 * Shows one asset's stored data and, when opened for an inventory detail, its condition choices
 * and remark, writing edits back through the asset manager. On resume with a valid reader it sets
 * localization power, filtering on, TID reads off and session S0, then hands the asset's one or
 * two target EPCs to both the locate manager and the device handler. The locate menu item opens a
 * dialog that shares that locate manager. Trigger press and release toggle the dialog's locating
 * state and start or stop the audio and RFID services, and each EPC heard is passed to the dialog
 * while it is showing.
 */
package com.fendatro.android.assetcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.dialogs.LocateItemDialog;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.AssetMeta;
import com.fendatro.android.assetcontrol.entities.Condition;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.fragments.AssetDetailFragment;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.listitems.AssetItem;
import com.fendatro.android.assetcontrol.managers.AssetManager;
import com.fendatro.android.assetcontrol.managers.LocateManager;
import com.fendatro.android.assetcontrol.services.AudioService;
import com.fendatro.android.assetcontrol.services.RfidService;

import java.util.List;

public class AssetDetailActivity extends BaseReceiverActivity implements EpcListener, TriggerListener {

    private long inventoryDetailId;
    private long assetId;

    private AssetItem result;

    private LocateItemDialog dialog;

    private LocateManager locateManager;

    private Asset asset;

    private AssetDetailFragment fragment;

    private AssetManager assetManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_asset_detail);

        assetManager = new AssetManager(this);

        Intent intent = getIntent();
        // A missing extra gives 0 for either id; an inventoryDetailId of 0 later keeps the
        // condition and remark section hidden.
        assetId = intent.getLongExtra("id", 0);
        inventoryDetailId = intent.getLongExtra("inventoryDetailId", 0);

        fragment = (AssetDetailFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_asset_detail);

        // The asset is read once here and reused by onResume and showLocateDialog for its EPCs,
        // type and condition, so onResume needs it loaded.
        asset = assetManager.getAssetById(assetId);

        locateManager = new LocateManager(this);

        dialog = new LocateItemDialog(this);
        dialog.setManager(locateManager);
        // Every way of dismissing the dialog mutes it; showLocateDialog turns sound back on each
        // time it opens the dialog.
        dialog.setOnDismissListener(di -> dialog.disableSound());
    }

    public void changeAssetCondition(long conditionId) {
        // A condition change is keyed by the asset alone, while a remark is also keyed by the
        // inventory detail.
        assetManager.changeAssetCondition(assetId, conditionId);
    }

    public void changeAssetRemark(String remark) {
        assetManager.changeAssetRemark(assetId, inventoryDetailId, remark);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForLocalization());
            Application.USE_FILTER = true;
            Application.READ_TID = false;
            Application.DEVICE_HANDLER.setSession(
                    RFID_SESSION.SESSION_S0);

            // Stored EPCs are prefixed with the configured header. The second EPC is optional:
            // null, empty or the literal text "null" all leave epc2 null, so an asset whose epc2
            // is "null" gets targets (header+epc1, null).
            String epc1 = Application.EPC_INFO.getEpcHeader() + asset.getEpc1();
            String epc2 = null;

            if (asset.getEpc2() != null && !asset.getEpc2().isEmpty() && !asset.getEpc2().equals("null"))
                epc2 = Application.EPC_INFO.getEpcHeader() + asset.getEpc2();

            locateManager.setTargets(epc1, epc2);

            Application.DEVICE_HANDLER.setTargetEpc(epc1, epc2);
        }

        // The item is re-read on every resume; if no item is found, the fragment is left unfilled
        // and no metadata or conditions are loaded.
        result = assetManager.getAssetItemById(assetId);

        if (result == null)
            return;

        fragment.loadAssetData(result);

        List<AssetMeta> assetMetas = assetManager.getAssetMetasById(assetId);

        fragment.loadAssetMetaData(assetMetas);

        // Detail-only view: the conditions and remark section is shown only when the activity was
        // opened with an inventory detail id.
        if (inventoryDetailId == 0)
            return;

        List<Condition> conditions = assetManager.getConditionsByAssetTypeId(asset.getAssetTypeId());

        fragment.showDetailForInventary(conditions, asset.getConditionId(), result.getRemarks());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_locate, menu);
        return true;
    }

    @Override
    public void onTriggerPressed() {
        // The flag is set by the base class in onDestroy; trigger events after that are dropped so
        // no services start for a finished screen.
        if (isActivityDestroyed)
            return;

        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            // Locating is switched on whether or not the dialog is currently showing.
            dialog.setLocating(true);

            AudioService.startAction(this);
            RfidService.startAction(this);
        }
    }

    @Override
    public void onTriggerReleased() {
        if (isActivityDestroyed)
            return;

        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            dialog.setLocating(false);

            AudioService.stopAction();
            RfidService.stopAction(this);
        }
    }

    @Override
    public void onEpcListened(String epc, String rssi) {
        if (isActivityDestroyed)
            return;

        // The callback may arrive off the UI thread; the helper thread only posts to the UI
        // thread, where the dialog is checked and fed, and EPCs heard while the dialog is hidden
        // are discarded.
        new Thread(() -> runOnUiThread(() -> {
            if (dialog.isShowing())
                dialog.handleEpc(epc, rssi);
        }), "onEpcListened").start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every item, including locate, still goes on to the default handling.
        if (id == R.id.item_locate)
            showLocateDialog();

        return super.onOptionsItemSelected(item);
    }

    private void showLocateDialog() {
        // With no valid reader the dialog is not opened at all.
        if (!Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        // Targets are rebuilt the same way as in onResume so the dialog and reader track this
        // asset's EPCs when the dialog opens.
        String epc1 =  Application.EPC_INFO.getEpcHeader() + asset.getEpc1();
        String epc2 = null;

        if (asset.getEpc2() != null && !asset.getEpc2().isEmpty() && !asset.getEpc2().equals("null"))
            epc2 = Application.EPC_INFO.getEpcHeader() + asset.getEpc2();

        locateManager.setTargets(epc1, epc2);
        Application.DEVICE_HANDLER.setTargetEpc(epc1, epc2);

        dialog.show();
        // Sound is enabled only after the dialog is shown; the dismiss listener set in onCreate
        // undoes it.
        dialog.enableSound();
        dialog.activateSoundForLocated();
    }

}
