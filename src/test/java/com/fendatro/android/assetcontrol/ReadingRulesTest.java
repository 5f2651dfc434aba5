/*
 * Checks, one rule per test, the helpers and managers the reading screens use, calling them
 * directly instead of through screens. setUp gives each test a fresh database and a stored licence
 * whose EPC header "A" EpcHelper uses to build and read EPCs. The picking and batch tests seed
 * their tables through UnitOfWork with rows from row, then feed serials in and collect each
 * callback value in a list, so the list's size shows how many calls produced a result.
 */
package com.fendatro.android.assetcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.BatchWriteControl;
import com.fendatro.android.assetcontrol.entities.Picking;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;
import com.fendatro.android.assetcontrol.managers.BatchWriteControlManager;
import com.fendatro.android.assetcontrol.managers.LocateManager;
import com.fendatro.android.assetcontrol.managers.PickingDetailManager;
import com.fendatro.android.assetcontrol.managers.SerialNumberLocateManager;
import com.fendatro.android.assetcontrol.managers.WriteTagManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the reading jobs rest on: serials and EPCs, locate percent, the field of view of a
 * write, and the picking and batch tables.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshDatabase();
        // A validated licence with EPC header "A", taken up as the app starts.
        TestSupport.storeLicence("", 1, false);
        app.getSharedPreferences("LICENSE_PREFS", 0).edit().putString("PREF_EPC_HEADER", "A").commit();
        app.onCreate();
    }

    private static JSONObject row(String serialNumber, String orderNumber) throws Exception {
        // Builds the JSON the Picking and BatchWriteControl constructors take; the article is
        // always "Roll".
        return new JSONObject().put("SerialNumber", serialNumber).put("Article", "Roll").put("OrderNumber", orderNumber);
    }

    @Test
    public void epcEncodesTheSerialBehindTheHeaderAndBatchComesFromTheLabel() {
        // The expected EPC begins with the header "A" set in setUp; the second assert round-trips
        // a serial through an EPC and back.
        assertEquals("A9A792314000000000000002", EpcHelper.getEpcBySerialNumber("QUICK0000000002"));
        assertEquals("ZZ09AB0000000X1", EpcHelper.getSerialNumberByEpc(EpcHelper.getEpcBySerialNumber("ZZ09AB0000000X1")));
        // The batch is characters 3 to 12 of the label, so "B0012345678901A" gives 1234567890;
        // "ABC" is too short and gives "".
        assertEquals("1234567890", EpcHelper.getBatchNumber("B0012345678901A"));
        assertEquals("", EpcHelper.getBatchNumber("ABC"));
    }

    @Test
    public void locatePercentFollowsTheRssiOfTargetsOnly() {
        LocateManager manager = new LocateManager(app);
        String target = EpcHelper.getEpcBySerialNumber("FIND00000000001");
        manager.setTargets(new HashSet<>(Arrays.asList(target)));
        List<Double> percents = new ArrayList<>();
        manager.getPercentForEpc(target, "-45", percents::add);
        manager.getPercentForEpc(target, "-10", percents::add);
        manager.getPercentForEpc(EpcHelper.getEpcBySerialNumber("OTHER0000000001"), "-45", percents::add);
        // -45 maps to 50.0 and -10 to 100.0; the non-target EPC adds nothing, leaving two
        // percents.
        assertEquals(Arrays.asList(50.0, 100.0), percents);
    }

    @Test
    public void serialNumberLocateMatchesTheSerialsEpcUnlessReadingAll() {
        SerialNumberLocateManager manager = new SerialNumberLocateManager(app);
        manager.setSearchedSerialNumber("FIND00000000001");
        // Serials must be exactly 15 characters; the 14-character one is refused.
        assertTrue(manager.have15CharactersInSize("FIND00000000001") && !manager.have15CharactersInSize("FIND0000000001"));
        assertTrue(manager.isValidSerialNumberEpc());
        assertTrue(manager.isTargetEpc(EpcHelper.getEpcBySerialNumber("FIND00000000001")));
        assertFalse(manager.isTargetEpc(EpcHelper.getEpcBySerialNumber("FIND00000000002")));
        // A raw EPC not built from a serial is not the target while reading is limited to the
        // serial.
        assertFalse(manager.isTargetEpc("E28011112222333344445555"));
        manager.setReadEnabledToReadAllEpc(true);
        // With reading of all EPCs on, any EPC counts as the target.
        assertTrue(manager.isTargetEpc("E28011112222333344445555"));
    }

    @Test
    public void writeTagNamesATagOnlyWhenExactlyOneIsInView() {
        WriteTagManager manager = new WriteTagManager(app);
        assertTrue(manager.isValidSerialNumberEpc("NEW000000000001"));
        manager.addTagToFieldOfView("A1");
        manager.addTagToFieldOfView("A1");
        // The same tag added twice counts once, so A1 is still the one tag in view.
        assertEquals("A1", manager.getFieldOfViewTag());
        manager.addTagToFieldOfView("A2");
        assertEquals(2, manager.getFieldOfViewQty());
        // With two tags in view no tag is named, so a write has no single target.
        assertNull(manager.getFieldOfViewTag());
        manager.clearFieldOfView();
        // Clearing empties the field, and an empty field names no tag either.
        assertNull(manager.getFieldOfViewTag());
    }

    @Test
    public void pickingCountsRollsNeitherReadNorRemoved() throws Exception {
        UnitOfWork unitOfWork = new UnitOfWork(app);
        unitOfWork.getPickingRepository().saveAll(Arrays.asList(new Picking(row("R1", "ORDER-1")),
                new Picking(row("R2", "ORDER-1")), new Picking(row("R3", "ORDER-1"))));
        PickingDetailManager manager = new PickingDetailManager(app);
        List<String> found = new ArrayList<>();
        manager.processSerialNumber("R1", found::add);
        manager.processSerialNumber("R1", found::add);
        manager.processSerialNumber("R9", found::add);
        // R1 counts on its first read only and R9 is not on the order, so the callback got one
        // value.
        assertEquals(1, found.size());
        assertEquals("ORDER-1", manager.getOrderNumber());
        // Of three rolls, R1 is read, leaving 2 to read.
        assertEquals("2", manager.getTotalQuantitiesToRead());
        assertTrue(manager.isInPickingTable("R1") && !manager.isNewRollAvailableInPickingTable("R1"));
        manager.removeItem(manager.getPickings().get(1).getId(), true);
        // R2, now removed, is no longer offered as a roll to pick.
        assertFalse(manager.isNewRollAvailableInPickingTable("R2"));
        assertFalse(manager.wereAllPickingsFinished());
        manager.processSerialNumber("R3", found::add);
        // R3 read and R2 removed leave nothing open, so the picking is finished.
        assertTrue(manager.wereAllPickingsFinished());
    }

    @Test
    public void batchInspectionGoesFromLabelToMatchingTag() throws Exception {
        UnitOfWork unitOfWork = new UnitOfWork(app);
        unitOfWork.getBatchWriteControlRepository().saveAll(Arrays.asList(new BatchWriteControl(row("B1", "LOT")),
                new BatchWriteControl(row("B2", "LOT"))));
        BatchWriteControlManager manager = new BatchWriteControlManager(app);
        List<String> found = new ArrayList<>();
        manager.processSerialNumber("B1", found::add);
        // Reading B1 leaves B2, so 1 to read.
        assertEquals("1", manager.getTotalQuantitiesToRead());
        assertFalse(manager.wereAllBatchWriteControlsFinished());

        assertFalse(manager.isBeingReadByRFID());
        manager.inspectRoll("B2", found::add);
        // Inspecting B2 by barcode starts an RFID read for it and takes it off the rolls still to
        // inspect.
        assertTrue(manager.isBeingReadByRFID() && !manager.isRollToInspect("B2"));
        assertEquals("B2", manager.getSerialNumberPreviouslyReadByBarcode());
        // A different serial does not match the one read by barcode.
        assertFalse(manager.isSameTagPreviouslyReadByBarcode("B1"));
        assertEquals("2", manager.getTotalQuantitiesToInspect());
        manager.processInspectRoll("B2", found::add);
        assertFalse(manager.isBeingReadByRFID());
        assertEquals("1", manager.getTotalQuantitiesToInspect());
        // After the read, inspection and matching tag, three values have been collected.
        assertEquals(3, found.size());
    }
}
