/*
 * Offers sync actions in a dialog and passes each button press to an OnSyncListener supplied by
 * the caller. onCreate hides the inventory button when no audit permission is held, and the upload
 * button in standalone mode. Hidden buttons keep their click handlers but are gone from the
 * layout, so they cannot be clicked.
 */
package com.fendatro.android.assetcontrol.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.enumerators.SYSTEM_MODULE;

/**
 *
 * Data synchronization dialog
 *
 */

public class SyncDialog extends Dialog
{
    /**
     * Must be non-null, because every button click calls it directly.
     */
    private OnSyncListener listener;

    public SyncDialog(Activity activity, OnSyncListener listener) {
        super(activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Dims the screen behind a transparent window, so only the layout's own content shows.
        getWindow().setDimAmount(0.5f);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sync);

        // Inventory sync is offered only to users with an audit permission.
        if (!Application.PERMISSIONS.hasPermission(SYSTEM_MODULE.STOCK_AUDIT) &&
            !Application.PERMISSIONS.hasPermission(SYSTEM_MODULE.GENERAL_AUDIT)) {
            findViewById(R.id.btn_sync_inventories).setVisibility(View.GONE);
        }
        findViewById(R.id.btn_sync_download_main).setOnClickListener(view->listener.OnDownloadMain());
        findViewById(R.id.btn_sync_download_shipping).setOnClickListener(view->listener.OnDownloadShipping());
        findViewById(R.id.btn_sync_upload).setOnClickListener(view->listener.OnUpload());
        // When IS_STANDALONE is set, the upload button is hidden, so this dialog never calls
        // OnUpload.
        if (Application.IS_STANDALONE) findViewById(R.id.btn_sync_upload).setVisibility(View.GONE);
        findViewById(R.id.btn_sync_inventories).setOnClickListener(view->listener.OnUploadInventories());
        findViewById(R.id.btn_export_config).setOnClickListener(view->listener.OnExportConfig());
    }

    // region: OnSyncListener

    public interface OnSyncListener {
        /**
         * One callback per button. Each is called from that button's click handler on the UI
         * thread.
         */
        void OnDownloadMain();

        void OnDownloadShipping();

        void OnUpload();

        void OnUploadInventories();

        void OnExportConfig();
    }
    // endregion: OnSyncListener
}
