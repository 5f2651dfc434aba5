/*
 * Entry screen for picking: the user types an order number, and the button runs the inherited
 * downloadPickingSyncInfo for it. Its callback opens the picking detail screen and finishes this
 * one. The download and upload managers are reassigned on every resume, the same way the main menu
 * does it.
 */
package com.fendatro.android.assetcontrol.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.managers.DownloadManager;
import com.fendatro.android.assetcontrol.managers.UploadManager;

public class PickingActivity extends BaseSyncActivity {
  private EditText orderNumberEditText;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_picking);
    Button button = findViewById(R.id.button);
    orderNumberEditText = findViewById(R.id.orderNumber);
    // The download starts only on this tap, using the order number text as it stands at that
    // moment.
    button.setOnClickListener(view -> downloadPicking());
  }

  @Override public void onResume() {
    super.onResume();
    downloadManager = new DownloadManager(this);
    uploadManager = new UploadManager(this);
  }

  private void downloadPicking() {
    downloadPickingSyncInfo(message -> {
      // The message passed to the callback is not checked before moving on.
      goToPickingDetailActivity();
    }, orderNumberEditText.getText().toString());
  }

  private void goToPickingDetailActivity() {

    Intent intent = new Intent(getApplicationContext(), PickingDetailActivity.class);
    startActivity(intent);

    // Finishing here means Back from the detail screen skips this entry screen.
    finish();
  }
}
