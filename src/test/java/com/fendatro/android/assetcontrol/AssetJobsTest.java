/*
 * Drives the consult, locate and enroll screens end to end under Robolectric. setUp builds a fresh
 * database, starts the BackendServer and stores a licence with its URL. It then connects the
 * reader, logs in, answers two dialogs until two inventories are stored, and opens MainActivity.
 * Tests put tags into Handheld and hold the trigger, or scan codes through TestSupport, and then
 * check the views. Robolectric only records started activities, so each screen is followed by
 * taking the next started intent from a shadow activity and building it by hand.
 */
package com.fendatro.android.assetcontrol;

import static com.fendatro.android.assetcontrol.TestSupport.scan;
import static com.fendatro.android.assetcontrol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.android.assetcontrol.activities.AssetConsultActivity;
import com.fendatro.android.assetcontrol.activities.AssetDetailActivity;
import com.fendatro.android.assetcontrol.activities.EnrollActivity;
import com.fendatro.android.assetcontrol.activities.EnrollFilterActivity;
import com.fendatro.android.assetcontrol.activities.EnrollSelectionActivity;
import com.fendatro.android.assetcontrol.activities.LocateActivity;
import com.fendatro.android.assetcontrol.activities.MainActivity;
import com.fendatro.android.assetcontrol.adapters.LocateDetailAdapter;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.dialogs.LocateItemDialog;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.listitems.LocateDetailItem;
import com.fendatro.android.assetcontrol.services.AudioService;
import com.zebra.rfid.api3.Handheld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer;

