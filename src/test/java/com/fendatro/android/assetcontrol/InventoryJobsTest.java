/*
 * Drives whole audit flows through the activities under Robolectric. Each test edits the backend
 * seed and calls start to log in and reach the home screen. It then walks from screen to screen by
 * clicking views and building the activity each started intent names. Reads are simulated by
 * placing tags on Handheld and holding the trigger. Results are checked on the screen counters, in
 * the local database through UnitOfWork, and in the uploads BackendServer recorded. start sets the
 * backend field that tearDown stops, so every test must call start first.
 */
package com.fendatro.android.assetcontrol;

import static com.fendatro.android.assetcontrol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.android.assetcontrol.activities.AmesudLocationSelectionActivity;
import com.fendatro.android.assetcontrol.activities.AssetDetailActivity;
import com.fendatro.android.assetcontrol.activities.InventoryActivity;
import com.fendatro.android.assetcontrol.activities.InventoryListActivity;
import com.fendatro.android.assetcontrol.activities.InventoryStockActivity;
import com.fendatro.android.assetcontrol.activities.LocationSelectionActivity;
import com.fendatro.android.assetcontrol.activities.MainActivity;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;
import com.fendatro.android.assetcontrol.listitems.InventoryItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zebra.rfid.api3.Handheld;

import org.json.JSONArray;
import org.json.JSONObject;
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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import backend.BackendServer;

