/*
 * Robolectric tests that drive the home screen's statistics and sync tiles in two setups. Online,
 * they run against a local BackendServer after an admin login and a main-data download.
 * Standalone, they use a licence that imports CSV files from ASSETCONTROL/IN and exports to
 * ASSETCONTROL/OUT. Dialogs are found as ShadowDialog's latest dialog and answered by clicking
 * their buttons, and screen changes are followed through the next started activity. Background
 * work is awaited with TestSupport.waitFor.
 */
package com.fendatro.android.assetcontrol;

import static com.fendatro.android.assetcontrol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fendatro.android.assetcontrol.activities.LoginActivity;
import com.fendatro.android.assetcontrol.activities.MainActivity;
import com.fendatro.android.assetcontrol.activities.StandAloneExportActivity;
import com.fendatro.android.assetcontrol.activities.StandAloneImportActivity;
import com.fendatro.android.assetcontrol.activities.StatisticsReceivedActivity;
import com.fendatro.android.assetcontrol.activities.StatisticsSentActivity;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.listitems.StatisticsItem;
import com.fendatro.android.assetcontrol.managers.InventoryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/**
 * Statistics from the server, and the standalone import and export of files, from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsStandAloneJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * importFile writes its CSV here before the import screen lists it.
     */
    private final File in = new File(Environment.getExternalStorageDirectory(), "ASSETCONTROL/IN");
    /**
     * Export writes the CSV, signature and hash here; the last test reads them and then removes
     * the folder.
     */
    private final File out = new File(Environment.getExternalStorageDirectory(), "ASSETCONTROL/OUT");
    private BackendServer backend;
    /**
     * importFile replaces this when an accepted import returns home, so later taps reach the live
     * home screen.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        // Only startOnline starts a server, so standalone tests leave this null.
        if (backend != null) backend.stop();
    }

    /** Logs in as admin behind a stored licence and downloads the main data. */
    private void startOnline() throws Exception {
        TestSupport.freshDatabase();
        backend = TestSupport.startBackend();
        // Client 0, online, against the address the started server reports.
        TestSupport.storeLicence(backend.getBaseUrl(), 0, false);
        TestSupport.logIn("admin", "admin");
        // The first question after login offers the main-data download; answering yes starts it.
        waitFor(StatisticsStandAloneJobsTest::questionShown);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The download runs off the main thread, so a showing question alone proves nothing. The
        // location count the server's data yields marks it finished, and the question that follows
        // is answered yes too.
        waitFor(() -> new UnitOfWork(context).getLocationRepository().getAll().size() == 7 && questionShown());
        answer(DialogInterface.BUTTON_POSITIVE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A standalone licence; the login screen hands it on at start. */
    private void startStandAlone() {
        TestSupport.freshDatabase();
        // An empty base URL with the standalone flag; no server is started here.
        TestSupport.storeLicence("", 0, true);
        // The login screen is built only for its start-up work and then dropped.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // IN and OUT lie on external storage, so write access is granted before the home screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fixed device id is set before the home screen is built, so every run reads the same
        // value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static boolean questionShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog is itself an AlertDialog, so it is excluded; isShowing rules out a latest
        // dialog already dismissed.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    private static String message() {
        // Casts the latest dialog, so call it only while questionShown holds.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted, such as a dismissal or an activity start, before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each start can be followed once; building
        // with it keeps its extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens a choice of the home screen's sync or statistics dialog. */
    private <T extends Activity> T open(int tile, int choice, Class<T> type) {
        main.findViewById(tile).performClick();
        // The choice is looked up inside the tile's dialog, not the activity.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return next(main, type).get();
    }

    /** Chooses the location, types the filter, searches and returns the rows as "code quantity". */
    private static List<String> search(Activity screen, String location, String filter) throws Exception {
        Spinner spinner = screen.findViewById(R.id.statistics_location);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Every matching entry is selected in turn, so with duplicates the last wins and with
            // none the selection stays.
            if (((Location) spinner.getAdapter().getItem(i)).getFullname().equals(location)) spinner.setSelection(i);
        }
        ((EditText) screen.findViewById(R.id.statistics_code_description)).setText(filter);
        screen.findViewById(R.id.statistics_search_button).performClick();
        // The search's progress dialog is now the latest one; rows are read only once it hides.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        ListView list = screen.findViewById(R.id.list_statistics);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StatisticsItem item = (StatisticsItem) list.getAdapter().getItem(i);
            rows.add(item.getCode() + " " + item.getQuantity());
        }
        return rows;
    }

    /** The home screen's download in standalone mode: the home screen makes way for the import. */
    private ActivityController<StandAloneImportActivity> openImport() {
        main.findViewById(R.id.button_sync).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sync_download_main).performClick();
        assertTrue(main.isFinishing());
        return next(main, StandAloneImportActivity.class);
    }

    /**
     * Puts the file in ASSETCONTROL/IN, picks it on the import screen, answers the question asked
     * when its inventory exists and waits for the result. An accepted import returns home.
     */
    private void importFile(boolean replaces, String... lines) throws Exception {
        ActivityController<StandAloneImportActivity> screen = openImport();
        // The file is written after the screen opened, and pausing and resuming makes its list
        // reload so the new file sits at position 0.
        Files.write(new File(in, "AUDIT1.csv").toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        screen.pause().resume();
        ((ListView) screen.get().findViewById(R.id.list_files)).performItemClick(null, 0, 0);
        // The replace question must appear exactly when replaces says the inventory already
        // exists.
        assertEquals(replaces, questionShown());
        if (replaces) answer(DialogInterface.BUTTON_POSITIVE);
        // Success and refusal both end in a question dialog.
        waitFor(StatisticsStandAloneJobsTest::questionShown);
        // Only the success message leads home; a refusal leaves its error showing for the caller
        // and main unchanged.
        if (message().equals(context.getString(R.string.standalone_import_finished, "AUDIT1"))) {
            answer(DialogInterface.BUTTON_POSITIVE);
            main = next(screen.get(), MainActivity.class).get();
        }
    }

    /**
     * The first test's counts follow from these lines. Plant, Floor 1, Room A and Room B give four
     * locations, and Furniture and Laptop give two types. Three lines give three assets, and only
     * Color:Red and Serial:X1 give meta rows, since E002's last field is empty.
     */
    private static final String[] GOOD_FILE = {
            "E001,Plant,Floor 1,Room A,Chair,Furniture,Color:Red",
            "E002,Plant,Floor 1,Room B,Desk,Furniture,",
            ",Plant,Floor 1,Room A,,Laptop,Serial:X1"};

    @Test
    public void statisticsSentAndReceivedForALocationWithAndWithoutFilter() throws Exception {
        startOnline();
        StatisticsSentActivity sent = open(R.id.button_statistics, R.id.btn_statistics_sent, StatisticsSentActivity.class);
        // Lavandería has two sent rows, and the text filter narrows them to TOA-02.
        assertEquals(Arrays.asList("SAB-01 1", "TOA-02 1"), search(sent, "Lavandería", ""));
        assertEquals(Arrays.asList("TOA-02 1"), search(sent, "Lavandería", "toalla"));

        StatisticsReceivedActivity received = open(R.id.button_statistics, R.id.btn_statistics_receive, StatisticsReceivedActivity.class);
        assertEquals(Arrays.asList("TOA-02 1"), search(received, "Lavandería", ""));
        // The received side holds only TOA-02 for that location, so filtering by SAB leaves an
        // empty list.
        assertEquals(Arrays.asList(), search(received, "Lavandería", "SAB"));
    }

    @Test
    public void failedStatisticsDownloadShowsItsError() throws Exception {
        startOnline();
        StatisticsSentActivity sent = open(R.id.button_statistics, R.id.btn_statistics_sent, StatisticsSentActivity.class);
        // Stopped after the screen opened, so only the search request fails.
        backend.stop();
        search(sent, "Lavandería", "");
        assertTrue(questionShown());
        assertEquals(context.getString(R.string.sync_error), message());
    }

    @Test
    public void standAloneImportFillsTheTablesOrRefusesABadFileWithItsErrors() throws Exception {
        startStandAlone();
        importFile(false, GOOD_FILE);
        UnitOfWork data = new UnitOfWork(context);
        assertEquals(4, data.getLocationRepository().getAll().size());
        assertEquals(2, data.getAssetTypeRepository().getAll().size());
        assertEquals(3, data.getAssetRepository().getAll().size());
        assertEquals(2, data.getAssetMetaRepository().getAll().size());
        Inventory inventory = data.getInventoryRepository().findByName("AUDIT1");
        // The imported inventory is planned and holds one detail per file line.
        assertTrue(inventory.isPlanned());
        assertEquals(3, data.getInventoryDetailRepository().findByInventory(inventory.getId()).size());

        // The same name asks before replacing; a line without a location refuses the whole file,
        // and so does a location with sublocations below level 3. Either keeps the data imported.
        importFile(true, "E001,Plant,,,Chair,Furniture", "E002,,,,Desk,Furniture");
        // Lines count from 1: the first line passes, and the second, with no location, is quoted
        // in full after its number.
        assertEquals(context.getString(R.string.standalone_error_location1_field_required)
                + "\nLine 2 | E002,,,,Desk,Furniture", message());
        importFile(true, "E001,Plant,Floor 1,,Chair,Furniture", "E002,Plant,Floor 1,Room A,Desk,Furniture");
        assertTrue(message().startsWith(context.getString(R.string.standalone_error_location_children_count)));
        // These counts equal the first import's, so neither refused file touched the tables or the
        // details.
        assertEquals(3, data.getAssetRepository().getAll().size());
        assertEquals(4, data.getLocationRepository().getAll().size());
        assertEquals(3, data.getInventoryDetailRepository().findByInventory(inventory.getId()).size());
    }

    @Test
    public void standAloneExportWritesTheAuditedInventoryToOut() throws Exception {
        startStandAlone();
        importFile(false, GOOD_FILE);

        // The audit of Room A reads E001 there and E002, which belongs to Room B, and is signed.
        UnitOfWork data = new UnitOfWork(context);
        // Location ids come from the import, so Room A is found through E001.
        long roomA = data.getAssetRepository().findByBarcode("E001").getLocationId();
        // An audit of AUDIT1 at Room A, fed barcodes as read tags through processRfid.
        InventoryManager audit = new InventoryManager(context, data.getInventoryRepository().findByName("AUDIT1").getId(), roomA);
        audit.processRfid("E001");
        audit.processRfid("E002");
        // A three-byte signature named as finishInventory is told; the export copies it to OUT,
        // where its length is checked.
        Files.write(new File(context.getFilesDir(), "AUDIT1.png").toPath(), new byte[]{1, 2, 3});
        audit.finishInventory("AUDIT1.png");

        StandAloneExportActivity export = open(R.id.button_sync, R.id.btn_sync_inventories, StandAloneExportActivity.class);
        ((ListView) export.findViewById(R.id.list_inventories)).performItemClick(null, 0, 0);
        waitFor(StatisticsStandAloneJobsTest::questionShown);
        assertEquals(context.getString(R.string.standalone_export_finished, "AUDIT1"), message());

        List<String> lines = Files.readAllLines(new File(out, "AUDIT1.csv").toPath());
        // One line per detail, in any order. E002, listed in Room B but read in Room A, carries
        // Room A as its found place. The laptop, never read, has empty found fields.
        assertEquals(3, lines.size());
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList(
                "E001,Plant,Floor 1,Room A,Chair,Furniture,Bien ubicado,Plant,Floor 1,Room A",
                "E002,Plant,Floor 1,Room B,Desk,Furniture,Mal ubicado,Plant,Floor 1,Room A",
                ",Plant,Floor 1,Room A,,Laptop,Pendiente,,,")));
        assertEquals(3, new File(out, "AUDIT1.png").length());
        // Only the hash file's length is checked.
        assertEquals(48, new File(out, "AUDIT1.hash").length());

        // Without the OUT folder nothing can be written, and the screen says so.
        answer(DialogInterface.BUTTON_POSITIVE);
        // Files go first, since File.delete leaves a non-empty directory in place.
        for (File file : out.listFiles()) file.delete();
        out.delete();
        ((ListView) export.findViewById(R.id.list_inventories)).performItemClick(null, 0, 0);
        waitFor(StatisticsStandAloneJobsTest::questionShown);
        // The same inventory, clicked again without OUT, now fails and is named in the error.
        assertEquals(context.getString(R.string.standalone_export_error, "AUDIT1"), message());
    }
}
