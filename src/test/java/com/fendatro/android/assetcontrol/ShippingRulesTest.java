/*
 * Checks which shippings ShippingRepository offers for sending and for reception under client 0
 * and client 17, and with the reception_filter_by_laundry_id resource forced true. setUp creates
 * locations 1 to 4 and seven shippings, each one a case: shippings with server ids in several
 * directions, one with device id -1, one from the invalid location 4, one without a detail, and
 * one flagged as syncing. The repository reads the client from the static Application.CLIENT_ID,
 * so the tests set it directly and tearDown resets it to -1.
 */
package com.fendatro.android.assetcontrol;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.entities.Shipping;
import com.fendatro.android.assetcontrol.entities.ShippingDetail;
import com.fendatro.android.assetcontrol.listitems.ShippingItem;
import com.fendatro.android.assetcontrol.repositories.LocationRepository;
import com.fendatro.android.assetcontrol.repositories.ShippingDetailRepository;
import com.fendatro.android.assetcontrol.repositories.ShippingRepository;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Which shippings the send and reception lists offer, per client and with the reception filter.
 */
@RunWith(RobolectricTestRunner.class)
public class ShippingRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ShippingRepository shippings;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDatabase();
        LocationRepository locations = new LocationRepository(context);
        // Four locations at level 1, every one valid except id 4.
        for (int id = 1; id <= 4; id++) {
            // 1 is the laundry; 4 is no longer valid.
            locations.save(new Location(new JSONObject().put("Id", id).put("Name", "L" + id).put("FullName", "L" + id)
                    .put("Level", 1).put("Valid", id != 4)));
        }
        shippings = new ShippingRepository(context);
        // 10 goes 2 to laundry, 11 laundry to 2, 12 is 2 to 3, 13 comes from invalid 4 to laundry,
        // -1 is device-made 3 to laundry, 15 has no detail and 14 is syncing; 14 and 15 appear in
        // no list asserted below.
        add(10, 2, 1, true);
        add(11, 1, 2, true);
        add(12, 2, 3, true);
        add(13, 4, 1, true);
        add(-1, 3, 1, true);
        add(15, 2, 1, false);
        Shipping syncing = add(14, 2, 1, true);
        syncing.setSyncing(true);
        shippings.save(syncing);
    }

    @After
    public void tearDown() {
        // CLIENT_ID is a process static, so leaving it set would leak into later tests.
        Application.CLIENT_ID = -1;
        TestSupport.freshDatabase();
    }

    private Shipping add(long id, long origin, long destination, boolean withDetail) {
        Shipping shipping = new Shipping(id, "S" + id, new Date(), origin, destination);
        shippings.save(shipping);
        if (withDetail)
            new ShippingDetailRepository(context).save(new ShippingDetail(id, 1));
        return shipping;
    }

    private static List<Long> ids(List<ShippingItem> items) {
        List<Long> ids = new ArrayList<>();
        for (ShippingItem item : items) {
            ids.add(item.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void pendingListsFollowTheClient() {
        // Client 0 selects the shipping locations itself: no laundry rule, and only the server's
        // shippings can be received.
        Application.CLIENT_ID = 0;
        // For client 0, shipping 13, which comes from the invalid location 4, is absent from the
        // send list, and the device-made -1 is absent from reception.
        assertEquals(List.of(-1L, 10L, 11L, 12L), ids(shippings.findSendPendings(false)));
        assertEquals(List.of(10L, 11L, 12L, 13L), ids(shippings.findReceivePendings()));

        // Client 17 sends to the laundry, or between other locations when internal.
        Application.CLIENT_ID = 17;
        // For client 17, the normal list holds only shippings into laundry 1 (-1 and 10), and the
        // internal list holds only 12, which touches no laundry.
        assertEquals(List.of(-1L, 10L), ids(shippings.findSendPendings(false)));
        assertEquals(List.of(12L), ids(shippings.findSendPendings(true)));
    }

    @Test
    public void receptionFilterKeepsShippingsFromTheLaundry() {
        Application.CLIENT_ID = 17;
        // Without the filter, client 17 receives every shipping offered to client 0 plus the
        // device-made -1.
        assertEquals(List.of(-1L, 10L, 11L, 12L, 13L), ids(shippings.findReceivePendings()));

        // A wrapped context whose Resources answer true for the laundry filter flag and take every
        // other boolean from the real resources.
        Context filtered = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.reception_filter_by_laundry_id || super.getBoolean(id);
                    }
                };
            }
        };
        // With the filter on, only 11, the shipping leaving laundry 1, remains.
        assertEquals(List.of(11L), ids(new ShippingRepository(filtered).findReceivePendings()));
    }
}
