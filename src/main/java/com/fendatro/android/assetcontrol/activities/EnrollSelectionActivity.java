package com.fendatro.android.assetcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.adapters.AssetConsultAdapter;
import com.fendatro.android.assetcontrol.managers.AssetManager;

/**
 * The assets not yet enrolled that match the seven filters EnrollFilterActivity sends (empty texts
 * and 0 ids are filters not set). A row opens EnrollActivity for its asset.
 */
public class EnrollSelectionActivity extends BaseReceiverActivity {

    private ListView listView;

    private AssetManager assetManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_selection);

        assetManager = new AssetManager(this);

        listView = findViewById(R.id.list_enroll_selection);
        listView.setAdapter(new AssetConsultAdapter());
        listView.setEmptyView(findViewById(R.id.enroll_selection_empty));
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Intent enrollIntent = new Intent(this, EnrollActivity.class);
            // The adapter's row id is the asset id.
            enrollIntent.putExtra("assetId", id);
            startActivity(enrollIntent);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loaded on every resume, so an asset enrolled meanwhile leaves the list.
        Intent intent = getIntent();
        ((AssetConsultAdapter) listView.getAdapter()).setList(assetManager.getAssetConsultItems(assetManager.findEnrollByFilters(
                intent.getStringExtra("code"),
                intent.getStringExtra("description"),
                intent.getLongExtra("idAssetType", 0),
                intent.getLongExtra("idCategory", 0),
                intent.getLongExtra("idAssetState", 0),
                intent.getLongExtra("idLocation", 0),
                intent.getLongExtra("idResponsible", 0))));
    }
}
