package com.fendatro.android.assetcontrol;

import static com.fendatro.android.assetcontrol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.android.assetcontrol.activities.MainActivity;
import com.fendatro.android.assetcontrol.activities.ShippingListReceiveActivity;
import com.fendatro.android.assetcontrol.activities.ShippingListSendActivity;
import com.fendatro.android.assetcontrol.entities.Shipping;
import com.fendatro.android.assetcontrol.managers.ShippingManager;
import com.fendatro.android.assetcontrol.repositories.ShippingRepository;
import com.zebra.rfid.api3.Handheld;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * Shipping, internal shipping and reception, from the home screen of client 0 with the shipping
 * data downloaded from the backend stand-in and the tags read by the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippingJobsTest {

    /**
     * Application context shared by the repositories and ShippingManager instances the tests
     * create.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabase();
        backend = TestSupport.startBackend();
        TestSupport.storeLicence(backend.getBaseUrl(), 0, false);

        TestSupport.connectReader();

        TestSupport.logIn("operador", "1234");
        // Login raises an AlertDialog; its negative button is clicked so the test goes on to build
        // the home screen.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_sync).performClick();
        // Chooses the shipping download in the sync dialog and confirms it in the AlertDialog that
        // follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sync_download_shipping).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download counts as finished only when the latest dialog is a ProgressDialog that has
        // stopped showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
    }

    @After
    public void tearDown() {
        backend.stop();
        TestSupport.freshDatabase();
    }

    /**
     * The bound on ShippingListSendActivity lets the same helper open the reception screen, whose
     * activity is used through that type.
     */
    private <T extends ShippingListSendActivity> T open(int tile, Class<T> activity) {
        main.findViewById(tile).performClick();
        return Robolectric.buildActivity(activity, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Holds the trigger over the tags of these assets (seed EPCs end in the asset id) until the rows shown are these. */
    private void read(ShippingListSendActivity activity, List<String> rows, int... assetIds) throws InterruptedException {
        for (int id : assetIds) {
            // Pads the asset id to eight digits after a fixed prefix, e.g. asset 4 gives an EPC
            // ending in 00000004, so each id yields one distinct tag.
            Handheld.putTag(String.format("300833B2DDD90140%08d", id), "E200000" + id, -40);
        }
        Handheld.pressTrigger();
        TestSupport.runRfidService();
        // rows() returns a sorted list, so the expected rows passed in must already be sorted for
        // equals to succeed.
        waitFor(() -> rows(activity).equals(rows));
        Handheld.releaseTrigger();
        TestSupport.runRfidService();
    }

    /** The rows shown, as "description qty", sorted. */
    private static List<String> rows(ShippingListSendActivity activity) {
        RecyclerView list = activity.findViewById(R.id.list_shipping_detail);
        // A RecyclerView has no child views until it is laid out; the 480x800 frame makes it bind
        // rows, and rows outside that frame would not be counted.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes "description qty", e.g. "Sábana 1 plaza 1 / 1".
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.shipping_detail_type_item)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.shipping_detail_qty)).getText());
        }
        // Sorting makes the comparison independent of the adapter's order.
        Collections.sort(rows);
        return rows;
    }

    private static void pick(ShippingListSendActivity activity, String name) {
        ListView list = activity.findViewById(R.id.list_shippings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks the first entry whose text starts with the name, passing a null view, and
            // stops there.
            if (list.getAdapter().getItem(i).toString().startsWith(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no entry matches rather than sending nothing.
        throw new AssertionError(name + " not listed");
    }

    private static int indexOf(Spinner spinner, String location) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).equals(location))
                return i;
        }
        // -1 when the location is absent; setSelection(-1) is never expected in a passing test,
        // and sendAnInternalShipping uses -1 to show that a location is not offered.
        return -1;
    }

    /** Makes a shipping from origin to destination, reads the assets and sends it; returns what the stand-in received. */
    private Map<?, ?> sendNew(ShippingListSendActivity activity, String origin, String destination, List<String> rows, int... assetIds) throws Exception {
        Spinner origins = activity.findViewById(R.id.spinner_origin);
        Spinner destinations = activity.findViewById(R.id.spinner_destination);
        origins.setSelection(indexOf(origins, origin));
        destinations.setSelection(indexOf(destinations, destination));
        activity.findViewById(R.id.button_new_shipping).performClick();
        read(activity, rows, assetIds);
        send(activity);
        // Takes upload 0, which relies on each test sending a single shipping.
        return (Map<?, ?>) backend.getUploads("SaveShipping").get(0);
    }

    private void send(ShippingListSendActivity activity) throws InterruptedException {
        activity.findViewById(R.id.button_send).performClick();
        waitFor(() -> backend.getUploads("SaveShipping").size() == 1);
        waitFor(() -> !new ShippingManager(context).areShippingsCurrentlySyncing());
    }

    private static List<Long> assetIds(Object details) {
        List<Long> ids = new ArrayList<>();
        for (Object detail : (List<?>) details) {
            // The parsed JSON may give AssetId as any Number type; longValue plus the sort make
            // the list comparable to List.of(1L, 4L).
            ids.add(((Number) ((Map<?, ?>) detail).get("AssetId")).longValue());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void sendAShipping() throws Exception {
        ShippingListSendActivity send = open(R.id.button_asset_ship, ShippingListSendActivity.class);
        Map<?, ?> sent = sendNew(send, "Lavandería", "Hospital Central > Piso 1 > Sala 101",
                List.of("Sábana 1 plaza 1 / 1", "Toalla de mano 1 / 1"), 1, 4);

        // A shipping made on the device goes up with a negative id.
        assertTrue(((Number) sent.get("Id")).longValue() < 0);
        // In the seed, Lavandería is location 1 and Sala 101 is location 4.
        assertEquals(1, ((Number) sent.get("OriginLocationId")).longValue());
        assertEquals(4, ((Number) sent.get("DestinationLocationId")).longValue());
        assertEquals(List.of(1L, 4L), assetIds(sent.get("Details")));
        Map<?, ?> held = (Map<?, ?>) backend.getTable("Shippings").get(3);
        assertEquals(sent.get("Name"), held.get("Name"));
        assertNotNull(held.get("SentDate"));
        ListView list = send.findViewById(R.id.list_shippings);
        // After sending, no entry of the pending list starts with the sent shipping's name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse(list.getAdapter().getItem(i).toString().startsWith(sent.get("Name").toString()));
        }
    }

    @Test
    public void sendAnInternalShipping() throws Exception {
        // The internalShipping extra opens the internal variant, whose origins leave out
        // Lavandería.
        Intent intent = new Intent(context, ShippingListSendActivity.class).putExtra("internalShipping", true);
        ShippingListSendActivity send = Robolectric.buildActivity(ShippingListSendActivity.class, intent).setup().get();
        assertEquals(-1, indexOf(send.findViewById(R.id.spinner_origin), "Lavandería"));

        Map<?, ?> sent = sendNew(send, "Hospital Central > Piso 1 > Sala 101", "Hospital Central > Piso 2 > Depósito",
                List.of("Sábana 1 plaza 1 / 1"), 2);
        assertEquals(4, ((Number) sent.get("OriginLocationId")).longValue());
        // Sala 101 is 4 and Depósito is 7 in the seed.
        assertEquals(7, ((Number) sent.get("DestinationLocationId")).longValue());
        assertEquals(List.of(2L), assetIds(sent.get("Details")));
    }

    @Test
    public void receiveAShipping() throws Exception {
        ShippingListReceiveActivity receive = open(R.id.button_asset_receive, ShippingListReceiveActivity.class);
        pick(receive, "Lavandería a Sala 102");
        // Reading only asset 3 gives one of one for the sheet and none of one for the towel.
        read(receive, List.of("Sábana 1 plaza 1 / 1", "Toalla de mano 0 / 1"), 3);

        send(receive);
        // Entry 1 of the Shippings table is the one received; its first detail is marked read and
        // the unread second one has no Read value at all.
        Map<?, ?> shipping = (Map<?, ?>) backend.getTable("Shippings").get(1);
        assertNotNull(shipping.get("ReceivedDate"));
        List<?> details = (List<?>) shipping.get("Details");
        assertEquals(Boolean.TRUE, ((Map<?, ?>) details.get(0)).get("Read"));
        assertNull(((Map<?, ?>) details.get(1)).get("Read"));
    }

    @Test
    public void interruptedSendIsPutRightAndASecondSendWaits() throws Exception {
        // What a send cut off leaves behind.
        ShippingRepository shippings = new ShippingRepository(context);
        // Leaves shipping 1 flagged as syncing, as an interrupted send would.
        Shipping cutOff = shippings.findById(1L);
        cutOff.setSyncing(true);
        shippings.save(cutOff);
        assertTrue(new ShippingManager(context).areShippingsCurrentlySyncing());

        ShippingListReceiveActivity receive = open(R.id.button_asset_receive, ShippingListReceiveActivity.class);
        // Opening the reception screen clears the leftover flag.
        assertFalse(new ShippingManager(context).areShippingsCurrentlySyncing());
        pick(receive, "Sala 101 a Lavandería");

        receive.findViewById(R.id.button_send).performClick();
        // The second click arrives while the first send still syncs and only shows the wait toast.
        receive.findViewById(R.id.button_send).performClick();
        assertEquals(context.getString(R.string.wait_until_sync_finishes), ShadowToast.getTextOfLatestToast());
        waitFor(() -> !new ShippingManager(context).areShippingsCurrentlySyncing());
        assertEquals(1, backend.getUploads("SaveShipping").size());
    }
}
