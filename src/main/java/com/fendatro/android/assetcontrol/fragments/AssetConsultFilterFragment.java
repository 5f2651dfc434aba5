/*
 * Builds the asset search form and hands the chosen criteria to the parent
 * AssetConsultSearchFragment through onSearchClicked. onActivityCreated binds the views and loads
 * the spinners through AssetManager. setViewsVisibility then hides fields, based on
 * Application.IS_STANDALONE and on what LicenseManager allows. Each spinner gets a "select"
 * placeholder entry at position 0. performSearch reads only the fields that apply and leaves the
 * others as "" or 0.
 */
package com.fendatro.android.assetcontrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.AssetState;
import com.fendatro.android.assetcontrol.entities.AssetType;
import com.fendatro.android.assetcontrol.entities.Category;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.entities.Responsible;
import com.fendatro.android.assetcontrol.helpers.SpinnerHelper;
import com.fendatro.android.assetcontrol.managers.AssetManager;
import com.fendatro.android.assetcontrol.managers.LicenseManager;

import java.util.List;

public class AssetConsultFilterFragment extends Fragment {

    private View view;

    private EditText rfidBarcodeEditText;
    private EditText codeEditText;
    private EditText descriptionEditText;
    private Spinner typeSpinner;
    private Spinner categorySpinner;
    private Spinner stateSpinner;
    private Spinner locationSpinner;
    private Spinner responsibleSpinner;

    private Button searchButton;

    TextView codeLabel;
    TextView categoryLabel;
    TextView stateLabel;
    TextView responsibleLabel;

    private AssetManager assetManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_asset_consult_filter, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must exist before any load method runs, because each one queries it.
        assetManager = new AssetManager(getActivity());

        rfidBarcodeEditText = view.findViewById(R.id.asset_consult_search_rfid_barcode);
        codeEditText = view.findViewById(R.id.asset_consult_search_code);
        descriptionEditText = view.findViewById(R.id.asset_consult_search_description);
        typeSpinner = view.findViewById(R.id.asset_consult_search_type);
        categorySpinner = view.findViewById(R.id.asset_consult_search_category);
        stateSpinner = view.findViewById(R.id.asset_consult_search_state);
        locationSpinner = view.findViewById(R.id.asset_consult_search_location);
        responsibleSpinner = view.findViewById(R.id.asset_consult_search_responsible);

        codeLabel = view.findViewById(R.id.asset_consult_search_code_label);
        categoryLabel = view.findViewById(R.id.asset_consult_search_category_label);
        stateLabel = view.findViewById(R.id.asset_consult_search_state_label);
        responsibleLabel = view.findViewById(R.id.asset_consult_search_responsible_label);

        searchButton = view.findViewById(R.id.asset_consult_search_button);
        searchButton.setOnClickListener(view -> performSearch());

        // Type and location are always offered; state, category and responsible depend on the
        // checks in setViewsVisibility.
        loadAssetTypes();
        loadLocations();

