package com.fendatro.android.assetcontrol.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.activities.AssetDetailActivity;
import com.fendatro.android.assetcontrol.adapters.AssetConsultAdapter;
import com.fendatro.android.assetcontrol.managers.AssetManager;

/**
 * Search tab of the asset consult: the AssetConsultFilterFragment form (declared in the layout,
 * so it is a child of this fragment) above the list of the assets matching it. A row opens the
 * asset's detail.
 */
public class AssetConsultSearchFragment extends Fragment {

    private ListView resultsListView;

    private AssetManager assetManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_asset_consult_search, container, false);

        assetManager = new AssetManager(getActivity());

        resultsListView = view.findViewById(R.id.asset_consult_list_search);
        resultsListView.setAdapter(new AssetConsultAdapter());
        resultsListView.setOnItemClickListener((adapterView, v, position, id) -> {
            Intent detailIntent = new Intent(getContext(), AssetDetailActivity.class);
            // The adapter's row id is the asset id.
            detailIntent.putExtra("id", id);
            startActivity(detailIntent);
        });

        return view;
    }

    /**
     * Called by the filter form. Empty texts and 0 ids are filters not set.
     */
    public void onSearchClicked(String rfidBarcode, String code, String description, long typeId, long categoryId, long stateId, long locationId, long responsibleId) {
        // The "nothing found" text is shown only once a search has run.
        resultsListView.setEmptyView(getView().findViewById(R.id.asset_consult_search_empty));
        ((AssetConsultAdapter) resultsListView.getAdapter()).setList(assetManager.getAssetConsultItems(
                assetManager.findByFilters(rfidBarcode, code, description, typeId, categoryId, stateId, locationId, responsibleId)));
    }
}
