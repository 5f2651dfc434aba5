/*
 * Holds the asset detail screen's views and fills them from data it is handed, without loading
 * anything itself. onCreateView inflates the layout and keeps it in the view field. In standalone
 * mode it also hides the rows standalone assets lack. loadAssetData, loadAssetMetaData and
 * showDetailForInventary all write into that kept view, so they must run after onCreateView.
 * Condition and remark edits are passed to the hosting AssetDetailActivity, which does the saving;
 * the fragment only remembers the current condition id to filter out repeat selections.
 */
package com.fendatro.android.assetcontrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.activities.AssetDetailActivity;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.AssetMeta;
import com.fendatro.android.assetcontrol.entities.Condition;
import com.fendatro.android.assetcontrol.listitems.AssetItem;

import java.util.List;

/**
 * Shows one asset: its fields, its additional fields and, during an audit, its condition and
 * remark, which are saved through the hosting AssetDetailActivity.
 */
public class AssetDetailFragment extends Fragment {

    /**
     * Root of the inflated layout, set in onCreateView; every later lookup goes through it, so it
     * is null before the fragment's view exists.
     */
    private View view;

    /**
     * Condition id currently stored for the inventory detail, compared against each spinner
     * selection so only real changes are saved.
     */
    private long conditionId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_asset_detail, container, false);

        // Standalone assets carry only description, type and location.
        if (Application.IS_STANDALONE) {
            // Each id is a whole row, so the label and value disappear together and leave no gap.
            for (int id : new int[]{R.id.asset_detail_code_row, R.id.asset_detail_state_row, R.id.asset_detail_responsible_row,
                    R.id.asset_detail_category_row, R.id.asset_detail_condition_row, R.id.asset_detail_cost_center_row,
                    R.id.asset_detail_remarks_row}) {
                view.findViewById(id).setVisibility(View.GONE);
            }
        }

        return view;
    }

    public void loadAssetData(AssetItem assetItem) {
        setText(R.id.asset_detail_code, assetItem.getCode());
        setText(R.id.asset_detail_description, assetItem.getDescription());
        setText(R.id.asset_detail_type, assetItem.getType());
        setText(R.id.asset_detail_state, assetItem.getState());
        setText(R.id.asset_detail_responsible, assetItem.getResponsible());
        setText(R.id.asset_detail_location, assetItem.getLocation());
        setText(R.id.asset_detail_category, assetItem.getCategory());
        setText(R.id.asset_detail_condition, assetItem.getCondition());
        setText(R.id.asset_detail_cost_center, assetItem.getCostCenter());
        setText(R.id.asset_detail_remarks, assetItem.getRemarks());
    }

    private void setText(int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /**
     * Replaces the additional fields shown, one key and value per entry.
     */
    public void loadAssetMetaData(List<AssetMeta> assetMetas) {
        LinearLayout metas = view.findViewById(R.id.asset_detail_metas);
        // Clearing first lets the method be called again for another asset without stacking the
        // old rows under the new ones.
        metas.removeAllViews();

        for (AssetMeta meta : assetMetas) {
            // Inflating against metas with attachToRoot false gives the row the container's layout
            // params; addView below then attaches it once.
            View row = getLayoutInflater().inflate(R.layout.item_asset_meta, metas, false);
            ((TextView) row.findViewById(R.id.asset_meta_key)).setText(meta.getKey() + ":");
            ((TextView) row.findViewById(R.id.asset_meta_value)).setText(meta.getValue());
            metas.addView(row);
        }
    }

    /**
     * Shows the condition choice (the conditions of the asset's type) and the remark of the
     * inventory detail. Choosing another condition saves it at once; the remark is saved with its
     * button.
     */
    public void showDetailForInventary(List<Condition> conditions, long conditionId, String remarks) {
        this.conditionId = conditionId;
        AssetDetailActivity activity = (AssetDetailActivity) getActivity();

        view.findViewById(R.id.asset_detail_inventory_section).setVisibility(View.VISIBLE);

        Spinner conditionSpinner = view.findViewById(R.id.asset_detail_condition_spinner);
        // The spinner shows each entry's Condition.toString(), and positions match the conditions
        // list, which the listener relies on.
        conditionSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, conditions));
        // When no condition matches, the spinner stays on its first entry; with duplicate ids the
        // last match wins.
        for (int i = 0; i < conditions.size(); i++) {
            if (conditions.get(i).getId() == conditionId) conditionSpinner.setSelection(i);
        }
        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                long selectedId = conditions.get(position).getId();
                // The spinner reports its initial selection once laid out, so this check keeps
                // that event, and reselecting the same entry, from saving an unchanged condition.
                if (selectedId == AssetDetailFragment.this.conditionId) return;

                // The field is updated before the save so the next event compares against the new
                // value.
                AssetDetailFragment.this.conditionId = selectedId;
                activity.changeAssetCondition(selectedId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        EditText remarksEditText = view.findViewById(R.id.asset_detail_remarks_edit);
        remarksEditText.setText(remarks);
        // The remark is saved only on this button, not on each keystroke, and the message confirms
        // it to the user.
        view.findViewById(R.id.asset_detail_remarks_save).setOnClickListener(v -> {
            activity.changeAssetRemark(remarksEditText.getText().toString());
            activity.onMessage(R.string.asset_detail_remark_saved);
        });
    }
}
