/*
 * Collects search criteria for assets to enroll and opens EnrollSelectionActivity with them as
 * intent extras. onCreate fills each spinner from AssetManager with a placeholder first; in
 * standalone mode only the type and location spinners are filled, and the other criteria are
 * hidden. A search starts from the button, or from a barcode scan that puts the barcode into the
 * code field and searches at once. currentBarcode is cleared on every resume, so a repeated scan
 * of the same barcode is ignored until the activity resumes again.
 */
package com.fendatro.android.assetcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.AssetState;
import com.fendatro.android.assetcontrol.entities.AssetType;
import com.fendatro.android.assetcontrol.entities.Category;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.entities.Responsible;
import com.fendatro.android.assetcontrol.helpers.SpinnerHelper;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.managers.AssetManager;

import java.util.List;

public class EnrollFilterActivity extends BaseReceiverActivity implements BarcodeListener {
    private AssetManager assetManager;

    private EditText codeEditText;
    private EditText descriptionEditText;

    private Spinner typeSpinner;
    private Spinner categorySpinner;
    private Spinner stateSpinner;
    private Spinner locationSpinner;
    private Spinner responsibleSpinner;

    private TextView codeLabel;
    private TextView categoryLabel;
    private TextView responsibleLabel;
    private TextView stateLabel;
    private Button searchButton;

