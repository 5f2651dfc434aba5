/*
 * Switches one screen between two layouts, the list of pending shippings and the reading of one
 * shipping, with shippingId non-zero exactly while a shipping is open. Picking a row or creating a
 * shipping calls openShipping, which sets shippingId, loads the detail list and sets the reader's
 * power. While a shipping is open, the trigger or read button starts and stops the RFID service,
 * and each valid EPC heard goes to shippingManager.processEpc, with the details reloaded on a hit.
 * Back, or a successful send, calls closeShipping, which stops reading, clears shippingId and
 * reloads the list. The receive subclass changes the listed shippings, the location choice and the
 * reading power through the three protected hooks.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.adapters.ShippingDetailAdapter;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.enumerators.POWER_LEVEL;
import com.fendatro.android.assetcontrol.helpers.DialogsHelper;
import com.fendatro.android.assetcontrol.helpers.ToneHelper;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.listitems.ShippingItem;
import com.fendatro.android.assetcontrol.managers.ShippingManager;
import com.fendatro.android.assetcontrol.managers.UploadManager;
import com.fendatro.android.assetcontrol.services.RfidService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the shippings pending to send; picking one, or making a new one where the client must
 * select the locations, opens its reading: the assets read are marked in the shipping, listed by
 * description, and the send uploads it. The extra internalShipping lists and makes shippings
 * between the app's own locations.
 */
public class ShippingListSendActivity extends BaseReceiverActivity implements EpcListener, TriggerListener {

    /**
     * Boolean intent extra read in onCreate, false when absent; the same value is passed to
     * getSendPendings and getShippingLocations.
     */
    public static final String INTERNAL_SHIPPING = "internalShipping";

    /**
     * Protected so subclass hooks such as findShippings can query it; it is created in onCreate
     * before any hook that uses it runs.
     */
    protected ShippingManager shippingManager;
    protected boolean internalShipping;

    /**
     * Built from the same findShippings result as the list rows in loadShippings, so a clicked row
     * position indexes it directly.
     */
    private List<ShippingItem> shippings = new ArrayList<>();
    /**
     * Kept in the same order as the entries of both spinners, so a spinner position indexes it; it
     * stays empty when locations are not selected.
     */
    private List<Location> locations = new ArrayList<>();
    private ShippingDetailAdapter shippingDetailAdapter;

    /**
     * The shipping being read, 0 while the list is shown.
     */
    private long shippingId;

