/*
 * Checks a batch of rolls against the manager's write-control table by RFID, then lets the user
 * upload, cancel or re-download the batch. A read can be started by the hardware trigger (hold to
 * read, release to stop) or by the on-screen button (tap to toggle), and currentRfidMethod keeps
 * the two inputs from interfering with each other. Each valid EPC is turned into a serial number,
 * and matching entries are processed, followed by a refresh of the list and the remaining count on
 * the UI thread. Finishing requires a non-empty table in which every entry is finished; otherwise
 * the user is offered the inspection screen. The upload shows a spinner that is replaced by a
 * horizontal progress dialog once the file count arrives.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.adapters.BatchWriteControlDetailAdapter;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.enumerators.RFID_METHOD;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.helpers.DialogsHelper;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;
import com.fendatro.android.assetcontrol.helpers.ToneHelper;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.managers.BatchWriteControlManager;
import com.fendatro.android.assetcontrol.managers.DownloadManager;
import com.fendatro.android.assetcontrol.managers.UploadManager;
import com.fendatro.android.assetcontrol.services.RfidService;

public class BatchWriteControlDetailActivity  extends BaseReceiverActivity implements EpcListener, TriggerListener {

	private BatchWriteControlDetailAdapter batchWriteControlAdapter;
	private BatchWriteControlManager batchWriteControlManager;
	TextView orderNumberTextView, tagsToReadTextView, readingModeTextView;
	private Button button;
	private Context context;



	/**
	 * Records which input started the current read, so the other input ignores it; UNDEFINED means
	 * no input owns the reader, and only stopRfid resets it.
	 */
	private RFID_METHOD currentRfidMethod = RFID_METHOD.UNDEFINED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_batch_write_control_detail);
		ListView listView = findViewById(R.id.list_picking_detail);
		orderNumberTextView = findViewById(R.id.order_number);
		tagsToReadTextView = findViewById(R.id.tags_to_read);
		button = findViewById(R.id.button_audit);
		readingModeTextView = findViewById(R.id.select_reading_mode_label);
		// The manager is built before the adapter and the text views because both take their data
		// from it.
		batchWriteControlManager = new BatchWriteControlManager(this);
		orderNumberTextView.setText(batchWriteControlManager.getOrderNumber());
		batchWriteControlAdapter = new BatchWriteControlDetailAdapter(batchWriteControlManager.getBatchWriteControls());
		listView.setAdapter(batchWriteControlAdapter);
		reloadTextViews();
		context = this;
	}



	@Override
	public void onResume() {
		super.onResume();

		// Both managers are rebuilt on every resume with this activity as their context.
		downloadManager = new DownloadManager(this);
		uploadManager = new UploadManager(this);

		// The reader is reconfigured only when the device reports a valid state: it gets the
		// batch-write-control power, USE_FILTER is set just before applyHeaderFilter is called, it
		// uses session S1, and it is then put into RFID mode.
		if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
			Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForReadingInBatchWriteControl());
			Application.USE_FILTER = true;
			Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S1);
			Application.DEVICE_HANDLER.applyHeaderFilter();
			Application.DEVICE_HANDLER.useRfid();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_batch_write_control_detail, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.item_cancel) {
			cancelBatchWriteControl();
			return true;
		} else if (item.getItemId() == R.id.item_sync) {
			finishBatchWriteControl();
			return true;
		}else if (item.getItemId() == R.id.item_sync_download) {
			downloadBatchWriteControlAlertDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void downloadBatchWriteControlAlertDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.update_batch_rolls)
				.setMessage(R.string.sync_rolls_download_confirm_selection)
				.setPositiveButton(R.string.accept, (dialog, which) -> downloadBatchWriteControl())
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
		builder.show();
	}

	private void downloadBatchWriteControl(){
		// The result is ignored; the activity finishes and restarts itself with the same intent,
		// so onCreate rebuilds the manager and the list from the downloaded data.
		downloadBatchWriteControl(result -> { finish(); startActivity(getIntent()); }, batchWriteControlManager.getOrderNumber());
	}

	@Override
	public void onTriggerPressed() {
		// Ignored while a button-started read owns the reader, after destruction, or when the
		// global flag says a read is already running, so a second press cannot start a read twice.
		if (this.currentRfidMethod == RFID_METHOD.BUTTON || isActivityDestroyed || Application.IS_RFID_STARTED) {
			return;
		}

		this.currentRfidMethod = RFID_METHOD.TRIGGER;

		startRfid();
		runOnUiThread(() -> button.setText(getString(R.string.audit_reading)));
	}

	@Override
	public void onTriggerReleased() {
		// Only a running read that the button did not start is stopped; releasing the trigger
		// during a button-started read does nothing.
		if (this.currentRfidMethod == RFID_METHOD.BUTTON || isActivityDestroyed || !Application.IS_RFID_STARTED) {
			return;
		}

		stopRfid();
	}

	/**
	 * A tap starts a BUTTON-owned read when none is running and otherwise stops the running read;
	 * taps are ignored while the trigger owns the reader. Unlike the trigger path, this path also
	 * requires a valid device state.
	 */
	public void onClick(View v) {
		if (this.currentRfidMethod == RFID_METHOD.TRIGGER) {
			return;
		}

		if (!Application.DEVICE_HANDLER.isDeviceInValidState()) {
			return;
		}

		if (!Application.IS_RFID_STARTED) {
			this.currentRfidMethod = RFID_METHOD.BUTTON;

			startRfid();
			runOnUiThread(() -> button.setText(getString(R.string.reception_stop)));
		} else {
			stopRfid();
		}
	}

	void startRfid() {
		RfidService.startAction(this);
	}

	void stopRfid() {
		RfidService.stopAction(this);
		// Resetting the owner lets either input start the next read.
		this.currentRfidMethod = RFID_METHOD.UNDEFINED;
		runOnUiThread(() -> button.setText(getString(R.string.reception_start)));

	}

	@Override
	public void onEpcListened(String epc, String rssi) {
		// EPCs that fail the global validity check are dropped before they are converted to a
		// serial number.
		if (isActivityDestroyed || !Application.EPC_INFO.isValidEpc(epc)) {
			return;
		}

		String serialNumber = EpcHelper.getSerialNumberByEpc(epc);

		// Serial numbers not in the table are ignored without feedback; for a match, the callback
		// is posted to the UI thread so the tone and the refresh run there.
		if (batchWriteControlManager.isInBatchWriteControlTable(serialNumber)) {
			batchWriteControlManager.processSerialNumber( serialNumber, (processed) ->runOnUiThread(this::showSuccessfulReading));
		}
	}

	private void showSuccessfulReading() {
		ToneHelper.playTagFoundSound();
		reloadTextViews();
	}

	/**
	 * Both the adapter list and the remaining-count text are reloaded from the manager inside
	 * runOnUiThread, so callers on any thread can use this method.
	 */
	public void reloadTextViews() {
		runOnUiThread( () -> {
			batchWriteControlAdapter.setList(batchWriteControlManager.getBatchWriteControls());
			tagsToReadTextView.setText(batchWriteControlManager.getTotalQuantitiesToRead());
		});
	}

	private void goToBatchWriteInspectionActivity() {
		Intent intent = new Intent(getApplicationContext(), BatchWriteInspectionActivity.class);
		startActivity(intent);
	}

	private void cancelBatchWriteControl() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.inventory_cancel_confirm_message)
				.setPositiveButton(android.R.string.yes, (dialog, id) -> {
					// Confirming deletes every stored entry before the screen closes, so the local
					// batch is lost.
					batchWriteControlManager.deleteAll();
					dialog.dismiss();
					finish();
				}).setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss());

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void finishBatchWriteControl() {
		// The check returns true when finishing must be blocked, and by then it has already shown
		// the warning.
		if (validateFinishingBatchWriteControl())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.inventory_finish_confirm_message))
				.setPositiveButton(android.R.string.yes, (dialog, which) -> {
					dialog.dismiss();
					uploadBatchWriteControl();
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void notAllRollsWereReadAlertDialog() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_expired_alert)
				.setTitle(R.string.not_all_rolls_in_batch_were_read)
				.setMessage(R.string.not_all_rolls_in_batch_were_read1)
				.setPositiveButton(R.string.accept, (dialog, which) -> goToBatchWriteInspectionActivity())
		.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
				.show();
	}

	private boolean validateFinishingBatchWriteControl(){
		// For example, 2 of 3 entries finished blocks finishing, and so does an empty table with 0
		// entries, even though no entry is unfinished.
		if (!batchWriteControlManager.wereAllBatchWriteControlsFinished() || batchWriteControlManager.isBatchWriteControlTableEmpty()) {
			notAllRollsWereReadAlertDialog();
			return true;
		}
		return false;
	}

	private void showSyncOkAlert() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_baseline_check_circle_24)
				.setTitle(R.string.sync_ok_alert)
				.setMessage(R.string.batch_sync_ok_to_server)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					// After a successful upload, back navigation leaves the screen.
					onBackPressed();
				}).show();
	}

	private void uploadBatchWriteControl() {
		// A spinner while preparing, a progress bar once the total is known
		dialog = DialogsHelper.getDialog(this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_upload);
		dialog.show();

		BaseSyncActivity.OnSyncFinishedListener listener =  result -> {
			// A null message shows no success alert, although onSyncOk has already dismissed the
			// dialog and reloaded the list.
			if (result != null){
				showSyncOkAlert();
			}
		};

		// Captured here because inside the anonymous listener "this" would refer to the listener
		// and not the activity.
		Context context = this;

		uploadManager.uploadBatchWriteControl(new UploadManager.OnSyncListener() {
			@Override
			public void onSyncOk(String message) {
				dialog.dismiss();
				reloadTextViews();
				runOnUiThread(() ->listener.OnSyncFinished(message));
			}

			@Override
			public void onSyncError(String errorMessage) {
				dialog.dismiss();

				new AlertDialog.Builder(context)
						.setIcon(R.drawable.ic_alert_confirm)
						.setTitle(R.string.sync_title)
						.setMessage(errorMessage)
						.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
						.show();
			}

			@Override
			public void onSyncProgressMax(int maxFiles) {
				dialog.dismiss();
				// For example, maxFiles = 5 gives a bar with a maximum of 5, and onSyncProgress(3)
				// then shows 3 of 5.
				dialog = DialogsHelper.getDialog(context, ProgressDialog.STYLE_HORIZONTAL, R.string.upload_data, maxFiles);
				dialog.show();
			}

			@Override
			public void onSyncProgress(int progress) {
				dialog.setProgress(progress);
			}
		});
	}

	protected ProgressDialog dialog;
}
