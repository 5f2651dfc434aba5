/*
 * Reads and updates Inventory rows: next-id computation, lookups, state changes and counts by
 * inventory_state_id, and a joined listing for display. State ids are compared as plain numbers.
 * finalizeInventory sets 3, which is the value that findNextToUpload, getFinishedInventories and
 * getFinishedQty select. Errors are printed and turned into 0, null or an empty list.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.listitems.InventoryItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Repository bound to Inventory through the GenericRepository constructor, which supplies the dao
 * and helpers used below.
 */
public class InventoryRepository extends GenericRepository<Inventory> {
    public InventoryRepository(Context context) {
        super(context, Inventory.class);
    }

    public long getNextInventoryId(){
        try{
            // The next id is the highest stored id plus one, 1 for an empty table, and 0 on error.
            // Example: a highest id of 12 gives 13. Nothing is reserved, so two calls made before
            // a save return the same value.
            Inventory inventory = this.dao.queryBuilder().orderBy("id", false).queryForFirst();
            if (inventory == null)
                return 1;
            else
                return inventory.getId() + 1;
        }catch (SQLException e){
            e.printStackTrace();
            return 0;
        }
    }

    public Inventory findByName(String name){
        try{
            // Descending id order makes this the newest of the inventories that share the name.
            return this.dao.queryBuilder().orderBy("id", false).where().eq("name", name).queryForFirst();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    public long getInventoryState(long inventoryId) {
        // TODO: Refactor
        try{
            // Returns 0 both when no inventory has this id and when the query fails.
            Inventory inventory = this.dao.queryBuilder().where().eq("id", inventoryId).queryForFirst();
            if (inventory != null)
                return inventory.getInventoryStateId();
        }catch (SQLException e){
            e.printStackTrace();
        }
        return 0;
    }

    public void setInventoryState(long inventoryId, int newStateId){
        Inventory inventory = findById(inventoryId);
        // A missing inventory is a silent no-op.
        if (inventory == null)
            return;
        inventory.setInventoryStateId(newStateId);
        this.save(inventory);
    }

    public void finalizeInventory(long inventoryId){
        finalizeInventory(inventoryId, null);
    }

    public void finalizeInventory(long inventoryId, String signatureFileName){
        Inventory inventory = findById(inventoryId);
        if (inventory == null)
            return;
        // Sets state 3 and stamps the date with now. The signature file name is replaced only when
        // one is passed, so the one-argument overload keeps any stored name.
        inventory.setInventoryStateId(3L);
        inventory.setInventoryDate(new Date());
        if (signatureFileName != null)
            inventory.setSignatureFileName(signatureFileName);
        this.save(inventory);
    }

    public Inventory findNextToUpload() {
        try{
            // Returns the first state-3 inventory with no ORDER BY, so which one is returned
            // depends on the database.
            return this.dao.queryBuilder().where().eq("inventory_state_id", 3).queryForFirst();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    public long getPendingQty() {
        try{
            return this.dao.queryBuilder().where().eq("inventory_state_id", 1).countOf();
        }catch (SQLException e){
            e.printStackTrace();
            return 0;
        }
    }

    public Inventory getLastInventory(){
        try{
            return this.dao.queryBuilder().orderBy("id", false).queryForFirst();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The newest of the stock audit's own inventories (see Inventory.isStockAudit).
     */
    public Inventory getLastStockAudit(){
        try{
            // Descending id order picks the newest row that has stock control on and location id
            // 0.
            return this.dao.queryBuilder().orderBy("id", false).where().eq(Inventory.COL_STOCK_CONTROL, true)
                    .and().eq(Inventory.COL_LOCATION_ID, 0).queryForFirst();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    public List<Inventory> getFinishedInventories(){
        try{
            return this.dao.queryBuilder().where().eq("inventory_state_id", 3).query();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    public long getFinishedQty() {
        try{
            return this.dao.queryBuilder().where().eq("inventory_state_id", 3).countOf();
        }catch (SQLException e){
            e.printStackTrace();
            return 0;
        }
    }

    public long getInProcessQty() {
        try{
            return this.dao.queryBuilder().where().eq("inventory_state_id", 2).countOf();
        }catch (SQLException e){
            e.printStackTrace();
            return 0;
        }
    }

    public List<InventoryItem> findPendingsOrInProcess(){
        List<InventoryItem>  inventories = new ArrayList<>();
        // Returns inventories in state 1 or 2. The left joins keep inventories whose referenced
        // rows are missing, and those columns come back as NULL. Category joins only when the id
        // is above 0. In SQLite, || with NULL yields NULL, so an inventory without a responsible
        // gets a NULL responsible column.
        String sql = "SELECT I.name, I.id, IST.name, R.surname|| ', ' || R.name, L.full_name, CAT.full_name, CC.name FROM \"Inventory\" I " +
                " LEFT JOIN \"InventoryState\" IST ON I.inventory_state_id = IST.id" +
                " LEFT JOIN \"Responsible\" R ON I.responsible_id = R.id" +
                " LEFT JOIN \"Location\" L ON I.location_id = L.id" +
                " LEFT JOIN \"Category\" CAT ON I.category_id = CAT.id AND CAT.id > 0" +
                " LEFT JOIN \"CostCenter\" CC ON I.cost_center_id = CC.id" +
                " WHERE I.inventory_state_id = " + 1 + " OR I.inventory_state_id = " + 2;

        GenericRawResults<Object[]> results = null;
        try {
            // Seven types for the seven selected columns, in SELECT order.
            DataType[] types = {
                    DataType.STRING, // name
                    DataType.LONG, // id
                    DataType.STRING, // state
                    DataType.STRING, // responsible
                    DataType.STRING, // location
                    DataType.STRING,
                    DataType.STRING
            };
            results = this.dao.queryRaw(sql, types);
            for (Object[] resultsItem : results) {
                int i = 0;
                String name = getStringValueOrEmpty(resultsItem, i++);
                long id = getLongValueOrEmpty(resultsItem, i++);
                String state = getStringValueOrEmpty(resultsItem, i++);
                String responsible = getStringValueOrEmpty(resultsItem, i++);
                String location = getStringValueOrEmpty(resultsItem, i++);
                String category = getStringValueOrEmpty(resultsItem, i++);
                String costCenter = getStringValueOrEmpty(resultsItem, i);
                // The constructor order differs from the SELECT order: the id comes before the
                // name, and the responsible comes last.
                inventories.add(new InventoryItem(id, name, state, location, category, costCenter, responsible));
            }
            results.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return inventories;
    }
}
