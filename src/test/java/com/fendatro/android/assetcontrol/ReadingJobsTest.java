/*
 * Drives each reading screen end to end under Robolectric: a test fills the Handheld tag field,
 * builds a screen, presses its buttons or the trigger, and checks the lists, counts, dialogs,
 * exported files or uploads that follow. setUp gives every test a fresh database and file
 * provider, a stored licence with EPC header "A" and a connected reader; tearDown stops the
 * reader, clears READ_TID and stops the backend if one was started. waitFor is the pump the tests
 * lean on: it hands queued RfidService intents to the service and advances the main looper until a
 * condition holds. Tests that need a server call logIn first, which seeds and starts a
 * BackendServer and waits for a user token.
 */
package com.fendatro.android.assetcontrol;

import static com.fendatro.android.assetcontrol.TestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.activities.AmesudWriteTagActivity;
import com.fendatro.android.assetcontrol.activities.BatchWriteControlActivity;
import com.fendatro.android.assetcontrol.activities.BatchWriteControlDetailActivity;
import com.fendatro.android.assetcontrol.activities.BatchWriteInspectionActivity;
import com.fendatro.android.assetcontrol.activities.ControlReadActivity;
import com.fendatro.android.assetcontrol.activities.PickingActivity;
import com.fendatro.android.assetcontrol.activities.PickingDetailActivity;
import com.fendatro.android.assetcontrol.activities.QuickReadActivity;
import com.fendatro.android.assetcontrol.activities.SerialNumberLocateActivity;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.dialogs.LocateItemDialog;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION_RESULT;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;
import com.fendatro.android.assetcontrol.helpers.SecurityHelper;
import com.fendatro.android.assetcontrol.listitems.ControlReadItem;
import com.fendatro.android.assetcontrol.listitems.ItemDuplicate;
import com.fendatro.android.assetcontrol.managers.AccountManager;
import com.fendatro.android.assetcontrol.managers.DownloadManager;
import com.fendatro.android.assetcontrol.managers.LicenseManager;
import com.fendatro.android.assetcontrol.managers.PickingDetailManager;
import com.fendatro.android.assetcontrol.services.RfidService;
import com.zebra.rfid.api3.Handheld;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the reading screens, each started from its own screen, behind a stored licence and
 * with the reader stand-in connected.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null unless logIn ran, so tearDown stops a server only for the tests that started one.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Handheld keeps its tags in static state, so each test starts from an empty field before
        // adding its own tags.
        Handheld.clearTags();
        TestSupport.freshDatabase();
        TestSupport.freshFileProvider();
        // A validated licence with EPC header "A", taken up as the app starts.
        TestSupport.storeLicence("", 1, false);
        app.getSharedPreferences("LICENSE_PREFS", 0).edit().putString("PREF_EPC_HEADER", "A").commit();
        app.onCreate();
        // As on a device, the public Documents folder lies under external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        // The reader is connected after the app has started with its licence and the storage paths
        // are set.
        TestSupport.connectReader();
    }

    @After
    public void tearDown() {
        // The reader and these flags outlive the test, as they outlive a screen.
        Application.DEVICE_HANDLER.stopRfid();
        Application.READ_TID = false;
        if (backend != null) {
            backend.stop();
        }
    }

    /** Starts the backend stand-in on the seed, points the licence at it and logs in. */
    private void logIn(String seed) throws Exception {
        Path file = Files.createTempFile("seed", ".json");
        // The seed is spliced into the same JSON object after the admin user, so it must be one or
        // more members with no leading comma; logIn("\"PickingOrders\": []") yields {"Users":
        // [...], "PickingOrders": []}.
        Files.write(file, ("{\"Users\": [{\"Id\": 1, \"User\": \"admin\", \"Md5\": \"21232f297a57a5a743894a0e4a801fc3\", \"Roles\": []}], " + seed + "}").getBytes());
        backend = new BackendServer(file);
        // The port is not fixed here; the address actually used is read back through getBaseUrl on
        // the next line.
        backend.start(0);
        app.getSharedPreferences("LICENSE_PREFS", 0).edit().putString("PREF_BASE_URL", backend.getBaseUrl()).commit();
        // LoginActivity hands the licence on like this, then logs in.
        Application.BASE_URL = new LicenseManager(app).getBaseUrl();
        // Both callbacks are empty; success is detected by polling for the stored token instead.
        new DownloadManager(app).getUserToken("admin", SecurityHelper.getMd5("admin"), new DownloadManager.OnSyncListener() {
            public void onSyncOk() {
            }

            public void onSyncError(String error) {
            }
        });
        // Fails the test through waitFor if no token arrives within its rounds.
        waitFor(() -> new AccountManager(app).getUserToken() != null);
    }

    /** Opens the screen the activity started, as the system would, leaving the activity paused. */
    private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
        // Takes and consumes the most recent start request; if none was made the intent is null
        // and getComponent throws.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        from.pause();
        // setup runs create, start and resume with the same intent, so the extras the first screen
        // put in reach the new one.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Whether the activity's window or the latest dialog shows the string. */
    private static boolean shows(Activity activity, int stringId) {
        String text = activity.getString(stringId);
        // Since && binds tighter than ||, the dialog is searched only while the latest dialog
        // exists and is still showing, so a dismissed dialog with the same text does not count.
        return shows(activity.getWindow().getDecorView(), text) || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // Only whole-text equality counts, so "Total: 3" is not matched by "Total: 30".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper and the RFID start/stop requests the screens send, until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms real sleep plus 100 ms of looper time, about 5 s real and 50
        // s simulated, before the closing assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Intent service;
            // Robolectric records started services without running them, so each queued start or
            // stop request is replayed into a fresh RfidService and handled on the spot, in the
            // order the screens sent them.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildIntentService(RfidService.class, service).create().handleIntent();
            }
            // The real sleep lets time pass outside the looper, while idleFor only moves the
            // paused main looper's clock and runs what falls due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A condition still false after the last round fails the test here rather than letting it
        // go on.
        assertTrue(condition.getAsBoolean());
    }

    private static void putTag(String serialNumber, int rssi) {
        // The EPC is built from the serial with the licence's header and the TID is "E200"
        // followed by the serial, so each serial gives a distinct tag.
        Handheld.putTag(EpcHelper.getEpcBySerialNumber(serialNumber), "E200" + serialNumber, rssi);
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controlReadCountsPerSegmentAndExports() throws Exception {
        // Two tags share the code 1111111 and one has 2222222; the fourth has a raw EPC not built
        // from a serial.
        putTag("ABCDEF1111111Z1", -40);
        putTag("ABCDEF1111111Z2", -40);
        putTag("ABCDEF2222222Z1", -40);
        Handheld.putTag("E28011112222333344445555", "E2000001", -40);
        ControlReadActivity activity = Robolectric.buildActivity(ControlReadActivity.class).setup().get();
        TextView total = activity.findViewById(R.id.text_count);

        activity.findViewById(R.id.button_audit).performClick();
        // Three serial tags are counted and the raw EPC is not, so the total stops at 3.
        waitFor(() -> total.getText().toString().equals("Total: 3"));
        // The second press stops the read before the list is inspected.
        activity.findViewById(R.id.button_audit).performClick();
        ListView list = activity.findViewById(R.id.list_item_control);
        ControlReadItem first = (ControlReadItem) list.getAdapter().getItem(0);
        // The code is the seven characters after the first six of the serial, so "ABCDEF1111111Z1"
        // and "ABCDEF1111111Z2" both give 1111111 with quantity 2.
        assertEquals("1111111", first.getCode());
        assertEquals(2, first.getQuantity());

        shadowOf(activity).clickMenuItem(R.id.item_export);
        // Export asks for confirmation twice before the send chooser is started.
        clickPositive();
        clickPositive();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the actual send intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Veranto/data");
        // Reads the first file in the folder, which is the only one after a fresh run; each row is
        // code;quantity.
        String csv = new String(Files.readAllBytes(folder.listFiles()[0].toPath()));
        assertTrue(csv, csv.contains("1111111;2") && csv.contains("2222222;1"));
    }

    @Test
    public void quickReadListsEpcsWithTheirTidsLocatesAndExports() throws Exception {
        // One EPC under two TIDs must give one list entry with a count of 2.
        String twice = EpcHelper.getEpcBySerialNumber("QUICK0000000002");
        putTag("QUICK0000000001", -40);
        Handheld.putTag(twice, "E2000002", -40);
        Handheld.putTag(twice, "E2000003", -40);
        QuickReadActivity activity = Robolectric.buildActivity(QuickReadActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_item_duplicates);

        activity.findViewById(R.id.button_audit).performClick();
        // Waits for both entries and for the duplicate's second read, since the two TIDs can
        // arrive in separate rounds.
        waitFor(() -> list.getAdapter().getCount() == 2 && ((ItemDuplicate) list.getAdapter().getItem(1)).getCount() == 2);
        activity.findViewById(R.id.button_audit).performClick();
        // The read stops through an RfidService request, so the flag is polled rather than checked
        // at once.
        waitFor(() -> !Application.IS_RFID_STARTED);
        assertEquals(1, ((ItemDuplicate) list.getAdapter().getItem(0)).getCount());
        // The total counts distinct EPCs, 2 here, not the three tags read.
        assertEquals("Total: 2", ((TextView) activity.findViewById(R.id.text_count)).getText().toString());

        // A long press on the duplicate entry opens the locate dialog for it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LocateItemDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Idling lets the dismissal's posted work finish before the next read starts.
        shadowOf(Looper.getMainLooper()).idle();
        // After locating, a read started with the on-screen button is listed again.
        putTag("QUICK0000000003", -40);
        activity.findViewById(R.id.button_audit).performClick();
        // A third entry shows the screen's own read still lists new tags after the locate dialog
        // closed.
        waitFor(() -> list.getAdapter().getCount() == 3);
        activity.findViewById(R.id.button_audit).performClick();
        waitFor(() -> !Application.IS_RFID_STARTED);

        shadowOf(activity).clickMenuItem(R.id.item_export);
        clickPositive();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Veranto/data");
        List<String> lines = Files.readAllLines(folder.listFiles()[0].toPath());
        // The export starts with a "sep=;" line and then lists one serial per EPC, each once, in
        // read order.
        assertEquals(Arrays.asList("sep=;", "QUICK0000000001", "QUICK0000000002", "QUICK0000000003"), lines);

        // With a file where the folder belongs nothing is saved, so nothing is offered to send.
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
        // A plain file now occupies the folder's path, so the export has nowhere to write.
        Files.createFile(folder.toPath());
        shadowOf(activity).clickMenuItem(R.id.item_export);
        clickPositive();
        // Only the confirmation dialog's closing is checked; no chooser follows a failed save.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickingPreparesAnOrderAddsARollAndUploads() throws Exception {
        // Four rolls are known, but ORDER-1 lists only rolls 1, 2 and 4; roll 3 is read later as
        // an unknown roll.
        logIn("\"Rolls\": [{\"SerialNumber\": \"ROLL00000000001\", \"Article\": \"Cotton\"}, {\"SerialNumber\": \"ROLL00000000002\", \"Article\": \"Cotton\"},"
                + " {\"SerialNumber\": \"ROLL00000000003\", \"Article\": \"Linen\"}, {\"SerialNumber\": \"ROLL00000000004\", \"Article\": \"Linen\"}],"
                + " \"PickingOrders\": [{\"OrderNumber\": \"ORDER-1\", \"SerialNumbers\": [\"ROLL00000000001\", \"ROLL00000000002\", \"ROLL00000000004\"]}]");
        ActivityController<PickingActivity> picking = Robolectric.buildActivity(PickingActivity.class).setup();
        ((EditText) picking.get().findViewById(R.id.orderNumber)).setText("ORDER-1");
        picking.get().findViewById(R.id.button).performClick();
        // The order screen finishes once the order is downloaded and hands the order on to the
        // detail screen.
        waitFor(picking.get()::isFinishing);
        PickingDetailActivity detail = next(picking, PickingDetailActivity.class).get();
        assertEquals("ORDER-1", ((TextView) detail.findViewById(R.id.order_number)).getText().toString());
        TextView toRead = detail.findViewById(R.id.tags_to_read);
        // Three rolls are to be read, matching the order's list.
        assertEquals("3", toRead.getText().toString());

        putTag("ROLL00000000001", -40);
        putTag("ROLL00000000002", -40);
        putTag("ROLL00000000003", -40);
        Handheld.pressTrigger();
        // Rolls 1 and 2 bring the count to 1, for roll 4, and roll 3, not on the order, raises an
        // AlertDialog.
        waitFor(() -> toRead.getText().toString().equals("1") && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Handheld.releaseTrigger();
        waitFor(() -> !Application.IS_RFID_STARTED);
        // Closing the prompt with Back lets the unknown serial, scanned again, prompt again.
        ShadowDialog.getLatestDialog().onBackPressed();
        // A barcode scan of the same serial goes through the same check as an RFID read.
        scan("ROLL00000000003");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Accepting adds roll 3 as a fourth picking, already read, at the end of the list.
        clickPositive();
        PickingDetailManager manager = new PickingDetailManager(app);
        waitFor(() -> manager.getPickings().size() == 4 && manager.getPickings().get(3).isRead());

        ListView list = detail.findViewById(R.id.list_picking_detail);
        // Row 2 is roll 4, the only one still unread; its not-found button toggles the removed
        // flag.
        list.getAdapter().getView(2, null, list).findViewById(R.id.item_picking_detail_not_found_button).performClick();
        assertTrue(manager.getPickings().get(2).isRemoved());
        list.getAdapter().getView(2, null, list).findViewById(R.id.item_picking_detail_not_found_button).performClick();
        assertFalse(manager.getPickings().get(2).isRemoved());
        // A third click leaves roll 4 removed for the upload.
        list.getAdapter().getView(2, null, list).findViewById(R.id.item_picking_detail_not_found_button).performClick();

        shadowOf(detail).clickMenuItem(R.id.item_sync);
        // Confirming the sync sends the order; success empties the local picking table.
        clickPositive();
        waitFor(() -> shows(detail, R.string.picking_sync_ok_to_server));
        assertTrue(manager.isPickingTableEmpty());
        Map<?, ?> upload = (Map<?, ?>) backend.getTable("PickingResults").get(0);
        assertEquals("ORDER-1", upload.get("OrderNumber"));
        // All four pickings go up, the removed roll 4 and the added roll 3 included.
        assertEquals(4, ((List<?>) upload.get("Pickings")).size());
        // Row 2 of the Rolls table is roll 3, marked picked after the upload.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) backend.getTable("Rolls").get(2)).get("Picked"));
    }

    @Test
    public void pickingOfAnUnknownOrderGivesItsMessage() throws Exception {
        // No orders exist, so the download of any order fails.
        logIn("\"PickingOrders\": []");
        PickingActivity picking = Robolectric.buildActivity(PickingActivity.class).setup().get();
        ((EditText) picking.findViewById(R.id.orderNumber)).setText("NONE");
        picking.findViewById(R.id.button).performClick();
        waitFor(() -> shows(picking, R.string.error_during_download_try_again));
        // The screen stays open on failure instead of moving on to the detail screen.
        assertFalse(picking.isFinishing());
    }

    @Test
    public void batchWriteControlReadsInspectsAndUploads() throws Exception {
        logIn("\"Batches\": [{\"Batch\": \"1234567890\", \"Items\": [{\"SerialNumber\": \"B0012345678901A\", \"Article\": \"Label\"},"
                + " {\"SerialNumber\": \"B0012345678902A\", \"Article\": \"Label\"}]}]");
        ActivityController<BatchWriteControlActivity> batch = Robolectric.buildActivity(BatchWriteControlActivity.class).setup();
        // The scanned label fills in its batch, characters 3 to 12 of "B0012345678901A", giving
        // 1234567890.
        scan("B0012345678901A");
        assertEquals("1234567890", ((EditText) batch.get().findViewById(R.id.batchNumber)).getText().toString());
        batch.get().findViewById(R.id.locate_button).performClick();
        // The batch screen finishes after downloading the batch and starts the detail screen.
        waitFor(batch.get()::isFinishing);
        ActivityController<BatchWriteControlDetailActivity> detailScreen = next(batch, BatchWriteControlDetailActivity.class);
        BatchWriteControlDetailActivity detail = detailScreen.get();
        TextView toRead = detail.findViewById(R.id.tags_to_read);
        assertEquals("2", toRead.getText().toString());

        putTag("B0012345678901A", -40);
        detail.findViewById(R.id.button_audit).performClick();
        // Reading the first item leaves one of the two to read.
        waitFor(() -> toRead.getText().toString().equals("1"));
        detail.findViewById(R.id.button_audit).performClick();
        waitFor(() -> !Application.IS_RFID_STARTED);
        shadowOf(detail).clickMenuItem(R.id.item_sync);
        // Syncing with an item still unread opens the inspection screen instead of uploading.
        clickPositive();
        ActivityController<BatchWriteInspectionActivity> inspection = next(detailScreen, BatchWriteInspectionActivity.class);
        // The second label is scanned while no tag for it is in the field.
        scan("B0012345678902A");
        Handheld.pressTrigger();
        // The trigger read finds no matching tag, and an AlertDialog offers to write one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Handheld.releaseTrigger();
        waitFor(() -> !Application.IS_RFID_STARTED);
        clickPositive();
        Intent write = shadowOf(inspection.get()).getNextStartedActivity();
        assertEquals(AmesudWriteTagActivity.class.getName(), write.getComponent().getClassName());
        // The write screen is started with the scanned serial as its extra.
        assertEquals("B0012345678902A", write.getStringExtra("serialNumber"));
        inspection.pause();
        // Returning is done by hand: the inspection screen pauses and the detail screen resumes
        // without a new intent.
        detailScreen.resume();

        putTag("B0012345678902A", -40);
        detail.findViewById(R.id.button_audit).performClick();
        // Once the second tag is in the field, nothing remains to read.
        waitFor(() -> toRead.getText().toString().equals("0"));
        detail.findViewById(R.id.button_audit).performClick();
        waitFor(() -> !Application.IS_RFID_STARTED);
        shadowOf(detail).clickMenuItem(R.id.item_sync);
        clickPositive();
        waitFor(() -> shows(detail, R.string.batch_sync_ok_to_server));
        Map<?, ?> upload = (Map<?, ?>) backend.getTable("BatchResults").get(0);
        // The batch number travels in the OrderNumber field and both items in Pickings.
        assertEquals("1234567890", upload.get("OrderNumber"));
        assertEquals(2, ((List<?>) upload.get("Pickings")).size());
    }

    @Test
    public void writeTagLocatesTheSerialAndRewritesTheEpc() throws Exception {
        String oldEpc = EpcHelper.getEpcBySerialNumber("OLD000000000001");
        String newEpc = EpcHelper.getEpcBySerialNumber("NEW000000000001");
        Handheld.putTag(oldEpc, "E2000001", -40);
        AmesudWriteTagActivity activity = Robolectric.buildActivity(AmesudWriteTagActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.serial_number)).setText("NEW000000000001");
        activity.findViewById(R.id.write_button).performClick();
        // Pressing write first opens the locate dialog rather than writing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LocateItemDialog);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        Handheld.pressTrigger();
        // With exactly one tag in view the screen shows its write button text.
        waitFor(() -> shows(activity, R.string.write_tag_write_button));
        Handheld.releaseTrigger();
        waitFor(() -> !Application.IS_RFID_STARTED);

        Handheld.removeTag(oldEpc);
        Handheld.pressTrigger();
        // With no tag in view the write cannot be made.
        waitFor(() -> shows(activity, R.string.write_tag_cannot_write));
        // The failed write's OK arrives late; the next write, with no tag there, fails all the same.
        activity.onAccessTagListened(oldEpc, "E2000001", TAG_ACCESS_OPERATION.WRITE, TAG_ACCESS_OPERATION_RESULT.OK);
        Dialog failed = ShadowDialog.getLatestDialog();
        Handheld.pressTrigger();
        // Waits for a new dialog that has already closed, the sign the second attempt ended.
        waitFor(() -> ShadowDialog.getLatestDialog() != failed && !ShadowDialog.getLatestDialog().isShowing());
        // The late OK must not turn the second, tagless write into a success.
        assertFalse(shows(activity, R.string.write_tag_success_write));
        Handheld.putTag(oldEpc, "E2000001", -40);
        Handheld.pressTrigger();
        waitFor(() -> shows(activity, R.string.write_tag_success_write));
        // After the successful write the field holds only the new EPC; the old one is gone.
        assertEquals(Collections.singletonList(newEpc), Handheld.getEpcs());
    }

    @Test
    public void locateBySerialNumberGrowsWithTheRssi() throws Exception {
        String epc = EpcHelper.getEpcBySerialNumber("FIND00000000001");
        Handheld.putTag(epc, "E2000001", -60);
        // A stronger non-target tag at -20 must not move the circle, which follows the target at
        // -60.
        Handheld.putTag(EpcHelper.getEpcBySerialNumber("OTHER0000000001"), "E2000002", -20);
        SerialNumberLocateActivity activity = Robolectric.buildActivity(SerialNumberLocateActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.searchedSerialNumber)).setText("FIND00000000001");
        activity.findViewById(R.id.locate_button).performClick();
        LocateItemDialog dialog = (LocateItemDialog) ShadowDialog.getLatestDialog();
        Handheld.pressTrigger();
        waitFor(() -> Application.IS_RFID_STARTED);
        // Reads at -60 give a positive radius; raising the same tag to -30 must grow it by more
        // than half again.
        float far = circleRadius(dialog);
        Handheld.putTag(epc, "E2000001", -30);
        float near = circleRadius(dialog);
        assertTrue(far + " < " + near, far > 0 && near > 1.5 * far);

        // Dismissed, the dialog's redraw, decay and sound loops stop; shown again, the circle shrinks.
        dialog.dismiss();
        Handheld.releaseTrigger();
        waitFor(() -> !Application.IS_RFID_STARTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A zero next-task time means no redraw, decay or sound task is left scheduled on the main
        // looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        activity.findViewById(R.id.locate_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same dialog is shown again with no reads, since the trigger is up, so its circle
        // decays below the near radius.
        assertTrue(circleRadius(dialog) < near);
    }

    /** Lets reads arrive, redraws the locate circle and returns its radius. */
    private static float circleRadius(LocateItemDialog dialog) throws InterruptedException {
        // Real time lets reads arrive before the looper is advanced to process them.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float[] radius = new float[1];
        ((ViewGroup) dialog.findViewById(R.id.layout_dialog)).getChildAt(0).draw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float r, Paint paint) {
                radius[0] = r;
            }
        });
        // Returns 0 if no circle was drawn.
        return radius[0];
    }
}
