/*
 * Shows the result of a barcode lookup in an embedded AssetDetailFragment, or a text message when
 * there is no result. The message view and the detail child are toggled so that only one of them
 * is visible at a time. The host calls showTriggerInfo to prompt for a scan, onBarcodeRead with a
 * found asset and its metadata, or onInvalidBarcodeRead with an unmatched barcode.
 */
package com.fendatro.android.assetcontrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.entities.AssetMeta;
import com.fendatro.android.assetcontrol.listitems.AssetItem;

import java.util.List;

public class AssetConsultBarcodeFragment extends Fragment {

    private View view;

    private TextView triggerInfoTextView;

    private AssetDetailFragment fragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_asset_consult_barcode, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        triggerInfoTextView = view.findViewById(R.id.asset_consult_barcode_trigger_info);

        // The detail child is declared in this fragment's layout, so it is looked up through the
        // child fragment manager. It stays hidden until a barcode matches.
        fragment = (AssetDetailFragment) getChildFragmentManager().findFragmentById(R.id.fragment_asset_detail);
        fragment.getView().setVisibility(View.GONE);
    }

    public void showTriggerInfo() {
        // Only this method posts its work to the UI thread, so it can be called from any thread.
        // The other two public methods change views directly and must be called on the UI thread.
        getActivity().runOnUiThread(() -> {
            triggerInfoTextView.setText(getText(R.string.asset_consult_trigger_barcode_info));
            triggerInfoTextView.setVisibility(View.VISIBLE);
            fragment.getView().setVisibility(View.GONE);
        });
    }

    public void onBarcodeRead(AssetItem assetItem, List<AssetMeta> assetMetas) {
        fragment.loadAssetData(assetItem);
        fragment.loadAssetMetaData(assetMetas);
        triggerInfoTextView.setVisibility(View.GONE);
        fragment.getView().setVisibility(View.VISIBLE);
    }

    public void onInvalidBarcodeRead(String barcode) {
        String barcodeMessage = getText(R.string.not_search_found_for_barcode_message).toString();
        // The resource string is a format pattern, and the unmatched barcode is inserted into its
        // placeholder.
        barcodeMessage = String.format(barcodeMessage, barcode);
        triggerInfoTextView.setText(barcodeMessage);
        triggerInfoTextView.setVisibility(View.VISIBLE);
        fragment.getView().setVisibility(View.GONE);
    }

}
