/*
 * Wraps each sync between the device and the server in a confirm-then-progress dialog flow for the
 * activities that extend this class. An entry point shows a confirmation or a spinner, then hands
 * a listener to downloadManager or uploadManager. That manager's callbacks replace the shared
 * dialog field with a horizontal bar sized by the reported maximum, update its progress, and on
 * success call the caller's OnSyncFinishedListener. Subclasses must assign uploadManager and
 * downloadManager before any entry point runs, because the methods use them directly. Errors are
 * shown as alerts or as a Snackbar.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.helpers.DialogsHelper;
import com.fendatro.android.assetcontrol.managers.DownloadManager;
import com.fendatro.android.assetcontrol.managers.ShippingManager;
import com.fendatro.android.assetcontrol.managers.UploadManager;

public abstract class BaseSyncActivity extends AppCompatActivity {

    /**
     * Neither manager is created in this class; a subclass has to set both before a sync starts,
     * as BatchWriteControlActivity does in onResume.
     */
    protected UploadManager uploadManager;
    protected DownloadManager downloadManager;
    /**
     * A single progress dialog is shared by every flow, and callbacks dismiss and reassign it when
     * a new stage reports its maximum. Two flows running at once would therefore dismiss and
     * replace each other's dialog.
     */
    protected ProgressDialog dialog;

    /**
     * Called at the end of a flow. The response is null after a declined confirmation or a main or
     * shipping download. It is an empty string after a baseDownloadAction download with no ok
     * listener, and the server text after an upload.
     */
    protected interface OnSyncFinishedListener {
        void OnSyncFinished(String response);
    }

    /**
     * Asks the user before the main download. Yes starts performMainSyncInfo; No reports
     * completion at once with a null response, so the caller can go on without downloading.
     */
    protected void downloadMainSyncInfo(OnSyncFinishedListener syncFinishedListener) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert_confirm)
                .setTitle(getString(R.string.download_main_data))
                .setMessage(R.string.sync_download_confirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> performMainSyncInfo(syncFinishedListener)
                )
                .setNegativeButton(R.string.no, (dialog, which) -> syncFinishedListener.OnSyncFinished(null))
                .show();
    }

    /**
     * First stage of the main download: shows a spinner while downloadInfo runs in MAIN mode, and
     * moves on to downloadMainData only on success. On error the spinner is closed and the message
     * is shown, and the caller's listener is not called on that path.
     */
    protected void performMainSyncInfo(OnSyncFinishedListener syncFinishedListener) {
        dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_download);
        dialog.show();

        // Captured because inside the anonymous listener "this" is the listener, not the activity,
        // and AlertDialog.Builder needs a Context.
        BaseSyncActivity context = this;
        downloadManager.downloadInfo(new DownloadManager.OnSyncListener() {

            @Override
            public void onSyncOk() {
                // The spinner is closed here. downloadMainData opens no dialog of its own until
                // onSyncProgressMax, which calls dismiss again on this already dismissed dialog
                // before showing the bar.
                dialog.dismiss();
                downloadMainData(syncFinishedListener);
            }

            @Override
            public void onSyncError(String response) {
                dialog.dismiss();

                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_alert_confirm)
                        .setTitle(R.string.sync_title)
                        .setMessage(response)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }

        }, DownloadManager.DownloadMode.MAIN);
    }

    /**
     * Second stage of the main download. Each onSyncProgressMax replaces the current dialog with a
     * horizontal bar titled by step. Success shows a confirmation, and its OK button is the only
     * place the caller's listener is called in this flow.
     */
    private void downloadMainData(OnSyncFinishedListener syncFinishedListener) {
        BaseSyncActivity context = this;
        downloadManager.download(new DownloadManager.OnSyncListenerWithProgress() {
            @Override
            public void onSyncOk() {
                runOnUiThread(() -> {
                    dialog.dismiss();
                    new AlertDialog.Builder(context)
                            .setIcon(R.drawable.ic_baseline_check_circle_24)
                            .setTitle(R.string.sync_title)
                            .setMessage(getString(R.string.download_main_data_success))
                            .setPositiveButton(R.string.ok, (dialog, which) -> {
                                // A null response: the main flow reports completion without text.
                                syncFinishedListener.OnSyncFinished(null);
                                dialog.dismiss();
                            })
                            .show();
                });
            }

            @Override
            public void onSyncError(String response) {
                dialog.dismiss();

                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_alert_confirm)
                        .setTitle(R.string.sync_title)
                        .setMessage(response)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }

            @Override
            public void onSyncProgressMax(int max, DownloadManager.STEP step) {
                dialog.dismiss();
                // Title by step: DOWNLOADING gives sync_loading, SAVING gives sync_saving, and any
                // other step gives sync_error. max sets the bar's upper bound, so with max 200 a
                // later onSyncProgress(100) shows the bar half full.
                dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_HORIZONTAL,
                        step == DownloadManager.STEP.DOWNLOADING ? R.string.sync_loading : step == DownloadManager.STEP.SAVING ? R.string.sync_saving : R.string.sync_error, max);
                dialog.show();
            }

            @Override
            public void onSyncProgress(int progress) {
                // Acts on whichever dialog the last onSyncProgressMax created, so progress is read
                // against that stage's max.
                dialog.setProgress(progress);
            }

        });
    }

    /**
     * Shared body for the single-request downloads below. downloadActionListener receives the
     * progress listener and starts the request, and descriptionId titles the DOWNLOADING bar.
     * Callers must have put a spinner in dialog first, since every callback dismisses it. With no
     * ok listener, success calls syncFinishedListener with an empty string; on error a Snackbar
     * shows the response before the optional error listener runs.
     */
    private void baseDownloadAction(OnSyncFinishedListener syncFinishedListener, DownloadActionListener downloadActionListener, DownloadOkListener downloadOkListener, DownloadErrorListener downloadErrorListener, int descriptionId) {
        downloadActionListener.downloadAction(new DownloadManager.OnSyncListenerWithProgress() {
            @Override
            public void onSyncOk() {
                dialog.dismiss();
                runOnUiThread(() -> {
                    if (downloadOkListener != null) {
                        downloadOkListener.onDownloadOk();
                    } else {
                        // Every caller in this class passes null for downloadOkListener, so this
                        // is the path they take.
                        syncFinishedListener.OnSyncFinished("");
                    }
                });

            }

            @Override
            public void onSyncError(String response) {
                dialog.dismiss();
                // Needs a view with id main_layout in the current layout for Snackbar.make to
                // anchor to.
                Snackbar.make(findViewById(R.id.main_layout), response, Snackbar.LENGTH_SHORT).show();
                if (downloadErrorListener != null) {
                    downloadErrorListener.onDownloadError(response);
                }
            }

            @Override
            public void onSyncProgressMax(int max, DownloadManager.STEP step) {
                dialog.dismiss();
                // Example: downloadLocations passes sync_loading_locations_from_amesud, so its
                // DOWNLOADING bar shows that title while SAVING still uses sync_saving.
                dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_HORIZONTAL,
                        step == DownloadManager.STEP.DOWNLOADING ? descriptionId : step == DownloadManager.STEP.SAVING ? R.string.sync_saving : R.string.sync_error, max);
                dialog.show();
            }

            @Override
            public void onSyncProgress(int progress) {
                dialog.setProgress(progress);
            }
        });
    }

    /**
     * Downloads the inventory for one location. The spinner is opened first because the callbacks
     * in baseDownloadAction dismiss the dialog field. On failure a non-cancelable alert appears,
     * and its Accept button finishes the activity.
     */
    public void downloadAmesudInventory(OnSyncFinishedListener syncListener, long locationId) {
        // The trailing 0 is passed as the max in every single-request flow, while the main and
        // upload flows use the three-argument overload.
        dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_download, 0);
        dialog.show();
        baseDownloadAction(
                syncListener,
                downloadListener -> downloadManager.downloadAmesudInventory(downloadListener, locationId),
                null,
                (response) -> new AlertDialog.Builder(this)
                        .setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_white, null))
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.error_during_download_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, (dialog, which) -> finish())
                        .create()
                        .show(),
                R.string.sync_loading_from_amesud
        );

    }

    /**
     * Same as the inventory download but keyed by picking number. The failure alert's Accept
     * button only dismisses it, leaving the activity open for another try.
     */
    public void downloadPickingSyncInfo(OnSyncFinishedListener syncFinishedListener, String pickingNumber) {
        dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_download, 0);
        dialog.show();
        baseDownloadAction(
                syncFinishedListener,
                downloadListener -> downloadManager.downloadPicking(downloadListener, pickingNumber),
                null,
                (response) -> new AlertDialog.Builder(this)
                        .setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_white, null))
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.error_during_download_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, (dialog, which) -> dialog.dismiss())
                        .create()
                        .show(),
                R.string.sync_loading_from_amesud
        );

    }

    /**
     * Fetches the write-control data for one batch number. On failure the alert is dismissed and
     * the activity stays open.
     */
    public void downloadBatchWriteControl(OnSyncFinishedListener syncListener, String batchNumber) {
        dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_download, 0);
        dialog.show();
        baseDownloadAction(
                syncListener,
                downloadListener -> downloadManager.downloadBatchWriteControl(downloadListener, batchNumber),
                null,
                (response) -> new AlertDialog.Builder(this)
                        .setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_white, null))
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.error_during_download_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, (dialog, which) -> dialog.dismiss())
                        .create()
                        .show(),
                R.string.sync_loading_from_amesud
        );
    }

    /**
     * Online availability query for one roll EPC. The spinner, the bar and the error alert use
     * consultation wording in place of download wording.
     */
    public void checkRollAvailabilityOnline(OnSyncFinishedListener syncListener, String rollEpc) {
        dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_consultation, 0);
        dialog.show();
        baseDownloadAction(
                syncListener,
                downloadListener -> downloadManager.checkRollAvailabilityOnline(downloadListener, rollEpc),
                null,
                (response) -> new AlertDialog.Builder(this)
                        .setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_white, null))
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.error_during_consultation_online_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, (dialog, which) -> dialog.dismiss())
                        .create()
                        .show(),
                R.string.sync_checking_availability_of_the_roll
        );
    }

    /**
     * Downloads locations without any filter argument. As with the inventory download, a failure
     * ends the activity once the user accepts.
     */
    public void downloadLocations(OnSyncFinishedListener syncListener) {
        dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_download, 0);
        dialog.show();
        baseDownloadAction(
                syncListener,
                downloadListener -> downloadManager.downloadLocations(downloadListener),
                null,
                (response) -> new AlertDialog.Builder(this)
                        .setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sync_white, null))
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.error_during_download_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, (dialog, which) -> finish())
                        .create()
                        .show(),
                R.string.sync_loading_locations_from_amesud

        );
    }

    /**
     * Refuses to start while ShippingManager reports shippings still syncing; it then shows a long
     * Toast and does not call the listener. Otherwise it confirms the same way as
     * downloadMainSyncInfo.
     */
    protected void downloadShippingSyncInfo(OnSyncFinishedListener syncFinishedListener) {
        if (new ShippingManager(this).areShippingsCurrentlySyncing()) {
            Toast.makeText(this, R.string.wait_until_sync_finishes, Toast.LENGTH_LONG).show();
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_alert_confirm)
                    .setTitle(getString(R.string.download_shipping_data))
                    .setMessage(R.string.sync_download_shipping_confirm)
                    .setPositiveButton(R.string.yes, (dialog, which) -> performShippingSyncInfo(syncFinishedListener)
                    )
                    .setNegativeButton(R.string.no, (dialog, which) -> syncFinishedListener.OnSyncFinished(null))
                    .show();
        }

    }

    /**
     * First shipping stage, running downloadInfo in SHIPPING mode. Unlike the main flow, success
     * leaves the spinner open, and the first callback of downloadShippingData dismisses it.
     */
    protected void performShippingSyncInfo(OnSyncFinishedListener syncFinishedListener) {
        dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_download);
        dialog.show();

        BaseSyncActivity context = this;
        downloadManager.downloadInfo(new DownloadManager.OnSyncListener() {

            @Override
            public void onSyncOk() {
                downloadShippingData(syncFinishedListener);
            }

            @Override
            public void onSyncError(String response) {
                dialog.dismiss();

                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_alert_confirm)
                        .setTitle(R.string.sync_title)
                        .setMessage(response)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }

        }, DownloadManager.DownloadMode.SHIPPING);
    }

    /**
     * Second shipping stage. Unlike the main flow, it shows no success alert and reports
     * completion with null straight away.
     */
    private void downloadShippingData(OnSyncFinishedListener syncFinishedListener) {
        BaseSyncActivity context = this;
        downloadManager.downloadShipping(new DownloadManager.OnSyncListenerWithProgress() {
            @Override
            public void onSyncOk() {
                dialog.dismiss();
                runOnUiThread(() -> syncFinishedListener.OnSyncFinished(null));
            }

            @Override
            public void onSyncError(String response) {
                dialog.dismiss();

                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_alert_confirm)
                        .setTitle(R.string.sync_title)
                        .setMessage(response)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }

            @Override
            public void onSyncProgressMax(int max, DownloadManager.STEP step) {
                dialog.dismiss();
                // Titles follow the same step mapping as the main download, except that
                // DOWNLOADING gives sync_loading_shipping.
                dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_HORIZONTAL,
                        step == DownloadManager.STEP.DOWNLOADING ? R.string.sync_loading_shipping : step == DownloadManager.STEP.SAVING ? R.string.sync_saving : R.string.sync_error, max);
                dialog.show();
            }

            @Override
            public void onSyncProgress(int progress) {
                dialog.setProgress(progress);
            }

        });
    }

    /**
     * Confirms an upload. No reports completion with null; Yes runs performUploadData.
     */
    protected void uploadData(OnSyncFinishedListener syncFinishedListener) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert_confirm)
                .setTitle(getString(R.string.upload_data))
                .setMessage(R.string.confirm_asset_export)
                .setPositiveButton(R.string.yes, (dialog, which) -> performUploadData(syncFinishedListener)
                )
                .setNegativeButton(R.string.no, (dialog, which) -> syncFinishedListener.OnSyncFinished(null))
                .show();
    }

    /**
     * Shows a spinner, then runs uploadData. Upload progress carries no step, so every bar is
     * titled upload_data, and success forwards the server's response text to the caller.
     */
    private void performUploadData(OnSyncFinishedListener syncFinishedListener) {
        dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_upload);
        dialog.show();
        BaseSyncActivity context = this;
        uploadManager.uploadData(new UploadManager.OnSyncListener() {

            @Override
            public void onSyncOk(String response) {
                dialog.dismiss();
                runOnUiThread(() -> syncFinishedListener.OnSyncFinished(response));
            }

            @Override
            public void onSyncError(String response) {
                dialog.dismiss();

                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_alert_confirm)
                        .setTitle(R.string.sync_title)
                        .setMessage(response)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }

            @Override
            public void onSyncProgressMax(int max) {
                dialog.dismiss();
                dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_HORIZONTAL, R.string.upload_data, max);
                dialog.show();
            }

            @Override
            public void onSyncProgress(int progress) {
                dialog.setProgress(progress);
            }
        });
    }

    /**
     * Same confirmation as uploadData, but with the inventory-upload message.
     */
    protected void uploadInventories(OnSyncFinishedListener syncFinishedListener) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert_confirm)
                .setTitle(getString(R.string.upload_data))
                .setMessage(R.string.sync_upload_confirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> performUploadInventories(syncFinishedListener)
                )
                .setNegativeButton(R.string.no, (dialog, which) -> syncFinishedListener.OnSyncFinished(null))
                .show();
    }

    /**
     * Opens the spinner before uploadInventory because its callbacks dismiss the dialog field.
     */
    private void performUploadInventories(OnSyncFinishedListener syncFinishedListener) {
        dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_SPINNER, R.string.sync_preparing_upload);
        dialog.show();
        uploadInventory(syncFinishedListener, this);
    }

    /**
     * Mirrors the listener in performUploadData, but for uploadManager.uploadInventory. The
     * Context is passed in because inside the listener "this" is not the activity.
     */
    private void uploadInventory(OnSyncFinishedListener syncFinishedListener, Context context) {
        uploadManager.uploadInventory(new UploadManager.OnSyncListener() {

            @Override
            public void onSyncOk(String response) {
                dialog.dismiss();
                runOnUiThread(() -> syncFinishedListener.OnSyncFinished(response));
            }

            @Override
            public void onSyncError(String response) {
                dialog.dismiss();

                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.ic_alert_confirm)
                        .setTitle(R.string.sync_title)
                        .setMessage(response)
                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
            }

            @Override
            public void onSyncProgressMax(int max) {
                dialog.dismiss();
                dialog = DialogsHelper.getDialog(BaseSyncActivity.this, ProgressDialog.STYLE_HORIZONTAL, R.string.upload_data, max);
                dialog.show();
            }

            @Override
            public void onSyncProgress(int progress) {
                dialog.setProgress(progress);
            }
        });
    }

    /**
     * Lets each download method supply the manager call to start, taking the shared progress
     * listener as its argument.
     */
    private interface DownloadActionListener {
        void downloadAction(DownloadManager.OnSyncListenerWithProgress downloadListener);
    }

    /**
     * Optional success hook; when it is null, baseDownloadAction reports completion with an empty
     * string instead.
     */
    private interface DownloadOkListener {
        void onDownloadOk();
    }

    /**
     * Optional hook that runs after the Snackbar on a failed download.
     */
    private interface DownloadErrorListener {
        void onDownloadError(String response);
    }

}
