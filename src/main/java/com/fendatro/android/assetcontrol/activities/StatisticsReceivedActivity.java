package com.fendatro.android.assetcontrol.activities;

import android.os.Bundle;
import android.widget.EditText;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.managers.DownloadManager;

/**
 * Asks the server what was received at a location, optionally for one inventory only and only
 * assets whose code or description contain a text, and lists the quantities it returns.
 */
public class StatisticsReceivedActivity extends StatisticsSentActivity {
    private EditText inventoryEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inventoryEditText = findViewById(R.id.statistics_inventory);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_statistics_received;
    }

    @Override
    protected int getTitleId() {
        return R.string.statistics_received;
    }

    @Override
    protected void download(DownloadManager.OnSyncStatisticsListener listener, long locationId, String codeDescription) {
        // An empty inventory field asks for every inventory (0).
        String inventory = inventoryEditText.getText().toString().trim();
        int inventoryId = inventory.isEmpty() ? 0 : Integer.parseInt(inventory);
        downloadManager.downloadStatisticsReceived(listener, locationId, inventoryId, codeDescription);
    }
}
