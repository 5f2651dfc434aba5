/*
 * Main menu screen, built on BaseSyncActivity. onCreate fills in the user label and looks up each
 * menu tile, then checkPermissions hides or enables tiles based on the permission set in
 * Application, client checks and standalone mode. Tile taps arrive at click, which opens the
 * matching screen or dialog. Sync choices go through SyncDialog to download and upload helpers
 * inherited from the base class, and the uploadManager and downloadManager fields those helpers
 * sit beside are reassigned on every onResume. The configuration export copies the database and
 * shared preferences on a background thread into a timestamped folder, zips it, deletes the loose
 * copies and then offers to send the zip by email.
 */
package com.fendatro.android.assetcontrol.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.Constants;
import com.fendatro.android.assetcontrol.dialogs.ExitDialog;
import com.fendatro.android.assetcontrol.dialogs.StatisticsDialog;
import com.fendatro.android.assetcontrol.dialogs.SyncDialog;
import com.fendatro.android.assetcontrol.enumerators.SYSTEM_MODULE;
import com.fendatro.android.assetcontrol.helpers.DevicePermissionsHelper;
import com.fendatro.android.assetcontrol.helpers.FileHelper;
import com.fendatro.android.assetcontrol.helpers.MailHelper;
import com.fendatro.android.assetcontrol.helpers.MenuHelper;
import com.fendatro.android.assetcontrol.helpers.ZipHelper;
import com.fendatro.android.assetcontrol.managers.AccountManager;
import com.fendatro.android.assetcontrol.managers.BatchWriteControlManager;
import com.fendatro.android.assetcontrol.managers.DownloadManager;
import com.fendatro.android.assetcontrol.managers.LicenseManager;
import com.fendatro.android.assetcontrol.managers.PickingDetailManager;
import com.fendatro.android.assetcontrol.managers.UploadManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BaseSyncActivity {
  /**
   * Menu tiles assigned in onCreate; checkPermissions reads every one of them, so all must be
   * looked up before it runs.
   */
  LinearLayout inventoryLinearLayout;
  LinearLayout statisticsLinearLayout;
  LinearLayout settingsLayout;
  LinearLayout assetShipLayout;
  LinearLayout internalShippingLayout;
  LinearLayout assetReceiveLayout;
  LinearLayout assetEnrollLayout;
  LinearLayout locateLayout;
  LinearLayout controlReadLayout;
  LinearLayout assetConsultLayout;
  LinearLayout writeTagLayout;
  LinearLayout pickingLayout;
  LinearLayout quickReadLayout;
  LinearLayout batchWriteControLayout;

  /**
   * Held as a field so the listener callbacks can dismiss this same dialog after starting the
   * chosen statistics screen.
   */
  StatisticsDialog statisticsDialog;
  private AccountManager accountManager;
  private LicenseManager licenseManager;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    accountManager = new AccountManager(this);
    licenseManager = new LicenseManager(this);

    TextView userName = findViewById(R.id.text_user_name);

    if (Application.IS_STANDALONE) {
      int year = Calendar.getInstance().get(Calendar.YEAR);
      userName.setText("Example Coding Systems © " + year);
    } else {
      userName.setText(getResources().getString(R.string.logged_in_as, Application.USER_NAME));
    }

    inventoryLinearLayout = findViewById(R.id.button_inventory);
    statisticsLinearLayout = findViewById(R.id.button_statistics);
    settingsLayout = findViewById(R.id.button_settings);
    assetShipLayout = findViewById(R.id.button_asset_ship);
    internalShippingLayout = findViewById(R.id.button_internal_shipping);
    assetReceiveLayout = findViewById(R.id.button_asset_receive);
    assetEnrollLayout = findViewById(R.id.button_asset_enroll);
    locateLayout = findViewById(R.id.button_asset_locate);
    controlReadLayout = findViewById(R.id.button_control_read);
    assetConsultLayout = findViewById(R.id.button_asset_consult);
    writeTagLayout = findViewById(R.id.button_write_tag);
    pickingLayout = findViewById(R.id.button_picking);
    quickReadLayout = findViewById(R.id.button_quick_read);
    batchWriteControLayout = findViewById(R.id.button_batch_write_control);

    // Runs last in onCreate because it changes visibility on the tile fields assigned just above.
    this.checkPermissions();
  }

  /**
   * The rules run in order, and a later rule can override an earlier one: module permissions, then
   * the client list, then standalone mode, then the forced hiding of enroll, then the internal
   * shipping location check, and last the single-client override that shows internal shipping
   * again.
   */
  private void checkPermissions() {
    // The inventory tile is hidden only when neither audit permission is held; either one alone
    // keeps it. The statistics tile below follows the same rule with its two permissions.
    if (!Application.PERMISSIONS.hasPermission(SYSTEM_MODULE.STOCK_AUDIT) && !Application.PERMISSIONS.hasPermission(SYSTEM_MODULE.GENERAL_AUDIT)) {
      inventoryLinearLayout.setVisibility(View.GONE);
    }
    if (!Application.PERMISSIONS.hasPermission(SYSTEM_MODULE.STATISTICS_SENT) && !Application.PERMISSIONS.hasPermission(SYSTEM_MODULE.STATISTICS_RECEIVE)) {
      statisticsLinearLayout.setVisibility(View.GONE);
    }
    if (!Application.PERMISSIONS.hasPermission(SYSTEM_MODULE.SETTINGS)) {
      settingsLayout.setVisibility(View.GONE);
    }
    // Both shipping tiles are gated by the same SHIPPING module.
    MenuHelper.enableMenu(assetShipLayout, SYSTEM_MODULE.SHIPPING);
    MenuHelper.enableMenu(internalShippingLayout, SYSTEM_MODULE.SHIPPING);
    MenuHelper.enableMenu(assetReceiveLayout, SYSTEM_MODULE.RECEPTION);
    MenuHelper.enableMenu(assetEnrollLayout, SYSTEM_MODULE.ENROLL);
    MenuHelper.enableMenu(controlReadLayout, SYSTEM_MODULE.CONTROL_READ);
    MenuHelper.enableMenu(writeTagLayout, SYSTEM_MODULE.WRITE_TAG);
    MenuHelper.enableMenu(pickingLayout, SYSTEM_MODULE.PICKING);
    MenuHelper.enableMenu(quickReadLayout, SYSTEM_MODULE.QUICK_READ);
    MenuHelper.enableMenu(batchWriteControLayout, SYSTEM_MODULE.BATCH_WRITE_CONTROL);

    // Shipping, receiving and internal shipping are shown only when isClient matches one of these
    // clients.
    if (!Application.isClient(Constants.CLIENT_CEMIC, Constants.CLIENT_LUCERO, Constants.CLIENT_SMG, Constants.CLIENT_BANFIELD, Constants.CLIENT_ESPANOL, Constants.CLIENT_RAMON_CARRILLO, Constants.CLIENT_DEV)) {
      assetShipLayout.setVisibility(View.GONE);
      assetReceiveLayout.setVisibility(View.GONE);
      internalShippingLayout.setVisibility(View.GONE);
    }

    // Standalone mode hides ship, receive and locate even for a client that passed the list check
    // above. Internal shipping is left as it is here.
    if (Application.IS_STANDALONE) {
      assetShipLayout.setVisibility(View.GONE);
      assetReceiveLayout.setVisibility(View.GONE);
      locateLayout.setVisibility(View.GONE);
    }

    // The enroll tile is always hidden, whatever the ENROLL call above did, although click still
    // has a case for it.
    assetEnrollLayout.setVisibility(View.GONE);

    // When internal shipping locations can't be sent, the tile is passed to enableMenu again with
    // NONE, after its SHIPPING call above.
    if (!Application.canSendInternalShippingLocation()) {
      MenuHelper.enableMenu(internalShippingLayout, SYSTEM_MODULE.NONE);
    }

    // Runs last, so for this client the internal shipping tile becomes visible even if the client
    // list check hid it. It sets only visibility and doesn't repeat the enableMenu calls.
    if (Application.isClient(Constants.CLIENT_FINOCHIETTO)) {
      internalShippingLayout.setVisibility(View.VISIBLE);
    }

  }

  /**
   * The managers are assigned here rather than in onCreate, so each return to this screen builds
   * new instances before any sync option can be chosen.
   */
  @Override protected void onResume() {
    super.onResume();
    uploadManager = new UploadManager(this);
    downloadManager = new DownloadManager(this);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.item_exit:
        // Closing the session goes through logout, with its demo check and confirmation. Exiting
        // the app only finishes this activity and leaves the account as it is.
        new ExitDialog(this, new ExitDialog.OnExitListener() {
          @Override public void OnSessionClose() {
            logout();
          }

          @Override public void OnAppExit() {
            finish();
          }
        }).show();

        return true;

      case R.id.item_info:
        showInfoDialog();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Dispatches on the tapped view's id. Ids with no case fall through to default and do nothing.
   */
  public void click(View view) {
    switch (view.getId()) {
      case R.id.button_inventory:
        goToInventoryList();
        break;
      case R.id.button_statistics:
        goToStatisticsDialog();
        break;
      case R.id.button_settings:
        goToSettingsDetailActivity();
        break;
      case R.id.button_asset_ship:
        goToAssetShip();
        break;
      case R.id.button_internal_shipping:
        goToInternalShipping();
        break;
      case R.id.button_asset_receive:
        goToAssetReceive();
        break;
      case R.id.button_asset_enroll:
        goToAssetEnroll();
        break;
      case R.id.button_asset_locate:
        goToAssetLocate();
        break;
      case R.id.button_sync:
        // Demo licenses can't sync: a short snackbar is shown and the method returns before the
        // sync dialog opens.
        if (licenseManager.isDemo()) {
          Snackbar.make(findViewById(R.id.main_layout), R.string.not_available_in_demo,
              Snackbar.LENGTH_SHORT).show();
          return;
        }
        performSync();
        break;
      case R.id.button_control_read:
        goToControlRead();
        break;
      case R.id.button_picking:
        goToPicking();
        break;
      case R.id.button_quick_read:
        goToQuickRead();
        break;
      case R.id.button_batch_write_control:
        goToBatchWriteControl();
        break;
      case R.id.button_write_tag:
        goToWriteTag();
        break;
      case R.id.button_asset_consult:
        goToAssetConsult();
        break;
      default:
        break;
    }
  }

  /**
   * Opens the same screen as goToAssetShip and differs only by the INTERNAL_SHIPPING extra set to
   * true.
   */
  private void goToInternalShipping() {
    Intent intent = new Intent(this, ShippingListSendActivity.class);
    intent.putExtra(ShippingListSendActivity.INTERNAL_SHIPPING, true);
    startActivity(intent);
  }

  private void goToAssetConsult() {
    startActivity(new Intent(this, AssetConsultActivity.class));
  }

  private void goToAssetLocate() {
    startActivity(new Intent(this, LocateActivity.class));
  }

  private void goToControlRead() {
    startActivity(new Intent(this, ControlReadActivity.class));
  }

  private void goToWriteTag() {
    startActivity(new Intent(this, AmesudWriteTagActivity.class));
  }

  /**
   * An empty batch table opens the start screen. Once the table holds rows, the detail screen
   * opens directly.
   */
  private void goToBatchWriteControl() {
    BatchWriteControlManager manager = new BatchWriteControlManager(this);
    Intent intent =
        manager.isBatchWriteControlTableEmpty() ? new Intent(getApplicationContext(), BatchWriteControlActivity.class) : new Intent(this, BatchWriteControlDetailActivity.class);

    startActivity(intent);
  }

  /**
   * An empty picking table opens PickingActivity, where an order is downloaded. Once picking rows
   * exist, it goes straight to the detail screen.
   */
  private void goToPicking() {
    final PickingDetailManager pickingDetailManager = new PickingDetailManager(this);
    final Intent intent =
        pickingDetailManager.isPickingTableEmpty() ? new Intent(getApplicationContext(), PickingActivity.class) : new Intent(this, PickingDetailActivity.class);

    startActivity(intent);
  }

  private void goToQuickRead() {
    startActivity(new Intent(this, QuickReadActivity.class));
  }

  private void goToAssetEnroll() {
    startActivity(new Intent(this, EnrollFilterActivity.class));
  }

  private void goToAssetShip() {
    startActivity(new Intent(this, ShippingListSendActivity.class));
  }

  private void goToAssetReceive() {
    startActivity(new Intent(this, ShippingListReceiveActivity.class));
  }

  private void goToInventoryList() {
    startActivity(new Intent(this, InventoryListActivity.class));
  }

  private void goToStatisticsDialog() {
    statisticsDialog = new StatisticsDialog(this, new StatisticsDialog.OnStatisticsListener() {
      @Override public void OnStatisticsSent() {
        Intent intent = new Intent(MainActivity.this, StatisticsSentActivity.class);
        startActivity(intent);
        statisticsDialog.dismiss();
      }

      @Override public void OnStatisticsReceive() {
        Intent intent = new Intent(MainActivity.this, StatisticsReceivedActivity.class);
        startActivity(intent);
        statisticsDialog.dismiss();
      }
    });

    statisticsDialog.show();
  }

  private void goToSettingsDetailActivity() {
    Intent intent = new Intent(this, SettingsDetailActivity.class);
    // SINGLE_TOP reuses the settings screen if it is already on top of the task; item id 0 is
    // passed as the setting to show.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra(Constants.SETTING_ITEM_ID, 0);
    startActivity(intent);
  }

  private void logout() {
    // Logout is blocked for demo licenses in the same way as sync.
    if (licenseManager.isDemo()) {
      Snackbar.make(findViewById(R.id.main_layout), R.string.not_available_in_demo,
          Snackbar.LENGTH_SHORT).show();
      return;
    }
    new AlertDialog.Builder(this).setIcon(R.drawable.ic_alert_confirm)
        .setTitle(getString(R.string.logout))
        .setMessage(R.string.logout_confirm)
        .setPositiveButton(R.string.yes, (di, i) -> {
          // Resets the account, opens login and finishes this menu, so Back from login can't
          // return to it.
          accountManager.reset();
          startActivity(new Intent(this, LoginActivity.class));
          finish();
        })
        .setNegativeButton(R.string.no, null)
        .show();
  }

  private void showInfoDialog() {
    try {
      PackageInfo pInfo;
      // Reads the versionName of this app's own package. If NameNotFoundException is thrown, it is
      // only printed and no dialog appears.
      pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String version = pInfo.versionName;
      String message = "App: "
          + getResources().getString(R.string.app_name)
          + "\n"
          + getString(R.string.app_version)
          + version
          + "\n"
          + "Example Coding Systems"
          + "\n"
          + "©"
          + " "
          + Calendar.getInstance().get(Calendar.YEAR);

      AlertDialog alertDialog = new AlertDialog.Builder(this).create();

      alertDialog.setTitle(R.string.app_info);
      alertDialog.setMessage(message);
      alertDialog.show();
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  private void performSync() {
    // Each SyncDialog callback maps to exactly one sync path in the methods below.
    final SyncDialog syncDialog = new SyncDialog(this, new SyncDialog.OnSyncListener() {
      @Override public void OnDownloadMain() {
        mainDataSync();
      }

      @Override public void OnDownloadShipping() {
        shippingDataSync();
      }

      @Override public void OnUpload() {
        uploadDataSync();
      }

      @Override public void OnUploadInventories() {
        uploadInventorySync();
      }

      @Override public void OnExportConfig() {
        confirmExport();
      }
    });
    syncDialog.show();
  }

  private void mainDataSync() {
    // In standalone mode the main download is replaced by the import screen, and this menu is
    // finished. Otherwise the inherited download runs with a callback that ignores its message.
    if (Application.IS_STANDALONE) {
      startActivity(new Intent(this, StandAloneImportActivity.class));
      finish();
    } else {
      downloadMainSyncInfo(message -> {
      });
    }
  }

  private void shippingDataSync() {
    // Does nothing in standalone mode, because there is no shipping download there.
    if (!Application.IS_STANDALONE) {
      downloadShippingSyncInfo(message -> {
      });
    }
  }

  private void uploadDataSync() {
    if (!Application.IS_STANDALONE) {
      uploadData(message -> {
        // The completion dialog appears only for a non-null message. With a null message nothing
        // is shown.
        if (message != null) {
          showCompleteDialog(message);
        }
      });
    }
  }

  private void uploadInventorySync() {
    // Standalone export opens its own screen, and unlike standalone import it leaves this menu
    // running.
    if (Application.IS_STANDALONE) {
      startActivity(new Intent(this, StandAloneExportActivity.class));
    } else {
      uploadInventories(message -> {
        if (message != null) {
          showCompleteDialog(message);
        }
      });
    }
  }

  private void showCompleteDialog(String message) {
    new AlertDialog.Builder(this).setTitle(R.string.all_exported_successfully)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .setIcon(R.mipmap.ic_info)
        .show();
  }

  /**
   * Created on the UI thread in confirmExport and dismissed from the export thread. It is assigned
   * before that thread starts.
   */
  ProgressDialog progressDialog;

  private void confirmExport() {
    new AlertDialog.Builder(this).setIcon(R.drawable.ic_alert_confirm)
        .setTitle(getString(R.string.export_configuration))
        .setMessage(getString(R.string.do_you_want_to_export_system_configuration))
        .setPositiveButton(R.string.yes, (di, i) -> {
          // If the storage check returns false, no export starts, and the user has to choose
          // export again.
          if (DevicePermissionsHelper.checkStoragePermissionGranted(this)) {
            progressDialog = getLoadingDialog();
            progressDialog.show();
            // Runs the copy and zip work off the UI thread while the spinner shows.
            new Thread(this::exportDatabase).start();
          }
        })
        .setNegativeButton(R.string.no, null)
        .show();
  }

  private ProgressDialog getLoadingDialog() {
    final ProgressDialog dialog = new ProgressDialog(this, R.style.SmartRetailProgressDialogStyle);
    dialog.setMessage(getString(R.string.exporting_wait));
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    // Not cancelable, so the spinner stays until exportDatabase dismisses it on one of its exit
    // paths.
    dialog.setCancelable(false);
    return dialog;
  }

  private void exportDatabase() {
    // Gives 8 date digits, an underscore and 6 time digits. Locale.US keeps the digits ASCII, so
    // the folder and zip names stay plain.
    final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    final File directory = new File(Environment.getExternalStorageDirectory()
        .getAbsolutePath()
        + File.separator
        + getString(R.string.app_name)
        + File.separator
        + "data"
        + File.separator
        + timestamp);

    // mkdirs creates the app and data parent folders too if they don't exist yet.
    if (!directory.exists()) {
      directory.mkdirs();
    }

    // The live database is copied under the fixed name assetControl.db.
    final File exportFile = new File(directory.getAbsolutePath() + File.separator + "assetControl.db");
    final File currentFile = getApplicationContext().getDatabasePath("assetControl.db");
    FileHelper.copyFile(currentFile, exportFile);

    // The prefs folder is found by walking up from the database file: the database folder's parent
    // is the app data root, and shared_prefs sits under that root. If either parent is null, the
    // export stops after the database copy, and no zip is made.
    final File currentFileDir = currentFile.getParentFile();
    if (currentFileDir == null) {
      progressDialog.dismiss();
      return;
    }

    final File rootAppDir = currentFileDir.getParentFile();
    if (rootAppDir == null) {
      progressDialog.dismiss();
      return;
    }

    final File prefsDir = new File(rootAppDir.getAbsolutePath() + File.separator + "shared_prefs");
    final File[] prefsFileList = prefsDir.listFiles();
    // Without a readable prefs folder the export stops here, closing its dialog, and no zip is
    // made.
    if (prefsFileList == null) {
      progressDialog.dismiss();
      return;
    }

    // Each prefs file is copied into the same flat folder beside the database copy, keeping its
    // own name.
    for (File f : prefsFileList) {
      FileHelper.copyFile(f, new File(directory + File.separator + f.getName()));
    }

    // The zip sits beside the folder, for example data/<timestamp>.zip next to data/<timestamp>.
    final String zipFileName = directory.getAbsolutePath() + ".zip";
    // Listed once before zipping, so the delete loop below removes exactly the files that went
    // into the zip. The folder then holds no files and can itself be deleted.
    final File[] directoryFileList = directory.listFiles();

    if (directoryFileList == null) {
      progressDialog.dismiss();
      return;
    }

    ZipHelper.zip(directoryFileList, zipFileName);

    for (File f : directoryFileList) {
      f.delete();
    }

    directory.delete();
    progressDialog.dismiss();

    // The email prompt is a dialog, so it is posted back to the UI thread from this background
    // thread.
    runOnUiThread(() -> confirmSendByEmail(zipFileName));
  }

  private void confirmSendByEmail(String zipFileName) {
    // Choosing No leaves the zip on external storage.
    new AlertDialog.Builder(this).setIcon(R.drawable.ic_alert_confirm)
        .setTitle(getString(R.string.send_configuration))
        .setMessage(getString(R.string.do_you_want_to_send_configuration_by_email))
        .setPositiveButton(R.string.yes, (di, i) -> sendEmail(zipFileName))
        .setNegativeButton(R.string.no, null)
        .show();
  }

  private void sendEmail(String zipFileName) {
    final File zipFile = new File(zipFileName);
    // The subject joins the app name, a fixed label and the zip file name. The chooser asks which
    // mail app to use.
    final String subject = getString(R.string.app_name) + " - Config RFID - " + zipFile.getName();

    final Intent mailIntent = MailHelper.getMailIntent(this, subject, zipFile);
    final Intent chosenIntent = Intent.createChooser(mailIntent, getString(R.string.sync_send_configuration));
    startActivity(chosenIntent);
  }
}