/**
 * Asset consult (RFID, barcode, search), locate and enroll, with the main data downloaded from the
 * backend stand-in and the tags and barcodes given by the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetJobsTest {

    /**
     * The application context is used to open a new UnitOfWork whenever a test checks stored rows.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private MainActivity main;
    /**
     * Kept as a controller so the RFID test can pause, stop and restart the consult screen around
     * the detail screen.
     */
    private ActivityController<AssetConsultActivity> consultScreen;

    @Before
    public void setUp() throws Exception {
        // The database is cleared first so each test starts from empty tables. The backend must be
        // running before its base URL goes into the licence.
        TestSupport.freshDatabase();
        backend = TestSupport.startBackend();
        TestSupport.storeLicence(backend.getBaseUrl(), 0, false);

        TestSupport.connectReader();

        TestSupport.logIn("admin", "admin");
        // ProgressDialog is itself an AlertDialog, hence the second check, which waits past any
        // progress dialog to the first real prompt.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The second answer waits until two inventories are stored and a dialog is showing again,
        // so it cannot click the dialog answered above.
        waitFor(() -> new UnitOfWork(context).getInventoryRepository().getAll().size() == 2
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        answer(DialogInterface.BUTTON_POSITIVE);

        // setup() takes the activity through create, start and resume, so its buttons accept
        // clicks.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Idling the main looper lets the click handler and any work it posts finish before the caller
     * checks anything.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts that the launched intent targets the expected activity, then builds the activity
     * with that intent so its extras reach it. Throws NullPointerException when nothing was
     * started.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Zero-pads the id to eight digits after a fixed 16-character prefix, e.g. 4 gives
     * 300833B2DDD9014000000004, a 24-character EPC.
     */
    private static String epc(long assetId) {
        return String.format("300833B2DDD90140%08d", assetId);
    }

    /** Holds the trigger over these tags, each with the RSSI that follows it. */
    private void read(Object... epcAndRssi) throws InterruptedException {
        // Arguments are taken two at a time, so an odd count throws. The second value put for each
        // tag is the EPC with E2 in front.
        for (int i = 0; i < epcAndRssi.length; i += 2) {
            Handheld.putTag((String) epcAndRssi[i], "E2" + epcAndRssi[i], (Integer) epcAndRssi[i + 1]);
        }
        TestSupport.holdTrigger();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The ids of the assets a list shows. */
    private static Set<Long> ids(ListView list) {
        // Uses the adapter's item ids, so the list must report asset ids as item ids. Row order
        // and duplicates are ignored.
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(list.getAdapter().getItemId(i));
        return ids;
    }

    private static void clickRow(ListView list, long assetId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == assetId) {
                // Passes the row position and the asset id. No row view is given, so a listener
                // that reads its view argument gets null.
                list.performItemClick(null, i, assetId);
                return;
            }
        }
        // Fails the test instead of silently clicking nothing when the asset is not in the list.
        throw new AssertionError(assetId + " not listed");
    }

    private AssetConsultActivity openConsult(int tab) {
        main.findViewById(R.id.button_asset_consult).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AssetConsultActivity.class.getName(), intent.getComponent().getClassName());
        consultScreen = Robolectric.buildActivity(AssetConsultActivity.class, intent).setup();
        AssetConsultActivity consult = consultScreen.get();
        // The tab is clicked only after setup, so the screen is already resumed when it switches.
        consult.findViewById(tab).performClick();
        return consult;
    }

    @Test
    public void consultByRfidListsTheAssetsReadAndOpensOneWithItsMetas() throws Exception {
        AssetConsultActivity consult = openConsult(R.id.asset_consult_tab_rfid);
        // The third tag is not one epc() produces, and the list must leave it out.
        read(epc(1), -40, epc(4), -40, "300833B2DDD90140FFFFFFFF", -40);

        ListView list = consult.findViewById(R.id.asset_consult_list_rfid);
        // Set.of compares the ids without regard to row order.
        assertEquals(Set.of(1L, 4L), ids(list));
        assertEquals(View.VISIBLE, list.getVisibility());

        clickRow(list, 1L);
        Intent intent = shadowOf(consult).getNextStartedActivity();
        assertEquals(AssetDetailActivity.class.getName(), intent.getComponent().getClassName());
        // the host pauses and stops the consult screen while the detail shows, and brings it back after
        consultScreen.pause();
        // The steps follow a real launch: the old screen pauses before the new one is set up, and
        // stops only after it.
        ActivityController<AssetDetailActivity> shown = Robolectric.buildActivity(AssetDetailActivity.class, intent).setup();
        consultScreen.stop();
        AssetDetailActivity detail = shown.get();
        assertEquals("SAB-01", text(detail, R.id.asset_detail_code));
        assertEquals("Hospital Central > Piso 1 > Sala 101", text(detail, R.id.asset_detail_location));
        assertEquals("Color:", text(detail, R.id.asset_meta_key));
        assertEquals("Blanco", text(detail, R.id.asset_meta_value));
        shown.pause();
        // The return path mirrors it: the detail pauses, the consult restarts and resumes, and
        // then the detail stops and is destroyed.
        consultScreen.restart().resume();
        shown.stop().destroy();
    }

    @Test
    public void consultByBarcodeShowsTheAssetOrTheUnknownCode() throws Exception {
        AssetConsultActivity consult = openConsult(R.id.asset_consult_tab_barcode);
        View detail = consult.findViewById(R.id.fragment_asset_detail);

        // The scanned text is asset 4's EPC, and the lookup finds the asset by that code.
        scan(epc(4));
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("Toalla de mano", text(consult, R.id.asset_detail_description));

        // An unknown code hides the detail fragment and names the code in the trigger info line.
        scan("XYZ-404");
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals("No asset has the barcode XYZ-404.", text(consult, R.id.asset_consult_barcode_trigger_info));
    }

    @Test
    public void consultBySearchListsTheAssetsMatchingTheFilters() throws Exception {
        AssetConsultActivity consult = openConsult(R.id.asset_consult_tab_search);
        ((EditText) consult.findViewById(R.id.asset_consult_search_code)).setText("SAB");
        Spinner locations = consult.findViewById(R.id.asset_consult_search_location);
        // Selects by full name rather than position, so the test does not depend on spinner order.
        for (int i = 0; i < locations.getAdapter().getCount(); i++) {
            if (((Location) locations.getAdapter().getItem(i)).getFullname().equals("Hospital Central > Piso 1 > Sala 101"))
                locations.setSelection(i);
        }
        consult.findViewById(R.id.asset_consult_search_button).performClick();

        ListView list = consult.findViewById(R.id.asset_consult_list_search);
        // The code filter SAB and the room together match exactly assets 1 and 2.
        assertEquals(Set.of(1L, 2L), ids(list));
        clickRow(list, 2L);
        assertEquals("SAB-01", text(next(consult, AssetDetailActivity.class), R.id.asset_detail_code));
    }

    /** The stored EPCs in the order the locate list shows them. */
    private static List<String> order(LocateActivity locate) {
        // Reads the adapter instead of child views, so the order is known even for rows that are
        // not laid out.
        LocateDetailAdapter adapter = (LocateDetailAdapter) ((RecyclerView) locate.findViewById(R.id.list_locate_detail)).getAdapter();
        List<String> order = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) order.add(((LocateDetailItem) adapter.getItem(i)).getShortEpc());
        return order;
    }

    @Test
    public void locateRaisesTheNearerTagsAndLocatesOneAlone() throws Exception {
        main.findViewById(R.id.button_asset_locate).performClick();
        LocateActivity locate = next(main, LocateActivity.class);
        ((EditText) locate.findViewById(R.id.locate_search_description)).setText("Toalla");
        locate.findViewById(R.id.locate_search_button).performClick();
        // The description Toalla matches two assets, 4 and 5, which the reads below rank.
        assertEquals(2, order(locate).size());

        // A stronger RSSI, nearer to 0, puts a tag first: -30 beats -60, so 5 leads, and the next
        // read swaps them with -25 against -60.
        read(epc(4), -60, epc(5), -30);
        assertEquals(List.of(epc(5), epc(4)), order(locate));
        read(epc(4), -25, epc(5), -60);
        assertEquals(List.of(epc(4), epc(5)), order(locate));

        // A row locates its tag alone: only that tag's reads reach the dialog.
        RecyclerView list = locate.findViewById(R.id.list_locate_detail);
        // RecyclerView creates no child views until it is measured and laid out, so getChildAt
        // would return null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Child 1 is the second row, which after the last read is asset 5.
        list.getChildAt(1).performClick();
        LocateItemDialog dialog = (LocateItemDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // qualityPercent is private, so the test reads it through reflection.
        Field percent = LocateItemDialog.class.getDeclaredField("qualityPercent");
        percent.setAccessible(true);
        // With tag 5 gone, only tag 4 is read next, which shows that reads of other tags leave the
        // dialog unchanged.
        Handheld.removeTag(epc(5));
        read(epc(4), -20);
        assertEquals(0.0, percent.getDouble(dialog), 0);
        read(epc(5), -45);
        // Once tag 5 itself is read at -45, the percent moves to 50.0; both checks use a zero
        // tolerance.
        assertEquals(50.0, percent.getDouble(dialog), 0);
    }

    /** Keeps the last samples written to an audio track, which the host drops. */
    @Implements(AudioTrack.class)
    public static class WrittenTrack extends ShadowAudioTrack {
        /**
         * Static so the test can read it after the service is gone. It keeps only the last write,
         * and earlier writes are lost.
         */
        static short[] written;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Copies just the written slice, from offset to offset plus size.
            written = Arrays.copyOfRange(data, offset, offset + size);
            // Returning size reports that the whole slice was written.
            return size;
        }
    }

    @Test
    @Config(shadows = WrittenTrack.class)
    public void locateTonePlaysThePitchOfTheProximity() {
        // What the locate screen sends on the trigger and for a tag at proximity 20: 800 Hz for 50 ms.
        AudioService.startAction(context);
        // 20 is the proximity value whose tone the assertion below checks.
        AudioService.playTagLocatedAction(context, 20);
        Intent intent;
        // Each queued AudioService intent is run here by hand, in order, until no started service
        // is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                Robolectric.buildIntentService(AudioService.class, intent).create().handleIntent();
        }
        AudioService.stopAction();
        // 40 periods over the 2205 frames of the left channel: 79 sign changes, the 80th falls after the end.
        int changes = 0;
        // Even indices are the left channel of interleaved stereo samples. 2205 frames over 50 ms
        // means 44100 frames per second, so one 800 Hz period spans 55.125 frames.
        for (int i = 2; i < WrittenTrack.written.length; i += 2)
            if ((WrittenTrack.written[i] < 0) != (WrittenTrack.written[i - 2] < 0)) changes++;
        assertEquals(79, changes);
    }

    @Test
    public void enrollSetsTheScannedBarcodeAndRefusesOneInUse() throws Exception {
        // The home screen keeps the enroll tile hidden; the job starts on the filter screen.
        EnrollFilterActivity filter = Robolectric.buildActivity(EnrollFilterActivity.class).setup().get();
        ((EditText) filter.findViewById(R.id.asset_consult_search_description)).setText("Silla");
        filter.findViewById(R.id.enroll_search_button).performClick();
        EnrollSelectionActivity selection = next(filter, EnrollSelectionActivity.class);
        ListView list = selection.findViewById(R.id.list_enroll_selection);
        // Only asset 6 matches the description Silla.
        assertEquals(Set.of(6L), ids(list));

        clickRow(list, 6L);
        ActivityController<EnrollActivity> enrollScreen = Robolectric.buildActivity(EnrollActivity.class,
                shadowOf(selection).getNextStartedActivity()).setup();
        EnrollActivity enroll = enrollScreen.get();
        assertEquals("SIL-10", text(enroll, R.id.enroll_detail_code));
        // Coming back to the screen shows its meta rows once.
        LinearLayout details = enroll.findViewById(R.id.linear_enroll_detail);
        int rows = details.getChildCount();
        // pause().resume() runs onResume again, and the child count must not grow, so rows added
        // there cannot be added twice.
        enrollScreen.pause().resume();
        assertEquals(rows, details.getChildCount());
        // epc(1) is the code asset 1 already carries, so saving must show a refusal dialog and
        // keep the screen open.
        scan(epc(1));
        enroll.findViewById(R.id.enroll_save_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(enroll.isFinishing());

        // An unused code is accepted: the screen finishes, the asset's epc1 holds the code, and
        // the asset is listed as pending synchronization.
        scan("BC-0006");
        enroll.findViewById(R.id.enroll_save_button).performClick();
        assertTrue(enroll.isFinishing());
        // A new UnitOfWork reads the stored row rather than any copy the screen still holds.
        Asset asset = new UnitOfWork(context).getAssetRepository().findById(6L);
        assertEquals("BC-0006", asset.getEpc1());
        assertTrue(new UnitOfWork(context).getAssetRepository().getAllPendingSynchronization().stream().anyMatch(a -> a.getId() == 6L));
    }
}
