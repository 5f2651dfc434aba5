/*
 * Robolectric tests of three repositories, each starting from a fresh database: building the
 * location hierarchy and counting children, telling batch write control rows apart by serial, and
 * inventory states deciding the next id, the open lists and which inventory is uploaded. Entities
 * are built from JSONObjects with the keys their constructors read.
 */
package com.fendatro.android.assetcontrol.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.android.assetcontrol.TestSupport;
import com.fendatro.android.assetcontrol.entities.BatchWriteControl;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.Location;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshDatabase();
    }

    /**
     * Builds a Location from JSON, with FullName equal to Name.
     */
    private static Location location(long id, String name, int level, long parentId, boolean valid) throws Exception {
        return new Location(new JSONObject().put("Id", id).put("Name", name).put("FullName", name)
                .put("Level", level).put("ParentId", parentId).put("Valid", valid));
    }

    @Test
    public void locationHierarchyIsBuiltOnceAndCountsChildren() throws Exception {
        LocationRepository repository = new LocationRepository(context);
        Location leaf = repository.insertAndGetLocations("Plant", "Floor 1", "Room A");
        // The second call reuses Plant and Floor 1 and adds only Room B, so there are 4 rows:
        // Plant, Floor 1, Room A and Room B. Room A's level 3 shows levels count from 1 at the
        // root.
        Location again = repository.insertAndGetLocations("Plant", "Floor 1", "Room B");
        assertEquals(3, leaf.getLevel());
        assertEquals(leaf.getParentId(), again.getParentId());
        assertEquals(4, repository.getAll().size());

        // Adds two more children of Floor 1, one with a negative id and one marked invalid.
        repository.save(location(-5, "Negative", 3, leaf.getParentId(), true));
        repository.save(location(50, "Invalid", 3, leaf.getParentId(), false));
        repository.updateChildrenCount();
        Location floor = repository.findById(leaf.getParentId(), true);
        // All four children are counted: Room A, Room B, Negative and Invalid.
        assertEquals(4, floor.getChildrenCount());
        // The plain lookup returns 3 of the 4 children and the flagged lookup 2, so each filter
        // drops one more row.
        assertEquals(3, repository.findByParent(floor.getId()).size());
        assertEquals(2, repository.findByParent(floor.getId(), true).size());
        assertEquals(1, repository.findByLevel(1).size());
    }

    @Test
    public void batchWriteControlTableIsEmptyOnlyForASerialWithoutRows() throws Exception {
        BatchWriteControlRepository repository = new BatchWriteControlRepository(context);
        repository.save(new BatchWriteControl(new JSONObject().put("SerialNumber", "ROLL1")
                .put("Article", "Cotton").put("OrderNumber", "ORDER-1")));
        assertFalse(repository.isTableEmpty("ROLL1"));
        // Emptiness is checked per serial, so ROLL2 counts as empty although the table holds
        // ROLL1.
        assertTrue(repository.isTableEmpty("ROLL2"));
    }

    @Test
    public void inventoryStatesDriveTheUploadAndTheOpenList() throws Exception {
        InventoryStateRepository states = new InventoryStateRepository(context);
        states.initializeData();
        // A second initialization must not fail.
        states.initializeData();
        InventoryRepository repository = new InventoryRepository(context);
        // With no inventories the next id is 1.
        assertEquals(1, repository.getNextInventoryId());
        for (int id = 1; id <= 3; id++) {
            repository.save(new Inventory(new JSONObject().put("Id", id * 10).put("Name", "Inv " + id)
                    .put("InventoryStateId", 1).put("Planned", true)));
        }
        repository.setInventoryState(20, 2);
        // Inventory 20 is in state 2 and the others in state 1, so nothing is ready to upload yet.
        assertNull(repository.findNextToUpload());
        repository.finalizeInventory(30, "sign.png");

        // The next id is the highest id plus one: 30 + 1 = 31.
        assertEquals(31, repository.getNextInventoryId());
        // Inventory 10 is pending and 20 in process; finalized 30 is in neither list.
        assertEquals(2, repository.findPendingsOrInProcess().size());
        assertEquals(1, repository.getPendingQty());
        assertEquals(1, repository.getInProcessQty());
        // Only the finalized inventory 30 qualifies for upload, and finalizing gave it a date and
        // state 3.
        Inventory finished = repository.findNextToUpload();
        assertNotNull(finished.getInventoryDate());
        assertEquals(30, finished.getId());
        assertEquals(3, repository.getInventoryState(30));
        List<Inventory> all = repository.getFinishedInventories();
        assertEquals(1, all.size());
    }
}