    private String currentBarcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_filter);

        assetManager = new AssetManager(this);

        // Barcode mode is set once at creation; onResume does not set it again.
        Application.DEVICE_HANDLER.useBarcode();

        codeEditText = findViewById(R.id.asset_consult_search_code);
        descriptionEditText = findViewById(R.id.asset_consult_search_description);
        typeSpinner = findViewById(R.id.asset_consult_search_type);
        categorySpinner = findViewById(R.id.asset_consult_search_category);
        stateSpinner = findViewById(R.id.asset_consult_search_state);
        locationSpinner = findViewById(R.id.asset_consult_search_location);
        responsibleSpinner = findViewById(R.id.asset_consult_search_responsible);
        responsibleLabel = findViewById(R.id.asset_consult_search_responsible_label);
        stateLabel = findViewById(R.id.asset_consult_search_state_label);
        categoryLabel = findViewById(R.id.asset_consult_search_category_label);
        codeLabel = findViewById(R.id.asset_consult_search_code_label);

        // Standalone mode loads only the two spinners that performSearch reads in that mode.
        if (Application.IS_STANDALONE) {
            loadAssetTypes();
            loadLocations();
            responsibleLabel.setVisibility(View.GONE);
            responsibleSpinner.setVisibility(View.GONE);
            stateLabel.setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
            categoryLabel.setVisibility(View.GONE);
            categorySpinner.setVisibility(View.GONE);
            codeLabel.setVisibility(View.GONE);
            codeEditText.setVisibility(View.GONE);
        } else {
            loadAssetTypes();
            loadCategories();
            loadAssetStates();
            loadLocations();
            loadResponsibles();
        }

        searchButton = findViewById(R.id.enroll_search_button);
        searchButton.setOnClickListener((v) -> {
            performSearch();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing this when the activity resumes, for example after the selection screen closes,
        // lets the same barcode start a new search.
        currentBarcode = "";
    }

    private void loadAssetTypes() {
        // The placeholder goes at index 0 so the spinner first shows a prompt. When nothing is
        // chosen, its id is what performSearch sends. The list from AssetManager must allow add(0,
        // ...).
        AssetType emptyValue = new AssetType();
        emptyValue.setName(getResources().getString(R.string.placeholder_select));

        List<AssetType> types = assetManager.getAssetTypes();
        types.add(0, emptyValue);

        ArrayAdapter<AssetType> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, types);
        typeSpinner.setAdapter(adapter);
    }

    private  void loadCategories() {
        Category emptyValue = new Category();
        emptyValue.setName(getResources().getString(R.string.placeholder_select));

        // Only childless categories are offered as search criteria.
        List<Category> categories = assetManager.getChildlessCategories();
        categories.add(0, emptyValue);

        ArrayAdapter<Category> categoryArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, categories);
        categorySpinner.setAdapter(categoryArrayAdapter);
    }

    private void loadAssetStates() {
        AssetState emptyValue = new AssetState();
        emptyValue.setName(getResources().getString(R.string.placeholder_select));

        List<AssetState> states = assetManager.getAssetStates();
        states.add(0, emptyValue);

        ArrayAdapter<AssetState> stateArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, states);
        stateSpinner.setAdapter(stateArrayAdapter);
    }

    private void loadLocations() {
        // Locations show their full name and use SpinnerHelper's hierarchy adapter, unlike the
        // plain adapters used for the other spinners.
        Location emptyValue = new Location();
        emptyValue.setFullname(getResources().getString(R.string.placeholder_select));

        List<Location> locations = assetManager.getAssetLocations();
        locations.add(0, emptyValue);

        ArrayAdapter<Location> adapter = SpinnerHelper.getHierarchyArrayAdapter(this, locations);
        locationSpinner.setAdapter(adapter);
    }

    private void loadResponsibles() {
        Responsible emptyValue = new Responsible();
        emptyValue.setName(getResources().getString(R.string.placeholder_select));

        List<Responsible> responsibles = assetManager.getAssetResponsibles();
        responsibles.add(0, emptyValue);

        ArrayAdapter<Responsible> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, responsibles);
        responsibleSpinner.setAdapter(arrayAdapter);
    }

    public void performSearch() {
        String code, description;
        long idAssetType, idCategory, idAssetState, idLocation, idResponsible;

        code = codeEditText.getText().toString();
        description = descriptionEditText.getText().toString();

        // Type and location are read in both modes, because both spinners are loaded in both
        // modes.
        idAssetType = ((AssetType) typeSpinner.getSelectedItem()).getId();
        idLocation = ((Location) locationSpinner.getSelectedItem()).getId();

        // Spinners that are not loaded in standalone mode are not read, so category, state and
        // responsible are sent as 0.
        if (!Application.IS_STANDALONE) {
            idCategory = ((Category) categorySpinner.getSelectedItem()).getId();
            idAssetState = ((AssetState) stateSpinner.getSelectedItem()).getId();
            idResponsible = ((Responsible) responsibleSpinner.getSelectedItem()).getId();
        } else {
            idCategory = 0;
            idAssetState = 0;
            idResponsible = 0;
        }

        // Each call starts a new EnrollSelectionActivity carrying all seven extras.
        Intent searchIntent = new Intent(getApplicationContext(), EnrollSelectionActivity.class);
        searchIntent.putExtra("code", code);
        searchIntent.putExtra("description", description);
        searchIntent.putExtra("idAssetType", idAssetType);
        searchIntent.putExtra("idCategory", idCategory);
        searchIntent.putExtra("idAssetState", idAssetState);
        searchIntent.putExtra("idLocation", idLocation);
        searchIntent.putExtra("idResponsible", idResponsible);
        startActivity(searchIntent);
    }


    @Override
    public void onBarcodeListened(String barcode, int type) {
        // Scans are ignored while the activity is destroyed or hidden. canChangeActivity is
        // evaluated last, so a scan taken while the activity is hidden does not update
        // currentBarcode.
        if (isActivityDestroyed || !isActivityVisible || !canChangeActivity(barcode))
            return;

        runOnUiThread(() -> {
            // The code field is filled even in standalone mode, where it is hidden, so the scanned
            // barcode still reaches the "code" extra.
            codeEditText.setText(barcode);
            performSearch();
        });
    }

    /**
     * Returns false only when the barcode equals the previous one. For example, scanning X, X, Y,
     * X returns true, false, true, true.
     */
    private boolean canChangeActivity(String newBarcode) {
        if (currentBarcode.equals(newBarcode))
            return  false;

        currentBarcode = newBarcode;

        return true;
    }
}
