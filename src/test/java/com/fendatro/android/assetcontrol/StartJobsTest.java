package com.fendatro.android.assetcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.activities.LoginActivity;
import com.fendatro.android.assetcontrol.activities.MainActivity;
import com.fendatro.android.assetcontrol.activities.PreConnectActivity;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.devices.Device;
import com.fendatro.android.assetcontrol.managers.AccountManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import backend.BackendServer;

/** The start: licence, login, home screen and sync with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabase();
        TestSupport.freshFileProvider();
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * True only for a showing dialog other than previous that is not a progress dialog; passing
     * null accepts the first one that shows.
     */
    private static boolean settled(Dialog previous) {
        Dialog dialog = latest();
        return dialog != null && dialog != previous && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    private static void positive(Dialog dialog) {
        // The app shows both appcompat and framework AlertDialogs, so the cast follows the
        // dialog's real class; the appcompat constant is the DialogInterface one that both use.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        button.performClick();
        // Idling the main looper runs what the click posted before the caller looks for the next
        // dialog or activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String snackbar(android.app.Activity activity) {
        // Null until a snackbar is shown, which the login tests poll for.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Logs in, accepts the main download and follows PreConnect to the home screen. */
    private MainActivity loginAndDownload(String user, String password) throws Exception {
        TestSupport.storeLicence(backend.getBaseUrl(), 0, false);
        LoginActivity login = TestSupport.logIn(user, password);
        // The first settled dialog is the download offer; after it is accepted, the next one
        // carries the result message.
        TestSupport.waitFor(() -> settled(null));
        Dialog offer = latest();
        positive(offer);
        TestSupport.waitFor(() -> settled(offer));
        assertEquals(login.getString(R.string.download_main_data_success), message(latest()));
        positive(latest());
        // Accepting the result starts PreConnectActivity, which at once starts MainActivity; both
        // are built from their recorded intents.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PreConnectActivity.class.getName(), next.getComponent().getClassName());
        PreConnectActivity preConnect = Robolectric.buildActivity(PreConnectActivity.class, next).setup().get();
        Intent main = shadowOf(preConnect).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private Dialog openSync(MainActivity main, int button) {
        main.findViewById(R.id.button_sync).performClick();
        Dialog sync = latest();
        sync.findViewById(button).performClick();
        return sync;
    }

    @Test
    public void startAsksForTheLicenceAndShowsTheRefusal() throws Exception {
        backend.stop();
        backend = new BackendServer();
        backend.start(8765);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.license_key_message), shadowOf(prompt).getMessage().toString());
        ((EditText) shadowOf(prompt).getView()).setText("ANY-KEY");
        positive(prompt);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        assertEquals(login.getString(R.string.license_error_unauthorized),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(-1, Application.CLIENT_ID);
    }

    @Test
    public void loginDownloadsTheDataAndOpensTheHomeScreen() throws Exception {
        MainActivity main = loginAndDownload("operador", "1234");
        assertEquals("Logged in as operador", ((TextView) main.findViewById(R.id.text_user_name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_asset_ship).getVisibility());
        // For operador the picking tile is hidden while shipping, inventory and consult show.
        assertEquals(View.GONE, main.findViewById(R.id.button_picking).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_inventory).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_asset_consult).getVisibility());
        UnitOfWork unitOfWork = new UnitOfWork(context);
        assertEquals(backend.getTable("Assets").size(), unitOfWork.getAssetRepository().getAll().size());
        assertEquals(backend.getTable("Locations").size(), unitOfWork.getLocationRepository().getAll().size());
        assertEquals(backend.getTable("AssetTypes").size(), unitOfWork.getAssetTypeRepository().getAll().size());
        assertEquals(2, unitOfWork.getInventoryRepository().getAll().size());
        assertTrue(new AccountManager(context).getUserToken() != null);
    }

    @Test
    public void anItemThatDoesNotParseEndsTheMainDownloadWithAnError() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(BackendServer.DEFAULT_SEED), StandardCharsets.UTF_8));
        seed.getJSONArray("Brands").getJSONObject(0).remove("Name");
        Path seedFile = Files.createTempFile("seed", ".json");
        Files.write(seedFile, seed.toString().getBytes(StandardCharsets.UTF_8));
        backend.stop();
        backend = new BackendServer(seedFile);
        backend.start(0);
        TestSupport.storeLicence(backend.getBaseUrl(), 0, false);
        LoginActivity login = TestSupport.logIn("admin", "admin");
        TestSupport.waitFor(() -> settled(null));
        Dialog offer = latest();
        positive(offer);
        TestSupport.waitFor(() -> settled(offer));
        // That one unparsable brand turns the download's result into the sync error message.
        assertEquals(login.getString(R.string.sync_error), message(latest()));
    }

    @Test
    public void loginErrorsShowTheirMessages() throws Exception {
        TestSupport.storeLicence(backend.getBaseUrl(), 0, false);
        // Each attempt builds its own LoginActivity; empty user, empty password and wrong password
        // each give their own snackbar.
        LoginActivity empty = TestSupport.logIn("", "");
        TestSupport.waitFor(() -> snackbar(empty) != null);
        assertEquals(empty.getString(R.string.login_user_and_password_message), snackbar(empty));
        LoginActivity noPassword = TestSupport.logIn("admin", "");
        TestSupport.waitFor(() -> snackbar(noPassword) != null);
        assertEquals(noPassword.getString(R.string.login_password_message), snackbar(noPassword));
        LoginActivity wrong = TestSupport.logIn("admin", "wrong");
        TestSupport.waitFor(() -> snackbar(wrong) != null);
        assertEquals(wrong.getString(R.string.sync_user_unauthorized), snackbar(wrong));
        // No failed attempt leaves a token stored.
        assertNull(new AccountManager(context).getUserToken());
    }

    @Test
    public void secondMainDownloadAsksOnlyForWhatChanged() throws Exception {
        MainActivity main = loginAndDownload("admin", "admin");
        UnitOfWork unitOfWork = new UnitOfWork(context);
        int assets = unitOfWork.getAssetRepository().getAll().size();
        // One asset is deleted locally before downloading again; the count stays one lower, so the
        // unchanged asset is not fetched again.
        unitOfWork.getAssetRepository().delete(unitOfWork.getAssetRepository().getAll().get(0));
        openSync(main, R.id.btn_sync_download_main);
        Dialog ask = latest();
        positive(ask);
        TestSupport.waitFor(() -> settled(ask));
        assertEquals(assets - 1, unitOfWork.getAssetRepository().getAll().size());
    }

    @Test
    public void assetUploadSendsThePendingAssets() throws Exception {
        MainActivity main = loginAndDownload("admin", "admin");
        UnitOfWork unitOfWork = new UnitOfWork(context);
        long assetId = unitOfWork.getAssetRepository().getAll().get(0).getId();
        // Enrolling gives the asset an EPC and marks it pending, so the upload has one asset to
        // send.
        unitOfWork.getAssetRepository().enrollAsset(assetId, "E280AAAA0000000000000001");
        Dialog sync = openSync(main, R.id.btn_sync_upload);
        assertEquals(View.VISIBLE, sync.findViewById(R.id.btn_sync_upload).getVisibility());
        Dialog ask = latest();
        positive(ask);
        TestSupport.waitFor(() -> !backend.getUploads("UpdateAssets").isEmpty() && settled(ask));
        assertTrue(backend.getUploads("UpdateAssets").toString().contains("E280AAAA0000000000000001"));
        assertTrue(unitOfWork.getAssetRepository().getAllPendingSynchronization().isEmpty());
    }

    @Test
    public void exportConfigurationWritesTheZipAndOpensTheMailChooser() throws Exception {
        MainActivity main = loginAndDownload("admin", "admin");
        // The export writes under external storage, so the permission is granted first.
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openSync(main, R.id.btn_export_config);
        Dialog confirm = latest();
        positive(confirm);
        TestSupport.waitFor(() -> settled(confirm));
        positive(latest());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream URI ends in the zip's file name inside the
        // app's data folder.
        Uri zip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File folder = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name) + "/data");
        StringBuilder names = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(folder, zip.getLastPathSegment())))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.append(entry.getName()).append(' ');
            }
        }
        assertTrue(names.toString(), names.toString().contains("assetControl.db"));

        // Where the preferences folder cannot be listed, the export stops and its dialog closes.
        File prefs = new File(context.getDatabasePath("assetControl.db").getParentFile().getParentFile(), "shared_prefs");
        for (File file : prefs.listFiles()) {
            file.delete();
        }
        assertTrue(prefs.delete());
        openSync(main, R.id.btn_export_config);
        positive(latest());
        Dialog progress = latest();
        // The export's progress dialog must open and then close.
        assertTrue(progress instanceof ProgressDialog);
        TestSupport.waitFor(() -> !progress.isShowing());
    }

    @Test
    public void infoLogoutAndExit() throws Exception {
        MainActivity main = loginAndDownload("admin", "admin");
        shadowOf(main).clickMenuItem(R.id.item_info);
        assertTrue(message(latest()).contains(main.getString(R.string.app_name)));
        // Exiting the app finishes the activity but keeps the user's token.
        shadowOf(main).clickMenuItem(R.id.item_exit);
        latest().findViewById(R.id.btn_exit_app).performClick();
        assertTrue(main.isFinishing());
        assertTrue(new AccountManager(context).getUserToken() != null);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(again).clickMenuItem(R.id.item_exit);
        // Closing the session after confirming removes the token and starts LoginActivity.
        latest().findViewById(R.id.btn_close_session).performClick();
        positive(latest());
        assertNull(new AccountManager(context).getUserToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void preConnectOffersTheLastReaderAndConnectsIt() throws Exception {
        TestSupport.connectReader();
        // Setting the model to UNKNOWN leaves the handler in an invalid state, so PreConnect
        // offers the last reader.
        Application.DEVICE_HANDLER.setModel(Device.MODEL.UNKNOWN);
        assertFalse(Application.DEVICE_HANDLER.isDeviceInValidState());

        PreConnectActivity preConnect = Robolectric.buildActivity(PreConnectActivity.class).setup().get();
        AlertDialog offer = (AlertDialog) latest();
        assertEquals(preConnect.getString(R.string.connect_to_last_device_confirm), message(offer));
        positive(offer);
        TestSupport.waitFor(() -> Application.DEVICE_HANDLER.isDeviceInValidState());
        // Once the reader is valid again, PreConnect starts its next activity.
        TestSupport.waitFor(() -> shadowOf(preConnect).getNextStartedActivity() != null);
    }
}