/**
 * The audit jobs, from the home screen's inventory tile, with the backend and reader stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobsTest {

    /**
     * Serial numbers that the rolls test writes into the seed's first two rolls and later reads
     * back from EPCs built by EpcHelper.
     */
    private static final String ROLL_1 = "ROLL00000000001";
    private static final String ROLL_2 = "ROLL00000000002";

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private MainActivity main;

    /**
     * Serves the seed (changed by edit), logs in as admin behind a stored licence, optionally
     * downloads the main data, connects the reader and opens the home screen.
     */
    private void start(Consumer<JSONObject> edit, boolean downloadMain) throws Exception {
        // Clearing ORMLite's static helper makes the app open this test's database rather than one
        // left by an earlier test.
        OpenHelperManager.setHelper(null);
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(BackendServer.DEFAULT_SEED), StandardCharsets.UTF_8));
        edit.accept(seed);
        // The edited seed is written to a temporary file, so DEFAULT_SEED is only read and each
        // test shapes its own data.
        Path seedFile = Files.createTempFile("seed", ".json");
        Files.write(seedFile, seed.toString().getBytes(StandardCharsets.UTF_8));
        backend = new BackendServer(seedFile);
        // After start, getBaseUrl supplies the address stored as the licence's base URL below.
        backend.start(0);
        // What a validated licence stores.
        context.getSharedPreferences("LICENSE_PREFS", Context.MODE_PRIVATE).edit()
                .putInt("PREF_CLIENT_ID", 0).putString("PREF_BASE_URL", backend.getBaseUrl()).commit();

        TestSupport.connectReader();

        TestSupport.logIn("admin", "admin");
        // Login ends in a question. With downloadMain the first question is accepted, the test
        // waits until both seeded inventories are stored and a second question shows, and that one
        // is accepted too. Otherwise the first question is declined.
        waitFor(InventoryJobsTest::questionShown);
        if (downloadMain) {
            answer(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> new UnitOfWork(context).getInventoryRepository().getAll().size() == 2 && questionShown());
        }
        answer(downloadMain ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);

        // setup takes MainActivity through create, start and resume. Clearing its started intents
        // leaves only those that later clicks start for next to read.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * ProgressDialog extends AlertDialog, so it is excluded; waiting then ends on a real question
     * rather than on a progress dialog.
     */
    private static boolean questionShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    /** Presses a button of the dialog on top (platform or AppCompat). */
    private static void answer(int button) {
        // A dialog that is not a platform AlertDialog is treated as the AppCompat one. Idling the
        // main looper afterwards runs the work the click posted before the test goes on.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next intent started from the activity and asserts it targets the expected class.
     * It then builds that activity from the same intent, so its extras arrive. If nothing was
     * started, reading the component throws.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private InventoryListActivity openList() {
        main.findViewById(R.id.button_inventory).performClick();
        return next(main, InventoryListActivity.class);
    }

    private static void pick(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks the first row whose InventoryItem name matches, with a null view and the
            // position as id.
            if (((InventoryItem) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Chooses the entry whose full name is given, as a user's choice does. */
    private static void choose(Spinner spinner, String fullName) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (((Location) spinner.getAdapter().getItem(i)).getFullname().equals(fullName)) {
                spinner.setSelection(i);
                // The listener is called directly, so the choice takes effect now instead of
                // waiting for a layout pass to report it.
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        }
        throw new AssertionError(fullName + " not offered");
    }

    /** Holds the trigger over these tags. */
    private void read(String... epcs) throws InterruptedException {
        for (int i = 0; i < epcs.length; i++) {
            // Each tag is placed with a second string built from its index, so the third tag gets
            // "E2000002".
            Handheld.putTag(epcs[i], "E200000" + i, -40);
        }
        TestSupport.holdTrigger();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The stock rows shown, as "group qty". */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list_inventory_stock_detail);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create its child rows;
        // without it getChildCount is 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row reads as group, space, quantity, for example "Sábana 2/2".
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.inventory_detail_type_item)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.inventory_detail_qty)).getText());
        }
        return rows;
    }

    private static String epc(long assetId) {
        // Pads the asset id to eight digits after a fixed 16-character prefix, so epc(4) ends in
        // "00000004".
        return String.format("300833B2DDD90140%08d", assetId);
    }

    @Test
    public void plannedAuditOfALocationIsClassifiedSignedAndUploaded() throws Exception {
        start(seed -> { }, true);
        InventoryListActivity list = openList();
        // Main data was downloaded, so both seeded inventories count as pending.
        assertEquals("2", text(list, R.id.inventory_list_pending_qty));
        pick(list.findViewById(R.id.list_inventories), "Inventario Piso 1");

        // The spinners open on the planned location; its room is chosen below it.
        LocationSelectionActivity selection = next(list, LocationSelectionActivity.class);
        assertEquals("Hospital Central > Piso 1", ((Location)
                ((Spinner) selection.findViewById(R.id.location_level_two)).getSelectedItem()).getFullname());
        // Level two already shows the planned location, so only the room is chosen.
        choose(selection.findViewById(R.id.location_level_three), "Hospital Central > Piso 1 > Sala 101");
        selection.findViewById(R.id.location_next_button).performClick();

        InventoryActivity audit = next(selection, InventoryActivity.class);
        assertEquals("Pending (2)", text(audit, R.id.inventory_tab_pending));
        // Reading assets 1 and 4 plus one unmatched EPC leaves one of the two assets pending, one
        // well located, one wrong located and one new. The test waits for the New counter before
        // checking the others.
        read(epc(1), epc(4), "300833B2DDD90140FFFFFFFF");
        waitFor(() -> text(audit, R.id.inventory_tab_new).equals("New (1)"));
        assertEquals("Pending (1)", text(audit, R.id.inventory_tab_pending));
        assertEquals("Well located (1)", text(audit, R.id.inventory_tab_well_located));
        assertEquals("Wrong located (1)", text(audit, R.id.inventory_tab_wrong_located));

        // The well located asset's condition and remark are changed on its detail.
        ((RadioButton) audit.findViewById(R.id.inventory_tab_well_located)).performClick();
        ((ListView) audit.findViewById(R.id.list_inventory_detail)).performItemClick(null, 0, 0);
        AssetDetailActivity detail = next(audit, AssetDetailActivity.class);
        Spinner conditions = detail.findViewById(R.id.asset_detail_condition_spinner);
        assertEquals("Bueno", conditions.getSelectedItem().toString());
        conditions.setSelection(1);
        // Choosing index 1 stores condition id 2 on asset 1. The listener is invoked directly, as
        // in choose.
        conditions.getOnItemSelectedListener().onItemSelected(conditions, null, 1, 1);
        ((EditText) detail.findViewById(R.id.asset_detail_remarks_edit)).setText("Manchada");
        detail.findViewById(R.id.asset_detail_remarks_save).performClick();
        Asset asset = new UnitOfWork(context).getAssetRepository().findById(1L);
        assertEquals(2, asset.getConditionId());

        // Finishing asks for a signature when the configuration says so.
        context.getSharedPreferences("PREF_GENERAL_CONFIGURATION", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_INVENTORY_REQUIRE_SIGNATURE", true).commit();
        // A signature file that cannot be written leaves the inventory open.
        File signature = new File(context.getFilesDir(), "Inventario Piso 1.png");
        // A directory at the signature path blocks writing the PNG. mkdirs returning true shows
        // nothing was there before.
        assertTrue(signature.mkdirs());
        // Sync is clicked on the selection screen's menu and two confirmations are accepted. With
        // the file blocked, the inventory state must not reach 3.
        shadowOf(selection).clickMenuItem(R.id.item_sync);
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(3, new UnitOfWork(context).getInventoryRepository().findById(1L).getInventoryStateId());
        // With the directory removed, the same steps finish the inventory: state 3, the file name
        // stored and a non-empty PNG written.
        assertTrue(signature.delete());
        shadowOf(selection).clickMenuItem(R.id.item_sync);
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        Inventory inventory = new UnitOfWork(context).getInventoryRepository().findById(1L);
        assertEquals(3, inventory.getInventoryStateId());
        assertEquals("Inventario Piso 1.png", inventory.getSignatureFileName());
        assertTrue(new File(context.getFilesDir(), "Inventario Piso 1.png").length() > 0);

        // The home screen's upload sends it.
        main.findViewById(R.id.button_sync).performClick();
        // The sync dialog's inventory button starts the upload. Each SaveInventoryDetails row is
        // then collected as asset:result:remarks.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sync_inventories).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> backend.getUploads("FinalizeInventory").size() == 1);
        List<String> results = new ArrayList<>();
        for (Object upload : backend.getUploads("SaveInventoryDetails")) {
            for (Object row : (List<?>) ((Map<?, ?>) upload).get("Details")) {
                Map<?, ?> detailRow = (Map<?, ?>) row;
                results.add(detailRow.get("AssetId") + ":" + detailRow.get("ResultId") + ":" + detailRow.get("Remarks"));
            }
        }
        assertTrue(results.toString(), results.contains("1:2:Manchada"));
        // Four detail rows are expected in all. After the upload the finished inventory is removed
        // locally, which the last wait checks.
        assertEquals(results.toString(), 4, results.size());
        waitFor(() -> new UnitOfWork(context).getInventoryRepository().findById(1L) == null);
    }

    @Test
    public void stockInventoryCountsPerTypeAgainstTheMinimum() throws Exception {
        // The seed's stock-control inventory is counted, not planned, while a stock audit of the
        // same location is unfinished.
        start(seed -> {
            try {
                // Index 1 of the seed's Inventories is turned into a counted, unplanned inventory.
                seed.getJSONArray("Inventories").getJSONObject(1).put("Planned", false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, true);
        InventoryListActivity list = openList();
        // A stock audit of Depósito is started first. Once its next screen is requested, that
        // intent is discarded, so the audit stays unfinished.
        shadowOf(list).clickMenuItem(R.id.item_new_stock_audit);
        AmesudLocationSelectionActivity audit = next(list, AmesudLocationSelectionActivity.class);
        choose(audit.findViewById(R.id.location_level_one), "Hospital Central");
        choose(audit.findViewById(R.id.location_level_two), "Hospital Central > Piso 2");
        choose(audit.findViewById(R.id.location_level_three), "Hospital Central > Piso 2 > Depósito");
        audit.findViewById(R.id.location_next_button).performClick();
        waitFor(() -> shadowOf(audit).peekNextStartedActivity() != null);
        shadowOf(audit).clearNextStartedActivities();

        pick(list.findViewById(R.id.list_inventories), "Control de stock Depósito");
        LocationSelectionActivity selection = next(list, LocationSelectionActivity.class);
        // Next is pressed with the selection as it opened; the stock screen then shows Depósito as
        // its location.
        selection.findViewById(R.id.location_next_button).performClick();

        InventoryStockActivity stock = next(selection, InventoryStockActivity.class);
        assertEquals("Hospital Central > Piso 2 > Depósito", text(stock, R.id.inventory_location));
        read(epc(1), epc(2), epc(4), epc(5), "300833B2DDD90140FFFFFFFF");
        // Four of the five EPCs are counted; the last is not. Rows read as quantity over minimum,
        // so "Toalla 2/1" is two read against a minimum of one.
        waitFor(() -> text(stock, R.id.inventory_stock_count).equals("Read: 4"));
        assertEquals("[Sábana 2/2, Toalla 2/1]", rows(stock).toString());

        // Finishing the stock audit sends and removes its own inventory only.
        shadowOf(audit).clickMenuItem(R.id.item_sync);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, backend.getUploads("SaveInventory").size());
        assertEquals(2, new UnitOfWork(context).getInventoryRepository().getAll().size());
    }

    @Test
    public void stockAuditMarksDownloadedRollsFoundAndUploadsTheCount() throws Exception {
        // Roll serial numbers are the 15 characters that an EPC encodes.
        start(seed -> {
            try {
                JSONArray rolls = seed.getJSONArray("Rolls");
                rolls.getJSONObject(0).put("SerialNumber", ROLL_1);
                rolls.getJSONObject(1).put("SerialNumber", ROLL_2);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, false);
        InventoryListActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.item_new_stock_audit);

        // Without local locations they come from the stand-in, and the screen starts again.
        ActivityController<AmesudLocationSelectionActivity> first = Robolectric.buildActivity(
                AmesudLocationSelectionActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        // The first selection screen finishes itself and starts a new copy. The test pauses it,
        // reads the new intent, then stops and destroys the first.
        waitFor(first.get()::isFinishing);
        first.pause();
        AmesudLocationSelectionActivity selection = next(first.get(), AmesudLocationSelectionActivity.class);
        first.stop().destroy();

        // A location's label opens its stock screen once the location's rows are downloaded.
        TestSupport.scan("4C4F43000000000000000007");
        waitFor(() -> shadowOf(selection).peekNextStartedActivity() != null);
        assertFalse(new UnitOfWork(context).getAmesudInventoriesRepository().isAmesudInventoryTableEmpty());
        Intent scanned = shadowOf(selection).getNextStartedActivity();
        assertEquals(InventoryStockActivity.class.getName(), scanned.getComponent().getClassName());
        assertEquals(7L, scanned.getLongExtra("locationId", 0));

        choose(selection.findViewById(R.id.location_level_one), "Hospital Central");
        choose(selection.findViewById(R.id.location_level_two), "Hospital Central > Piso 2");
        choose(selection.findViewById(R.id.location_level_three), "Hospital Central > Piso 2 > Depósito");
        selection.findViewById(R.id.location_next_button).performClick();
        waitFor(() -> shadowOf(selection).peekNextStartedActivity() != null);

        InventoryStockActivity stock = next(selection, InventoryStockActivity.class);
        // One downloaded roll and one serial that was never downloaded are read. ROLL_1 is found 1
        // of 1, ROLL_2 0 of 1, and the extra is counted under "Otros".
        read(EpcHelper.getEpcBySerialNumber(ROLL_1), EpcHelper.getEpcBySerialNumber("ROLL00000000099"));
        waitFor(() -> text(stock, R.id.inventory_stock_count).equals("Read: 2"));
        assertTrue(rows(stock).toString(), rows(stock).containsAll(List.of(ROLL_1 + " 1/1", ROLL_2 + " 0/1", "Otros 1")));

        // Finishing uploads the count; the local rows are cleared.
        shadowOf(selection).clickMenuItem(R.id.item_sync);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Finishing is complete when no inventory is stored. The SaveInventory rows must then
        // place ROLL_1 at location 7, the location chosen.
        waitFor(() -> new UnitOfWork(context).getInventoryRepository().getAll().isEmpty());
        List<String> found = new ArrayList<>();
        for (Object count : backend.getUploads("SaveInventory")) {
            for (Object row : (List<?>) ((Map<?, ?>) count).get("Inventory")) {
                found.add(((Map<?, ?>) row).get("SerialNumber") + "@" + ((Map<?, ?>) row).get("ActualLocationId"));
            }
        }
        assertTrue(found.toString(), found.contains(ROLL_1 + "@7"));
        assertTrue(new UnitOfWork(context).getAmesudInventoriesRepository().isAmesudInventoryTableEmpty());
    }
}
