/*
 * Queries the server for statistics on the location picked in a hierarchical spinner and lists the
 * rows it returns. The search button checks that a location is selected, shows a spinner progress
 * dialog in the inherited dialog field, and calls download with a listener. That listener either
 * fills the StatisticsItemAdapter or shows the error text. getLayoutId, getTitleId and download
 * are the hooks a subclass overrides to run another query on the same screen. The managers that
 * download uses are recreated on every resume.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.adapters.StatisticsItemAdapter;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.helpers.DialogsHelper;
import com.fendatro.android.assetcontrol.helpers.SpinnerHelper;
import com.fendatro.android.assetcontrol.listitems.StatisticsItem;
import com.fendatro.android.assetcontrol.managers.DownloadManager;
import com.fendatro.android.assetcontrol.managers.UploadManager;

import java.util.List;

/**
 * Asks the server what was sent from a location, optionally only assets whose code or description
 * contain a text, and lists the quantities it returns.
 */
public class StatisticsSentActivity extends BaseSyncActivity {
    private Spinner locationSpinner;
    private EditText codeDescriptionEditText;
    private StatisticsItemAdapter statisticsItemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setTitle(getTitleId());

        // Locations are read once, when the screen is created, so ones added later appear only
        // after it is recreated.
        List<Location> locations = new UnitOfWork(this).getLocationRepository().getAllSorted();
        locationSpinner = findViewById(R.id.statistics_location);
        locationSpinner.setAdapter(SpinnerHelper.getHierarchyArrayAdapter(this, locations));
        codeDescriptionEditText = findViewById(R.id.statistics_code_description);

        ListView listView = findViewById(R.id.list_statistics);
        statisticsItemAdapter = new StatisticsItemAdapter();
        listView.setAdapter(statisticsItemAdapter);

        findViewById(R.id.statistics_search_button).setOnClickListener(view -> downloadStatistics());
    }

    @Override
    public void onResume() {
        super.onResume();
        // These are inherited fields, rebuilt on each resume with this activity as context. A
        // search is started only from the button, so it always runs after onResume has set them.
        downloadManager = new DownloadManager(this);
        uploadManager = new UploadManager(this);
    }

    private void downloadStatistics() {
        // getSelectedItem gives null when the spinner is empty, that is, when no location is
        // stored.
        Location location = (Location) locationSpinner.getSelectedItem();
        if (location == null) {
            Snackbar.make(findViewById(R.id.main_layout), R.string.statistics_select_location, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // The inherited dialog field; both listener callbacks dismiss it before showing their
        // result.
        dialog = DialogsHelper.getDialog(this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_consultation);
        dialog.show();

        download(new DownloadManager.OnSyncStatisticsListener() {
            @Override
            public void onSyncOk(List<StatisticsItem> items) {
                dialog.dismiss();
                statisticsItemAdapter.setList(items);
            }

            @Override
            public void onSyncError(String error) {
                dialog.dismiss();
                new AlertDialog.Builder(StatisticsSentActivity.this)
                        .setIcon(R.drawable.ic_alert_confirm)
                        .setTitle(getTitleId())
                        .setMessage(error)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }
        }, location.getId(), codeDescriptionEditText.getText().toString());
    }

    /**
     * Called from onCreate before any view lookup, so a subclass layout must contain every id that
     * onCreate looks up.
     */
    protected int getLayoutId() {
        return R.layout.activity_statistics_sent;
    }

    protected int getTitleId() {
        return R.string.statistics_sent;
    }

    /**
     * Overridden by subclasses to send a different query through the same listener.
     */
    protected void download(DownloadManager.OnSyncStatisticsListener listener, long locationId, String codeDescription) {
        downloadManager.downloadStatisticsSent(listener, locationId, codeDescription);
    }
}
