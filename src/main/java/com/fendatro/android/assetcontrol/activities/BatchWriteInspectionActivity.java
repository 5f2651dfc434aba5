/*
 * Inspects rolls one at a time by pairing a barcode scan with an RFID read of the same roll. A
 * scanned barcode that the manager accepts is recorded as a roll to inspect, and the reader
 * switches to RFID; the next EPC's serial number is compared with that barcode. On a match the
 * inspection is processed, the list is refreshed and the reader returns to barcode mode; on a
 * mismatch, one reusable alert offers to open the tag-writing screen for the scanned serial.
 * onResume picks the starting mode from the manager's state, and usingRFID records the active mode
 * so the trigger drives RFID reads only in RFID mode.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.adapters.BatchWriteInspectionAdapter;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.enumerators.RFID_METHOD;
import com.fendatro.android.assetcontrol.enumerators.RFID_SESSION;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;
import com.fendatro.android.assetcontrol.helpers.ToneHelper;
import com.fendatro.android.assetcontrol.interfaces.BarcodeListener;
import com.fendatro.android.assetcontrol.interfaces.EpcListener;
import com.fendatro.android.assetcontrol.interfaces.TriggerListener;
import com.fendatro.android.assetcontrol.managers.BatchWriteControlManager;
import com.fendatro.android.assetcontrol.services.RfidService;

public class BatchWriteInspectionActivity extends BaseReceiverActivity implements EpcListener, BarcodeListener, TriggerListener {


	/**
	 * Intent extra key under which the scanned serial number is passed to the tag-writing screen.
	 */
	public static final String SERIAL_NUMBER = "serialNumber";
	private BatchWriteInspectionAdapter batchWriteControlAdapter;
	private BatchWriteControlManager batchWriteControlManager;
	TextView orderNumberTextView, tagsToReadTextView, readingModeTextView;
	private Button button;
	private boolean usingRFID;
	private AlertDialog tagReadDoesNotMatchSerialNumberAlertDialog;
	private Context context;
	protected ProgressDialog dialog;




	private RFID_METHOD currentRfidMethod = RFID_METHOD.UNDEFINED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_batch_write_inspection);
		ListView listView = findViewById(R.id.list_picking_detail);
		orderNumberTextView = findViewById(R.id.order_number);
		tagsToReadTextView = findViewById(R.id.tags_to_read);
		button = findViewById(R.id.button_audit);
		readingModeTextView = findViewById(R.id.select_reading_mode_label);
		batchWriteControlManager = new BatchWriteControlManager(this);
		orderNumberTextView.setText(batchWriteControlManager.getOrderNumber());
		batchWriteControlAdapter = new BatchWriteInspectionAdapter(batchWriteControlManager.getBatchWriteInspections());
		listView.setAdapter(batchWriteControlAdapter);
		reloadTextViews();
		// Must be created here, because the trigger and EPC handlers call isShowing and show on
		// this dialog without a null check.
		createTagReadDoesNotMatchSerialNumberAlertDialog();
		context = this;
	}


	@Override
	public void onBarcodeListened(String barcode, int type) {
		// Null or empty barcodes, and barcodes the manager does not list as rolls to inspect, are
		// ignored, and the reader stays in barcode mode.
		if (barcode != null && !barcode.isEmpty() && batchWriteControlManager.isRollToInspect(barcode)) {
			batchWriteControlManager.inspectRoll( barcode,
					(processed) -> runOnUiThread(this::showSuccessfulReading));
			// The switch to RFID happens right after inspectRoll is called, without waiting for
			// its callback.
			setRFID();
		}

	}

	private void setRFID(){
		if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
			Application.DEVICE_HANDLER.setPower(Application.CONFIG_INFO.POWER_CONFIG.getPowerForReadingInBatchWriteInspection());
			Application.USE_FILTER = true;
			Application.DEVICE_HANDLER.setSession(RFID_SESSION.SESSION_S1);
			Application.DEVICE_HANDLER.applyHeaderFilter();
			Application.DEVICE_HANDLER.useRfid();
			usingRFID = true;
		}
	}

	private void setBarcode(){
		if (Application.DEVICE_HANDLER.isDeviceInValidState()) {
			// Any running RFID read is stopped before the switch, and the button label is reset.
			Application.DEVICE_HANDLER.stopRfid();
			Application.DEVICE_HANDLER.useBarcode();
			usingRFID = false;
			runOnUiThread(() -> button.setText(getString(R.string.trigger_on_roll_label)));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// If the manager reports a roll awaiting RFID confirmation, the screen resumes in RFID
		// mode; otherwise it resumes in barcode mode.
		if (batchWriteControlManager.isBeingReadByRFID()) {
			setRFID();
		} else{
			setBarcode();
		}
	}

	@Override
	public void onTriggerPressed() {
		// The label changes before the guards run, so it changes even when the press is then
		// ignored.
		runOnUiThread(() -> button.setText(getString(R.string.audit_reading)));
		// No read starts while the mismatch alert is showing, so the user must dismiss it first;
		// the release handler does not check the alert, so stopAction can run without a prior
		// start.
		if (isActivityDestroyed || !usingRFID || tagReadDoesNotMatchSerialNumberAlertDialog.isShowing() || !Application.DEVICE_HANDLER.isDeviceInValidState()) {
			return;
		}
		RfidService.startAction(this);
	}

	@Override
	public void onTriggerReleased() {
		runOnUiThread(() -> button.setText(getString(R.string.trigger_on_roll_label)));
		if (isActivityDestroyed || !usingRFID || !Application.DEVICE_HANDLER.isDeviceInValidState()) {
			return;
		}
		RfidService.stopAction(this);
	}

	@Override
	public void onEpcListened(String epc, String rssi) {
		if (isActivityDestroyed){
			return;
		}
		// There is no EPC validity check here, so any tag read in RFID mode is compared, and an
		// unrelated tag raises the mismatch alert.
		String serialNumber  = EpcHelper.getSerialNumberByEpc(epc);
		if (batchWriteControlManager.isSameTagPreviouslyReadByBarcode(serialNumber)) {
			batchWriteControlManager.processInspectRoll( serialNumber,
					(processed) -> runOnUiThread(this::showSuccessfulReading));
			// After a match, the reader returns to barcode mode, so the next roll starts with a
			// scan.
			setBarcode();
		}else {
			showtagReadDoesNotMatchSerialNumberAlertDialog();
		}
	}

	private void showtagReadDoesNotMatchSerialNumberAlertDialog() {
		runOnUiThread(() -> {
			// The isShowing check keeps repeated mismatching reads from reopening the alert while
			// it is visible.
			if (!tagReadDoesNotMatchSerialNumberAlertDialog.isShowing()) {
				tagReadDoesNotMatchSerialNumberAlertDialog.show();
			}
		});
	}

	private void createTagReadDoesNotMatchSerialNumberAlertDialog() {
		tagReadDoesNotMatchSerialNumberAlertDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_expired_alert)
				.setTitle(R.string.tag_read_does_not_match_serial_number)
				.setMessage(R.string.tag_read_does_not_match_serial_number2)
				.setPositiveButton(R.string.accept, (dialog, which) -> goToAmesudWriteTagActivity())
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
				.create();
	}

	private void goToAmesudWriteTagActivity() {
		Intent intent = new Intent(getApplicationContext(), AmesudWriteTagActivity.class);
		// The serial number comes from the manager's record of the scanned barcode, not from the
		// mismatching EPC.
		intent.putExtra(SERIAL_NUMBER, batchWriteControlManager.getSerialNumberPreviouslyReadByBarcode());
		startActivity(intent);
	}



	private void showSuccessfulReading() {
		ToneHelper.playTagFoundSound();
		reloadTextViews();
	}

	public void reloadTextViews() {
		runOnUiThread( () -> {
			batchWriteControlAdapter.setList(batchWriteControlManager.getBatchWriteInspections());
			tagsToReadTextView.setText(batchWriteControlManager.getTotalQuantitiesToInspect());
		});
	}
}
