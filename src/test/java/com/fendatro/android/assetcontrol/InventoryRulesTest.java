/*
 * Exercises InventoryManager, StockInventoryManager and the asset and inventory detail
 * repositories directly against a fresh database, without screens. Each test seeds assets,
 * inventories or stock rules through small helpers, feeds EPCs to a manager and checks stored
 * detail states, counters and exports. Detail states are asserted as numbers; the inline comments
 * pair 2 with well located, 3 with wrong located and 4 with new. Details saved with state 1 are
 * the pending ones that setPendingAsLost turns into 6.
 */
package com.fendatro.android.assetcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.EpcInfo;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.InventoryDetail;
import com.fendatro.android.assetcontrol.entities.StockConfig;
import com.fendatro.android.assetcontrol.listitems.InventoryStockDetailItem;
import com.fendatro.android.assetcontrol.managers.InventoryManager;
import com.fendatro.android.assetcontrol.managers.StockInventoryManager;
import com.fendatro.android.assetcontrol.repositories.AssetRepository;
import com.fendatro.android.assetcontrol.repositories.InventoryDetailRepository;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * The classification rules of InventoryManager and StockInventoryManager and the repository
 * queries they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private UnitOfWork unitOfWork;

    @Before
    public void setUp() {
        // The helper is kept statically by ORMLite; a new one opens this test's own database.
        OpenHelperManager.setHelper(null);
        // The static EPC settings and standalone flag are reset, so no earlier test's values carry
        // over.
        Application.EPC_INFO = new EpcInfo(context);
        Application.IS_STANDALONE = false;
        unitOfWork = new UnitOfWork(context);
    }

    private void asset(long id, String epc, long typeId, long categoryId, long locationId) throws Exception {
        unitOfWork.getAssetRepository().save(new Asset(new JSONObject().put("Id", id).put("Epc1", epc)
                .put("Description", "Asset " + id).put("AssetTypeId", typeId).put("CategoryId", categoryId)
                .put("LocationId", locationId)));
    }

    private void inventory(long id, boolean planned, boolean stockControl) throws Exception {
        unitOfWork.getInventoryRepository().save(new Inventory(new JSONObject().put("Id", id).put("Name", "Inv " + id)
                .put("InventoryStateId", 1).put("Planned", planned).put("StockControl", stockControl)));
    }

    /**
     * Returns the state of one asset's detail row in one inventory; the lookup throws if no row
     * exists.
     */
    private long state(long inventoryId, long assetId) {
        return unitOfWork.getInventoryDetailRepository().findIfAssetExistsForInventory(inventoryId, assetId)
                .getInventoryDetailStateId();
    }

    @Test
    public void auditClassifiesEachReadAndCancelUndoesIt() throws Exception {
        asset(1, "E1", 1, 1, 10);
        asset(2, "E2", 1, 1, 10);
        asset(3, "E3", 1, 1, 20);
        asset(4, "E4", 1, 1, 30);
        inventory(1, true, false);
        // Details are created for location 20, then twice for location 10, yet only three rows
        // exist. Asset 4, at location 30, gets none, and repeating the call adds no duplicates.
        new InventoryManager(context, 1, 20).createInventoryDetail();
        InventoryManager manager = new InventoryManager(context, 1, 10);
        manager.createInventoryDetail();
        manager.createInventoryDetail();
        assertEquals(3, unitOfWork.getInventoryDetailRepository().findByInventory(1).size());

        manager.processRfid("E1");          // pending here -> well located
        manager.processBarcode("E2");       // same rule for a barcode
        manager.processRfid("E3");          // pending at another location -> wrong located, moved here
        manager.processRfid("E4");          // not in this inventory -> wrong located
        manager.processRfid("E9");          // unknown -> new asset, new
        manager.processRfid("E9");          // a repeated tag is handled once

        assertEquals(2, state(1, 1));
        assertEquals(2, state(1, 2));
        assertEquals(3, state(1, 3));
        // The wrong located row for asset 3 now carries location 10, the manager's location.
        assertEquals(10, unitOfWork.getInventoryDetailRepository().findIfAssetExistsForInventory(1, 3).getLocationId());
        assertEquals(3, state(1, 4));
        Asset created = unitOfWork.getAssetRepository().findByEpc("E9");
        assertTrue(created.isCreatedInInventory());
        assertEquals(4, state(1, created.getId()));
        // Four seeded assets plus the one created for E9; the repeated read made no second asset.
        assertEquals(5, unitOfWork.getAssetRepository().getAll().size());

        manager.loadInventoryItems();
        // Counters keyed by state: none pending, two well located, two wrong located and one new.
        assertEquals(Integer.valueOf(0), manager.getInventoryCounters().get(1));
        assertEquals(Integer.valueOf(2), manager.getInventoryCounters().get(2));
        assertEquals(Integer.valueOf(2), manager.getInventoryCounters().get(3));
        assertEquals(Integer.valueOf(1), manager.getInventoryCounters().get(4));
        assertTrue(manager.isThereAnyDetail());

        // A planned inventory goes back to pending; its details and created assets are removed.
        manager.cancelInventory();
        assertEquals(1, unitOfWork.getInventoryRepository().getInventoryState(1));
        assertTrue(unitOfWork.getInventoryDetailRepository().findByInventory(1).isEmpty());
        assertNull(unitOfWork.getAssetRepository().findByEpc("E9"));
        assertEquals(4, unitOfWork.getAssetRepository().getAll().size());
    }

    @Test
    public void anUnknownTagWithNoAssetStoredBecomesAssetOne() throws Exception {
        inventory(1, false, false);
        new InventoryManager(context, 1, 10).processRfid("E7");
        // With an empty asset table, the created asset takes id 1.
        assertEquals(1, unitOfWork.getAssetRepository().findByEpc("E7").getId());
    }

    @Test
    public void stockCountIsPerRuleOfTheLocationOrPerCategory() throws Exception {
        asset(1, "E1", 1, 5, 99);
        asset(2, "E2", 1, 5, 99);
        asset(3, "E3", 3, 6, 99);
        // Two rules for location 7 on field 2. Rule 1 matches value 1 with a minimum of 2 and a
        // maximum of 10; rule 2 matches value 2 with a minimum of 1 and a maximum of 5. The counts
        // below show the values are compared with asset type ids.
        for (long[] rule : new long[][]{{1, 1, 2, 10}, {2, 2, 1, 5}}) {
            unitOfWork.getStockConfigRepository().save(new StockConfig(new JSONObject().put("Id", rule[0])
                    .put("LocationId", 7).put("Field", 2).put("Value", rule[1])
                    .put("MinQuantity", rule[2]).put("MaxQuantity", rule[3])));
        }
        inventory(2, false, true);
        StockInventoryManager manager = new StockInventoryManager(context, 2, 7);
        for (String epc : new String[]{"E1", "E1", "E2", "E3", "E8"}) manager.processRfid(epc);
        // The repeated E1 counts once and E8 has no asset, which leaves three distinct known tags.
        // E3 counts even though no rule covers its type.
        assertEquals(3, manager.getRfidCount());

        // Reopened, the count goes on from the stored details.
        manager = new StockInventoryManager(context, 2, 7);
        manager.processRfid("E1");
        // E1 is already stored for inventory 2, so reading it again keeps the count at 3.
        assertEquals(3, manager.getRfidCount());
        List<InventoryStockDetailItem> items = manager.getInventoryDetails();
        assertEquals(2, items.size());
        assertEquals(1, items.get(0).getId());
        assertEquals(2, items.get(0).getQty());
        assertEquals(2, items.get(0).getMin());
        assertEquals(0, items.get(1).getQty());
        assertEquals(1, items.get(1).getMin());

        // Without stock control the reads are grouped by category, with no minimum.
        inventory(3, false, false);
        // Inventory 3 has no stock control, so E1 and E2 (category 5) and E3 (category 6) form two
        // groups. The first group is category 5, with 2 read.
        manager = new StockInventoryManager(context, 3, 7);
        for (String epc : new String[]{"E1", "E2", "E3"}) manager.processRfid(epc);
        manager.loadInventoryItems();
        items = manager.getInventoryDetails();
        assertEquals(2, items.size());
        assertEquals(5, items.get(0).getId());
        assertEquals(2, items.get(0).getQty());
        assertEquals(0, items.get(0).getMin());
    }

    @Test
    public void exportKeepsTheNewestRowOfEachAssetAndLostMarksPending() throws Exception {
        InventoryDetailRepository details = unitOfWork.getInventoryDetailRepository();
        assertFalse(details.inventoryHasDetail(1));
        long now = System.currentTimeMillis();
        // Asset 1 has two rows in inventory 1, and the newer one, one second old, is exported.
        // Asset 3 is still pending and stays out of the export until marked lost. The row for
        // inventory 2 is ignored.
        details.save(new InventoryDetail(0, 1, 1, 10, 1, new Date(now - 60000), null));
        details.save(new InventoryDetail(0, 1, 1, 20, 3, new Date(now - 1000), "moved"));
        details.save(new InventoryDetail(0, 1, 2, 10, 5, new Date(now), null));
        details.save(new InventoryDetail(0, 1, 3, 10, 1, new Date(now - 60000), null));
        details.save(new InventoryDetail(0, 2, 4, 10, 1, new Date(now - 60000), null));

        List<InventoryDetail> export = details.findForExportByInventoryId(1);
        assertEquals(2, export.size());
        InventoryDetail moved = export.get(0).getAssetId() == 1 ? export.get(0) : export.get(1);
        assertEquals(3, moved.getInventoryDetailStateId());
        assertEquals(20, moved.getLocationId());
        assertEquals("moved", moved.getRemarks());
        assertTrue(details.inventoryHasDetail(1));

        // Only the pending rows of that inventory and location become lost (6).
        details.setPendingAsLost(1, 10);
        assertEquals(6, state(1, 3));
        // Asset 4's pending row belongs to inventory 2, so it keeps state 1.
        assertEquals(1, state(2, 4));
        assertTrue(details.findForExportByInventoryId(1).stream()
                .anyMatch(d -> d.getAssetId() == 3 && d.getInventoryDetailStateId() == 6));
    }

    @Test
    public void assetEditsAndCreatedAssetsArePendingSynchronization() throws Exception {
        asset(1, "E1", 1, 1, 10);
        asset(2, "E2", 1, 1, 10);
        inventory(1, true, false);
        InventoryManager manager = new InventoryManager(context, 1, 10);
        manager.createInventoryDetail();
        manager.processRfid("E7");
        AssetRepository assets = unitOfWork.getAssetRepository();
        // Editing the condition or remark marks assets 1 and 2, and the asset created for E7 is
        // the third pending one.
        assets.changeConditionByAssetId(1, 4);
        assets.changeRemarkByAssetId(2, "scratched");

        List<Asset> pending = assets.getAllPendingSynchronization();
        assertEquals(3, pending.size());
        assertEquals(4, assets.findById(1L).getConditionId());
        assertEquals("scratched", assets.findById(2L).getRemarks());

        assets.clearAssetsPendingSynchronization();
        assertTrue(assets.getAllPendingSynchronization().isEmpty());

        // Only the asset created in this inventory is deleted.
        assets.deleteCreatedInInventory(1);
        assertEquals(2, assets.getAll().size());
        assertNull(assets.findByEpc("E7"));
    }
}
