/*
 * Shows an existing asset's details and links it to a scanned barcode. onCreate finds the views,
 * reads the asset id from the "assetId" extra, hides the fields that are not used in standalone
 * mode and builds the error dialog. onResume switches the scanner to barcodes, reloads the asset
 * and rebuilds the key/value meta rows below the fixed views. Each scan checks whether some asset
 * already has that barcode. canSave becomes true only when none does, and only then does the save
 * button call enrollAsset and close the screen; otherwise it shows the dialog.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.AssetMeta;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.listitems.AssetItem;
import com.fendatro.android.assetcontrol.managers.AssetManager;

import java.util.List;

public class EnrollActivity extends BaseReceiverActivity implements BarcodeListener {

    private LinearLayout layout;
    private TextView epc1TextView;
    private TextView codeTextView;
    private TextView descriptionTextView;
    private TextView remarksTextView;
    private TextView typeTextView;
    private TextView stateTextView;
    private TextView responsibleTextView;
    private TextView locationTextView;
    private TextView categoryTextView;
    private TextView conditionTextView;
    private TextView costCenterTextView;

    private TextView codeLabel;
    private TextView categoryLabel;
    private TextView conditionLabel;
    private TextView stateLabel;
    private TextView costLabel;
    private TextView responsibleLabel;
    private TextView remarksLabel;

    private View codeLine;
    private View categoryLine;
    private View conditionLine;
    private View stateLine;
    private View costLine;
    private View responsibleLine;

    private AssetManager assetManager;
    private AlertDialog dialog;
    private AssetItem result;
    /**
     * Holds the most recent scanned barcode, including one already taken; canSave decides whether
     * it can be saved.
     */
    private String barcode;

    private Button saveButton;

    /**
     * Is 0 when the intent carries no "assetId" extra.
     */
    private Long selectedAssetId;

    /** Views in the detail layout before the meta rows; each resume replaces the rows after them. */
    private int metaRowsStart;

    /**
     * Starts false, so saving is refused until a free barcode is scanned. A later scan of a taken
     * barcode sets it back to false.
     */
    private Boolean canSave = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll);

        assetManager = new AssetManager(this);

        layout = findViewById(R.id.linear_enroll_detail);
        // Counted right after setContentView and before any meta row is added, so the count covers
        // only the views the layout defines.
        metaRowsStart = layout.getChildCount();
        epc1TextView = findViewById(R.id.enroll_detail_epc1);
        codeTextView = findViewById(R.id.enroll_detail_code);
        descriptionTextView = findViewById(R.id.enroll_detail_description);
        remarksTextView = findViewById(R.id.enroll_detail_remarks);
        typeTextView = findViewById(R.id.enroll_detail_type);
        stateTextView = findViewById(R.id.enroll_detail_state);
        responsibleTextView = findViewById(R.id.enroll_detail_responsible);
        locationTextView = findViewById(R.id.enroll_detail_location);
        categoryTextView = findViewById(R.id.enroll_detail_category);
        conditionTextView = findViewById(R.id.enroll_detail_condition);
        costCenterTextView = findViewById(R.id.enroll_detail_cost_center);

        codeLabel = findViewById(R.id.enroll_detail_code_label);
        categoryLabel = findViewById(R.id.enroll_detail_category_label);
        stateLabel = findViewById(R.id.enroll_detail_state_label);
        costLabel = findViewById(R.id.enroll_detail_cost_label);
        responsibleLabel = findViewById(R.id.enroll_detail_responsible_label);
        conditionLabel = findViewById(R.id.enroll_detail_condition_label);
        remarksLabel = findViewById(R.id.enroll_detail_remarks_label);

        codeLine = findViewById(R.id.enroll_detail_code_line);
        categoryLine = findViewById(R.id.enroll_detail_category_line);
        stateLine = findViewById(R.id.enroll_detail_state_line);
        costLine = findViewById(R.id.enroll_detail_cost_line);
        responsibleLine = findViewById(R.id.enroll_detail_responsible_line);
        conditionLine = findViewById(R.id.enroll_detail_condition_line);

        // In standalone mode the code, category, state, cost center, responsible, condition and
        // remarks views are hidden, and so are their labels and separator lines.
        if (Application.IS_STANDALONE) {
            setVisibilityGone(codeLabel, categoryLabel, stateLabel, costLabel, responsibleLabel, conditionLabel, remarksLabel);
            setVisibilityGone(codeTextView, categoryTextView, stateTextView, costCenterTextView, responsibleTextView, conditionTextView, remarksTextView);
            setVisibilityGone(codeLine, categoryLine, stateLine, costLine, responsibleLine, conditionLine);
        }

        selectedAssetId = getIntent().getLongExtra("assetId", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.enroll_error_message)
                .setPositiveButton(R.string.accept, (dialog, which) -> dialog.dismiss());
        dialog = builder.create();

        saveButton = findViewById(R.id.enroll_save_button);

        // Enrolls the last scanned barcode under selectedAssetId and closes the screen only if
        // that barcode was free when it was scanned.
        saveButton.setOnClickListener((view) -> {
            if (canSave) {
                assetManager.enrollAsset(selectedAssetId, barcode);
                finish();
            } else {
                dialog.show();
            }
        });

    }

    private void setVisibilityGone(View... views) {
        for (View view: views) view.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Application.DEVICE_HANDLER.isDeviceInValidState())
            Application.DEVICE_HANDLER.useBarcode();

        // If no asset has this id, the method returns and leaves the views and any earlier meta
        // rows unchanged.
        result = assetManager.getAssetItemById(selectedAssetId);
        if (result == null)
            return;

        loadAssetData(result);

        List<AssetMeta> assetMetas = assetManager.getAssetMetasById(selectedAssetId);

        // Removes the rows added on the previous resume before adding new ones; without this, each
        // return to the screen would repeat them. For example, with 20 fixed views and 6 rows
        // already shown, the 6 rows are removed.
        layout.removeViews(metaRowsStart, layout.getChildCount() - metaRowsStart);
        loadAssetMetaData(assetMetas);
    }

    /**
     * In standalone mode only description, type and location are filled, which are the value
     * fields left visible there.
     */
    public void loadAssetData(AssetItem result) {
        if (Application.IS_STANDALONE) {
            descriptionTextView.setText(result.getDescription());
            typeTextView.setText(result.getType());
            locationTextView.setText(result.getLocation());
        } else {
            codeTextView.setText(result.getCode());
            descriptionTextView.setText(result.getDescription());
            remarksTextView.setText(result.getRemarks());
            typeTextView.setText(result.getType());
            stateTextView.setText(result.getState());
            responsibleTextView.setText(result.getResponsible());
            locationTextView.setText(result.getLocation());
            categoryTextView.setText(result.getCategory());
            conditionTextView.setText(result.getCondition());
            costCenterTextView.setText(result.getCostCenter());
        }
    }

    /**
     * Each meta's position is passed to addMeta, which uses it to decide whether to add a
     * separator.
     */
    public void loadAssetMetaData(List<AssetMeta> assetMetas) {
        int index = 0;
        for (AssetMeta meta: assetMetas) {
            addMeta(meta, index);
            index++;
        }
    }

    private void addMeta(AssetMeta meta, int separatorIndex) {
        // Converts 1 dp (separator height) and 5 dp (margins) to pixels for the current display.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        int m5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        layoutParams.setMargins(m5, m5, m5, m5);

        // In standalone mode the first row gets no separator, because the fixed views above it end
        // without one there. Otherwise every row gets one. With 3 metas, that is 2 separators in
        // standalone mode and 3 otherwise.
        if (separatorIndex != 0 || !Application.IS_STANDALONE) {
            View separator = new View(this);
            separator.setLayoutParams(layoutParams);
            separator.setBackgroundColor(getResources().getColor(R.color.colorSeparator));
            layout.addView(separator);
        }

        // The text views get a new params object with wrapped height, since the one above fixes
        // the height at 1 dp.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(m5, m5, m5, m5);

        TextView keyText = new TextView(this);
        keyText.setLayoutParams(layoutParams);
        keyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        keyText.setTypeface(Typeface.DEFAULT_BOLD);
        keyText.setText(meta.getKey() + ":");
        layout.addView(keyText);

        TextView valueText = new TextView(this);
        valueText.setLayoutParams(layoutParams);
        // The value size uses dip units, so unlike the 16 sp key it does not follow the user's
        // font-size setting.
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        valueText.setText(meta.getValue());
        layout.addView(valueText);
    }

    @Override
    public void onBarcodeListened(String barcode, int type) {
        // Stored before the lookup runs, so a taken barcode is also kept, but canSave blocks it
        // from being saved.
        this.barcode = barcode;

        runOnUiThread(() -> {
            // Looks up the barcode on the UI thread. A free barcode is shown in the primary dark
            // color and enables saving. A taken one is shown in red, disables saving and shows a
            // snackbar.
            Asset savedAsset = assetManager.getAssetByBarcode(barcode);
            epc1TextView.setText(barcode);
            if (savedAsset == null) {
                epc1TextView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                canSave = true;
            } else {
                epc1TextView.setTextColor(getResources().getColor(R.color.red));
                canSave = false;
                Snackbar.make(findViewById(R.id.main_layout), getResources().getString(R.string.enroll_error_message), Snackbar.LENGTH_SHORT)
                        .show();
            }
        });
    }
}