    private View listLayout, readingLayout;
    private ListView listView;
    /**
     * Assigned only when mustSelectLocation returns true; the button that reads them is wired only
     * in that case too.
     */
    private Spinner originSpinner, destinationSpinner;
    private TextView shippingNameTextView;
    private Button readButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_list);

        internalShipping = getIntent().getBooleanExtra(INTERNAL_SHIPPING, false);
        shippingManager = new ShippingManager(this);
        // No send runs while the screen opens, so a flag still set was left by a send cut off.
        shippingManager.fixAllInterruptedSynchronizations();

        listLayout = findViewById(R.id.layout_shipping_list);
        readingLayout = findViewById(R.id.layout_shipping_reading);
        listView = findViewById(R.id.list_shippings);
        shippingNameTextView = findViewById(R.id.text_shipping_name);
        readButton = findViewById(R.id.button_read);
        Button sendButton = findViewById(R.id.button_send);

        RecyclerView recyclerView = findViewById(R.id.list_shipping_detail);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        shippingDetailAdapter = new ShippingDetailAdapter(true, this);
        recyclerView.setAdapter(shippingDetailAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> openShipping(shippings.get(position).getId()));
        readButton.setOnClickListener(v -> toggleReading());
        sendButton.setOnClickListener(v -> sendShipping());

        // Virtual call: the receive subclass returns false, so its screen hides the new-shipping
        // controls and never touches the spinners or locations.
        if (mustSelectLocation()) {
            originSpinner = findViewById(R.id.spinner_origin);
            destinationSpinner = findViewById(R.id.spinner_destination);
            locations = shippingManager.getShippingLocations(internalShipping);
            List<String> names = new ArrayList<>();
            for (Location location : locations) {
                names.add(location.getFullname());
            }
            originSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
            destinationSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
            findViewById(R.id.button_new_shipping).setOnClickListener(v -> newShipping());
        } else {
            findViewById(R.id.layout_new_shipping).setVisibility(View.GONE);
        }

        loadShippings();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only while a shipping is open; with the list shown the reader's power and mode are left
        // as they are.
        if (shippingId != 0)
            configureReader();
    }

    /**
     * Hook for the listed shippings; the receive subclass returns the reception pendings instead.
     */
    protected List<ShippingItem> findShippings() {
        return shippingManager.getSendPendings(internalShipping);
    }

    protected boolean mustSelectLocation() {
        return Application.mustSelectShippingLocation();
    }

    protected POWER_LEVEL getReadingPower() {
        return Application.CONFIG_INFO.POWER_CONFIG.getPowerForShipping();
    }

    /**
     * Replaces the shippings and the displayed rows together so row positions stay aligned; each
     * row is formatted from name, origin and destination.
     */
    private void loadShippings() {
        shippings = findShippings();
        List<String> rows = new ArrayList<>();
        for (ShippingItem shipping : shippings) {
            rows.add(getString(R.string.shipping_list_item, shipping.getName(), shipping.getOriginLocation(), shipping.getDestinationLocation()));
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * With no locations the spinners have no selection, getSelectedItemPosition would give -1 and
     * locations.get would throw, so nothing is created.
     */
    private void newShipping() {
        if (locations.isEmpty())
            return;

        // createShipping returns the new shipping's id, which is opened at once for reading.
        openShipping(shippingManager.createShipping(locations.get(originSpinner.getSelectedItemPosition()),
                locations.get(destinationSpinner.getSelectedItemPosition())));
    }

    /**
     * shippingId is set even if getShippingItem returns null; then the title keeps its previous
     * text while the details still load for that id.
     */
    private void openShipping(long id) {
        ShippingItem shipping = shippingManager.getShippingItem(id);
        shippingId = id;
        if (shipping != null)
            shippingNameTextView.setText(getString(R.string.shipping_list_item, shipping.getName(), shipping.getOriginLocation(), shipping.getDestinationLocation()));
        reloadDetails();
        listLayout.setVisibility(View.GONE);
        readingLayout.setVisibility(View.VISIBLE);
        configureReader();
    }

    /**
     * Reading is stopped before shippingId is cleared; the list is reloaded because a send may
     * have removed the shipping from the pendings.
     */
    private void closeShipping() {
        if (Application.IS_RFID_STARTED)
            stopRfid();
        shippingId = 0;
        readingLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
        loadShippings();
    }

    /**
     * Power comes from the getReadingPower hook; nothing is done while the device is not in a
     * valid state, so reading can still be started later by the trigger.
     */
    private void configureReader() {
        if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
            Application.DEVICE_HANDLER.setPower(getReadingPower());
            Application.DEVICE_HANDLER.useRfid();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves an open shipping and returns to the list; only from the list does it
        // leave the screen.
        if (shippingId != 0)
            closeShipping();
        else
            super.onBackPressed();
    }

    @Override
    public void onTriggerPressed() {
        // The trigger starts reading only with a shipping open and no reading running; release
        // stops any running reading whatever shippingId is.
        if (shippingId == 0 || isActivityDestroyed || Application.IS_RFID_STARTED)
            return;

        startRfid();
    }

    @Override
    public void onTriggerReleased() {
        if (isActivityDestroyed || !Application.IS_RFID_STARTED)
            return;

        stopRfid();
    }

    /**
     * Does nothing while the device is not in a valid state; otherwise it flips between start and
     * stop using the shared started flag.
     */
    private void toggleReading() {
        if (!Application.DEVICE_HANDLER.isDeviceInValidState())
            return;

        if (!Application.IS_RFID_STARTED)
            startRfid();
        else
            stopRfid();
    }

    void startRfid() {
        RfidService.startAction(this);
        // runOnUiThread lets the label change from whatever thread the trigger callbacks arrive
        // on.
        runOnUiThread(() -> readButton.setText(R.string.shipping_read_stop));
    }

    void stopRfid() {
        RfidService.stopAction(this);
        runOnUiThread(() -> readButton.setText(R.string.shipping_read_start));
    }

    @Override
    public void onEpcListened(String epc, String rssi) {
        // shippingId is read once so the check and processEpc use the same id even if the shipping
        // is closed meanwhile.
        long id = shippingId;
        if (id == 0 || isActivityDestroyed || !Application.EPC_INFO.isValidEpc(epc))
            return;

        // The tone and reload happen only when processEpc returns true, and are posted to the UI
        // thread because they touch views.
        if (shippingManager.processEpc(id, epc)) {
            runOnUiThread(() -> {
                ToneHelper.playTagFoundSound();
                reloadDetails();
            });
        }
    }

    private void reloadDetails() {
        shippingDetailAdapter.setList(shippingManager.getShippingDetailItems(shippingId));
    }

    private void sendShipping() {
        // As for shipping downloads, a send waits while another one is syncing.
        if (shippingManager.areShippingsCurrentlySyncing()) {
            Toast.makeText(this, R.string.wait_until_sync_finishes, Toast.LENGTH_LONG).show();
            return;
        }

        // dialog is the inherited field; it stays shown until one of the two result callbacks
        // dismisses it.
        dialog = DialogsHelper.getDialog(this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_upload);
        dialog.show();

        // On success the shipping is closed, which reloads the list, before the confirmation
        // shows; on error the reading stays open so the send can be tried again.
        shippingManager.sendShipping(shippingId, new UploadManager.OnSyncListener() {
            @Override
            public void onSyncOk(String message) {
                dialog.dismiss();
                closeShipping();
                new AlertDialog.Builder(ShippingListSendActivity.this)
                        .setIcon(R.drawable.ic_baseline_check_circle_24)
                        .setTitle(R.string.sync_title)
                        .setMessage(R.string.shipping_sync_ok)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            }

            @Override
            public void onSyncError(String errorMessage) {
                dialog.dismiss();
                new AlertDialog.Builder(ShippingListSendActivity.this)
                        .setIcon(R.drawable.ic_alert_confirm)
                        .setTitle(R.string.sync_title)
                        .setMessage(errorMessage)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            }

            // Progress callbacks are ignored; the spinner dialog shows no counts.
            @Override
            public void onSyncProgressMax(int progressMax) {
            }

            @Override
            public void onSyncProgress(int progress) {
            }
        });
    }
}