        setViewsVisibility();
    }

    /**
     * Standalone mode hides code, category, state and responsible, and only non-standalone mode
     * loads states. The license checks run in both modes, so in standalone mode categories or
     * responsibles may still be loaded into spinners that stay hidden; performSearch does not read
     * them there.
     */
    private void setViewsVisibility() {
        if (Application.IS_STANDALONE) {
            setVisibilityGone(codeLabel, codeEditText);
            setVisibilityGone(categoryLabel, categorySpinner);
            setVisibilityGone(stateLabel, stateSpinner);
            setVisibilityGone(responsibleLabel, responsibleSpinner);
        } else {
            loadAssetStates();
        }

        LicenseManager licenseManager = new LicenseManager(getActivity());

        if (!licenseManager.hasCategory()) {
            setVisibilityGone(categoryLabel, categorySpinner);
        } else {
            loadCategories();
        }

        if (!licenseManager.hasResponsible()) {
            setVisibilityGone(responsibleLabel, responsibleSpinner);
        } else {
            loadResponsibles();
        }
    }

    /**
     * Sets every given view to GONE, so a label and its input are hidden together.
     */
    private void setVisibilityGone(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Puts a placeholder entry at position 0, whose only set field is its display name, so an
     * empty list still yields one entry and the spinner starts on the placeholder. The list from
     * AssetManager must be mutable, or add throws UnsupportedOperationException.
     */
    private void loadAssetTypes() {
        AssetType emptyAssetType = new AssetType();
        emptyAssetType.setName(getResources().getString(R.string.placeholder_select));
        List<AssetType> assetTypes = assetManager.getAssetTypes();
        assetTypes.add(0, emptyAssetType);
        ArrayAdapter<AssetType> assetTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, assetTypes);
        typeSpinner.setAdapter(assetTypeAdapter);
    }

    private void loadCategories() {
        Category emptyCategory = new Category();
        emptyCategory.setName(getResources().getString(R.string.placeholder_select));
        List<Category> categories = assetManager.getChildlessCategories();
        categories.add(0, emptyCategory);
        ArrayAdapter<Category> categoryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, categories);
        categorySpinner.setAdapter(categoryAdapter);
    }

    private void loadAssetStates() {
        AssetState emptyState = new AssetState();
        emptyState.setName(getResources().getString(R.string.placeholder_select));
        List<AssetState> states = assetManager.getAssetStates();
        states.add(0, emptyState);
        ArrayAdapter<AssetState> stateAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, states);
        stateSpinner.setAdapter(stateAdapter);
    }

    /**
     * Same placeholder pattern as the other loaders, but Location takes its text from setFullname,
     * and the adapter comes from SpinnerHelper's hierarchy adapter instead of a plain
     * ArrayAdapter.
     */
    private void loadLocations() {
        Location emptyLocation = new Location();
        emptyLocation.setFullname(getResources().getString(R.string.placeholder_select));
        List<Location> locations = assetManager.getAssetLocations();
        locations.add(0, emptyLocation);
        ArrayAdapter<Location> locationAdapter = SpinnerHelper.getHierarchyArrayAdapter(getActivity(), locations);
        locationSpinner.setAdapter(locationAdapter);
    }

    private void loadResponsibles() {
        Responsible emptyResponsible = new Responsible();
        emptyResponsible.setName(getResources().getString(R.string.placeholder_select));
        List<Responsible> responsibles = assetManager.getAssetResponsibles();
        responsibles.add(0, emptyResponsible);
        ArrayAdapter<Responsible> responsibleAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, responsibles);
        responsibleSpinner.setAdapter(responsibleAdapter);
    }

    /**
     * The parent fragment must be an AssetConsultSearchFragment, or the final cast throws. Filters
     * that are not read keep their defaults: "" for text and 0 for ids.
     */
    public void performSearch() {
        String rfidBarcodeSearch = rfidBarcodeEditText.getText().toString();
        String code = "";
        String description = "";
        long typeId = 0;
        long categoryId = 0;
        long stateId = 0;
        long locationId = 0;
        long responsibleId = 0;
        if (descriptionEditText != null) {
            description = descriptionEditText.getText().toString();
        }
        // Type and location are always loaded with at least the placeholder, so these spinners
        // have a selected item. The placeholder passes whatever id a new entity holds.
        typeId = ((AssetType) typeSpinner.getSelectedItem()).getId();
        locationId = ((Location) locationSpinner.getSelectedItem()).getId();
        // In standalone mode, code, category, state and responsible are skipped, so they go out as
        // "", 0, 0 and 0.
        if (!Application.IS_STANDALONE) {
            if (codeEditText != null) {
                code = codeEditText.getText().toString();
            }
            // A spinner that was never given an adapter has no selected item. For example, when
            // the license has no category, categoryId stays 0.
            if (categorySpinner.getSelectedItem() != null) {
                categoryId = ((Category) categorySpinner.getSelectedItem()).getId();
            }
            if (stateSpinner.getSelectedItem() != null) {
                stateId = ((AssetState) stateSpinner.getSelectedItem()).getId();
            }
            if (responsibleSpinner.getSelectedItem() != null) {
                responsibleId = ((Responsible) responsibleSpinner.getSelectedItem()).getId();
            }
        }
        ((AssetConsultSearchFragment) getParentFragment()).onSearchClicked(rfidBarcodeSearch, code, description, typeId, categoryId, stateId, locationId, responsibleId);
    }

}
