/*
 * Lists the assets found by an RFID read and lets the user open one in AssetDetailActivity. The
 * host AssetConsultActivity starts the read from the button and reports progress through
 * onRfidStart, onRfidReading and onRfidStop. showItemsForList switches among three views: the
 * release-trigger message while a read is active, the trigger prompt when a read found nothing,
 * and the list when it found items.
 */
package com.fendatro.android.assetcontrol.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.activities.AssetConsultActivity;
import com.fendatro.android.assetcontrol.activities.AssetDetailActivity;
import com.fendatro.android.assetcontrol.adapters.AssetConsultAdapter;
import com.fendatro.android.assetcontrol.listitems.AssetItem;

import java.util.ArrayList;

public class AssetConsultRfidFragment extends Fragment {

    private View view;
    private ListView tagsListView;
    private Button triggerButton;
    private TextView triggerInfo;
    private TextView releaseTriggerInfo;

    private AssetConsultAdapter adapter;
    /**
     * Set just before opening a detail screen, so the next onResume keeps the current list instead
     * of resetting the view to the trigger prompt; onResume then clears it.
     */
    private Boolean itemDetailSelected = false;

    @Override
    public void onResume() {
        super.onResume();
        if(itemDetailSelected) {
            itemDetailSelected = false;
        } else {
            showTextTriggerInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_asset_consult_rfid, container, false);
        adapter = new AssetConsultAdapter();
        tagsListView = view.findViewById(R.id.asset_consult_list_rfid);
        tagsListView.setAdapter(adapter);
        // Passes the adapter's row id as the "id" extra to the detail screen.
        tagsListView.setOnItemClickListener((adapterView, v, position, id) -> {
            itemDetailSelected = true;
            Intent detailIntent = new Intent(getContext(), AssetDetailActivity.class);
            detailIntent.putExtra("id", id);
            startActivity(detailIntent);
        });

        triggerButton = view.findViewById(R.id.asset_consult_rfid_button);
        // The host activity must be an AssetConsultActivity; the button only forwards to it.
        triggerButton.setOnClickListener(view -> ((AssetConsultActivity) getActivity()).triggerRfidButton());

        triggerInfo = view.findViewById(R.id.asset_consult_trigger_info);
        releaseTriggerInfo = view.findViewById(R.id.asset_consult_release_trigger_info);

        return view;
    }

    private void showTextTriggerInfo() {
        releaseTriggerInfo.setVisibility(View.GONE);
        triggerInfo.setVisibility(View.VISIBLE);
        tagsListView.setVisibility(View.GONE);
    }

    /**
     * A null list means a read is in progress and shows only the release-trigger message. An empty
     * list shows only the trigger prompt. A list of three items shows only the list.
     */
    private void showItemsForList(ArrayList<AssetItem> items) {
        AssetConsultAdapter consultAdapter = (AssetConsultAdapter) tagsListView.getAdapter();

        // The adapter is given an empty list instead of null, so it never holds null.
        consultAdapter.setList(items == null ? new ArrayList<>() : items);

        releaseTriggerInfo.setVisibility(items == null ? View.VISIBLE : View.GONE);
        triggerInfo.setVisibility((items != null && items.size() == 0) ? View.VISIBLE : View.GONE);
        tagsListView.setVisibility((items != null && items.size() > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the list and shows the release-trigger message; it differs from onRfidReading only in
     * the button and message texts.
     */
    public void onRfidStart() {
        showItemsForList(null);
        triggerButton.setText(getText(R.string.trigger_button_stop));
        releaseTriggerInfo.setText(getText(R.string.asset_consult_release_trigger_rfid_button));
    }

    /**
     * Null items here would leave the release-trigger message showing, the same as during a read.
     */
    public void onRfidStop(ArrayList<AssetItem> assetItems) {
        triggerButton.setText(getText(R.string.trigger_button_start));
        showItemsForList(assetItems);
    }

    public void onRfidReading() {
        showItemsForList(null);
        triggerButton.setText(getText(R.string.trigger_button_reading));
        releaseTriggerInfo.setText(getText(R.string.asset_consult_release_trigger_rfid));
    }

}
