/*
 * Reads and writes InventoryDetail rows, each of which ties an asset to an inventory and a
 * location with a state id and a date. Reads mostly run raw SQL through the inherited dao and map
 * each result row by column position into list items or entities. Writes go through the inherited
 * save, saveAll and deleteAll. New rows are built by getNewInventoryDetail, which stamps the
 * current date. Several create methods first look up existing rows for the same inventory and
 * asset and then use state 5 instead of the requested state. Most SQL failures are printed and
 * turned into an empty list, null, 0 or a no-op, so callers cannot tell an error from an empty
 * result.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.IOUtils;
import com.j256.ormlite.stmt.Where;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.InventoryDetail;
import com.fendatro.android.assetcontrol.listitems.InventoryDetailItem;
import com.fendatro.android.assetcontrol.listitems.InventoryStockDetailItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Repository bound to InventoryDetail through the GenericRepository constructor, which supplies
 * the dao, the context and the value-reading helpers used below.
 */
public class InventoryDetailRepository extends GenericRepository<InventoryDetail> {
    public InventoryDetailRepository(Context context) {
        super(context, InventoryDetail.class);
    }

    /**
     * Devuelve los items de cada detalle de inventario
     */
    public List<InventoryDetailItem> getInventoryDetailItems(int inventoryDetailStateId, long inventoryId, long locationId) {
        // Returns one item per detail row of the given inventory, location and state whose asset
        // has a non-empty epc1. The asset type is left-joined, so an asset without a type still
        // appears with an empty type name. There is no ORDER BY, so rows come back in database
        // order.
        List<InventoryDetailItem>  inventoryDetailItems = new ArrayList<>();
        String sql = "SELECT A.id, A.epc1, A.epc2, A.description, ID.id, AT.name, ID.inventory_detail_state_id, A.created_in_inventory FROM \"InventoryDetail\" ID " +
                "INNER JOIN \"Asset\" A ON A.id = ID.asset_id " +
                "LEFT JOIN \"AssetType\" AT ON A.asset_type_id = AT.id " +
                "WHERE ID.inventory_id = " + inventoryId + " AND ID.location_id = " + locationId +
                " AND ID.inventory_detail_state_id = " + inventoryDetailStateId +
                " AND NOT A.epc1 IS NULL AND NOT A.epc1 = ''";


        GenericRawResults<Object[]> results = null;
        try {
            // Each DataType tells queryRaw how to convert the column at the same position, so this
            // array, the SELECT list and the reads in the loop must stay in the same order.
            DataType[] types = {
                    DataType.LONG, // A.id
                    DataType.STRING, // A.epc1
                    DataType.STRING, // A.epc2
                    DataType.STRING, // A.description
                    DataType.LONG, // ID.id
                    DataType.STRING, // AT.name
                    DataType.LONG, // ID.inventoryState
            };
            results = this.dao.queryRaw(sql, types);
            for (Object[] resultsItem : results) {
                // i moves forward once per column, so each getter reads the next SELECT position;
                // adding a column means inserting both a select expression and a read at the same
                // place.
                int i = 0;
                long id = getLongValueOrEmpty(resultsItem, i++);
                String epc1 = getStringValueOrEmpty(resultsItem, i++);
                String epc2 = getStringValueOrEmpty(resultsItem, i++);
                String description = getStringValueOrEmpty(resultsItem, i++);
                long detailId = getLongValueOrEmpty(resultsItem, i++);
                String assetType = getStringValueOrEmpty(resultsItem, i++);
                long detailStateId = getLongValueOrEmpty(resultsItem, i++);
                boolean createdInInventory = getBooleanValueOrEmpty(resultsItem, i);
                // The constructor takes the detail id first and the asset id second, which is the
                // reverse of their SELECT order.
                inventoryDetailItems.add(new InventoryDetailItem(detailId, id, epc1, epc2, description, assetType, detailStateId, createdInInventory));
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the raw result cursor is released even when
            // mapping throws.
            IOUtils.closeQuietly(results);
        }
        return inventoryDetailItems;
    }

    public List<InventoryDetail> findForExportByInventoryId(long inventoryId) {
        List<InventoryDetail> entries = new ArrayList<>();
        // Keeps, per asset, only the rows whose date equals that asset's latest date in the
        // inventory, with state 5 excluded on both sides. Example: asset 7 has rows at 10:00
        // (location 2, state 1) and 11:00 (location 3, state 2), so only the location 3 row is
        // exported. Rows that tie on the latest date and differ in any grouped column all come
        // through.
        String sql = "SELECT ID.asset_id, ID.location_id, ID.inventory_detail_state_id, ID.remarks FROM \"InventoryDetail\" ID " +
                " WHERE ID.inventory_id = " + inventoryId + " AND ID.inventory_detail_state_id <> " + 5 +
                " GROUP BY ID.inventory_id, ID.asset_id, ID.location_id, ID.inventory_detail_state_id, ID.remarks, ID.date"+
                " HAVING ID.date = (SELECT MAX(date) FROM \"InventoryDetail\" IDI " +
                "WHERE IDI.asset_id = ID.asset_id AND IDI.inventory_id = ID.inventory_id AND IDI.inventory_detail_state_id <> " + 5 + ")";

        GenericRawResults<Object[]> results = null;
        try {
            DataType[] types = {
                    DataType.LONG, // ID.asset_id
                    DataType.LONG, // ID.location_id
                    DataType.LONG, // ID.inventory_detail_state_id
                    DataType.STRING, // ID.remarks
            };
            results = this.dao.queryRaw(sql, types);
            for (Object[] resultsItem : results) {
                int i = 0;
                long assetId = getLongValueOrEmpty( resultsItem, i++);
                long locationId = getLongValueOrEmpty( resultsItem, i++);
                long inventoryDetailStateId = getLongValueOrEmpty( resultsItem, i++);
                String remarks = getStringValueOrEmpty(resultsItem, i);
                // These entities are built only to carry the exported columns: the id is 0 and the
                // date is null, so they do not match stored rows.
                entries.add(new InventoryDetail(0, inventoryId, assetId, locationId, inventoryDetailStateId, null, remarks));
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(results);
        }
        return entries;
    }

    /**
     * Verifica si el inventario ya tiene un detalle para inicializar el cierre de inventario
     * @param inventoryId El inventario
     * @return true si tiene detalle, false en caso contrario
     */
    public boolean inventoryHasDetail(long inventoryId) {
        List<InventoryDetail> entries = new ArrayList<>();
        // Uses the same latest-date filter, with LIMIT 1, so at most one row is read. An asset
        // whose non-state-5 rows have a non-null date always has a latest row that passes the
        // HAVING clause, so the result depends only on whether such a row exists.
        String sql = "SELECT ID.asset_id FROM \"InventoryDetail\" ID " +
                " WHERE ID.inventory_id = " + inventoryId + " AND ID.inventory_detail_state_id <> " + 5 +
                " GROUP BY ID.inventory_id, ID.asset_id, ID.inventory_detail_state_id, ID.date"+
                " HAVING ID.date = (SELECT MAX(date) FROM \"InventoryDetail\" IDI " +
                "WHERE IDI.asset_id = ID.asset_id AND IDI.inventory_id = ID.inventory_id AND IDI.inventory_detail_state_id <> " + 5 + ")" +
                " LIMIT 1";

        GenericRawResults<Object[]> results = null;
        try {
            DataType[] types = {
                    DataType.LONG, // ID.asset_id
            };
            results = this.dao.queryRaw(sql, types);
            for (Object[] resultsItem : results) {
                int i = 0;
                long assetId = getLongValueOrEmpty( resultsItem, i++);
                entries.add(new InventoryDetail(0, inventoryId, assetId, 0, 0, null, null));
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(results);
        }
        // The list is used only for its size, so a row read before an exception still yields true.
        return entries.size() > 0;
    }

    public List<InventoryStockDetailItem> getInventoryStockDetailItems(long inventoryId, long locationId) {
        // A UnitOfWork on the same context gives access to the inventory and stock config
        // repositories. The inventory must exist, because its flag is read without a null check.
        UnitOfWork unitOfWork = new UnitOfWork(this.context);
        Inventory inventory = unitOfWork.getInventoryRepository().findById(inventoryId);

        boolean isStockControl = inventory.isStockControl();

        List<InventoryStockDetailItem>  inventoryStockDetailItems = new ArrayList<>();
        String sql;
        if (isStockControl) {
            // Con control de stock tiene que contemplar el criterio del control y los máximos y mínimos
            int typeStockConfig = unitOfWork.getStockConfigRepository().getFieldForLocation(locationId);
            String criteriaTableName = "";
            String criteriaEquals = "";
            String join = "";
            switch (typeStockConfig) {
                case 1: // Categoría
                    criteriaTableName = "C.name";
                    criteriaEquals = "A.category_id";
                    join = " LEFT JOIN \"Category\" C ON S.value = C.id";
                    break;
                case 2: // Tipo de activo
                    criteriaTableName = "T.name";
                    criteriaEquals = "A.asset_type_id";
                    join = " LEFT JOIN \"AssetType\" T ON S.value = T.id";
                    break;
            }

            // Returns one row per StockConfig entry of the location: its value, the joined name, a
            // correlated count of matching detail rows, and the min and max quantities. Example:
            // under case 1, a config whose value is 4, with three detail rows at this location
            // whose asset has category 4, gets a count of 3. The count includes details in every
            // state.
            sql = "SELECT S.value, " + criteriaTableName +
                    ", (SELECT COUNT(1) FROM \"InventoryDetail\" ID " +
                    " INNER JOIN \"Asset\" A ON A.id = ID.asset_id " +
                    " WHERE " + criteriaEquals + " = S.value AND ID.inventory_id = " + inventoryId + " AND ID.location_id = " + locationId + ")" +
                    ", S.min_quantity, S.max_quantity FROM \"StockConfig\" S" +
                    join +
                    " WHERE S.location_id = " + locationId;

        } else {
            // Sin control de stock se agrupa por categoría, sin máximos ni mínimos
            sql = "SELECT A.category_id, C.name, COUNT(1), 0, 0 FROM \"InventoryDetail\" ID " +
                    " INNER JOIN \"Asset\" A ON A.id = ID.asset_id " +
                    " LEFT JOIN \"Category\" C ON A.category_id = C.id " +
                    " WHERE ID.inventory_id = " + inventoryId + " AND ID.location_id = " + locationId +
                    " GROUP BY A.category_id, C.name";
        }

        GenericRawResults<Object[]> results = null;
        try {
            DataType[] types = {
                    DataType.LONG, // criteriaId
                    DataType.STRING, // criteriaName
                    DataType.INTEGER, // Assets
                    DataType.INTEGER, // MinQuantity
                    DataType.INTEGER, // MaxQuantity
            };
            results = this.dao.queryRaw(sql, types);
            for (Object[] resultsItem : results) {
                int i = 0;
                long criteriaId = getLongValueOrEmpty(resultsItem, i++);
                String criteriaName = getStringValueOrEmpty(resultsItem, i++);
                int assetsCount = getIntValueOrEmpty(resultsItem, i++);
                // Without stock control the ternaries skip the last two columns and use 0
                // directly, so i stops after the count.
                int minQuantity = isStockControl ? getIntValueOrEmpty(resultsItem, i++) : 0;
                int maxQuantity = isStockControl ? getIntValueOrEmpty(resultsItem, i++) : 0;
                inventoryStockDetailItems.add(new InventoryStockDetailItem(criteriaId, criteriaName, assetsCount, minQuantity, maxQuantity));
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(results);
        }
        return inventoryStockDetailItems;
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<InventoryDetail> findByInventory(long inventoryId){
        try{
            return this.dao.queryBuilder().where().eq("inventory_id", inventoryId).query();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts the rows for the inventory and location in every state. It returns 0 both when there
     * are none and when the query fails.
     */
    public long countByInventoryAndLocation(long inventoryId, long locationId){
        try{
            Where where = this.dao.queryBuilder().where();
            return where.eq("inventory_id", inventoryId).and().eq("location_id", locationId).countOf();
        }catch (SQLException e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * queryForFirst returns only one matching row, or null when none match, so duplicates beyond
     * the first are not seen.
     */
    public InventoryDetail findIfAssetExistsForInventoryAndLocation(long inventoryId, long locationId, long assetId) {
        try{
            return this.dao.queryBuilder().where().eq("inventory_id", inventoryId).and().eq("location_id", locationId).and().eq("asset_id", assetId).queryForFirst();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches the asset at any location and in any state in the inventory.
     * createPendingInventoryDetail uses this to decide on state 5.
     */
    public InventoryDetail findIfAssetExistsForInventory(long inventoryId, long assetId) {
        try{
            return this.dao.queryBuilder().where().eq("inventory_id", inventoryId).and().eq("asset_id", assetId).queryForFirst();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds a row for the asset in the inventory at a location different from locationId.
     */
    public InventoryDetail findIfAssetExistsForInventoryStandAlone(long inventoryId, long locationId, long assetId) {
        try{
            return this.dao.queryBuilder().where().eq("inventory_id", inventoryId).and().eq("asset_id", assetId).and().ne("location_id", locationId).queryForFirst();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same filters as findIfAssetExistsForInventoryAndLocation.
     * createPendingInventoryDetailStandAlone uses it to skip assets that already have a row at
     * this location.
     */
    public InventoryDetail findInventoryDetailErrorExists(long inventoryId, long locationId, long assetId) {
        try{
            return this.dao.queryBuilder().where().eq("inventory_id", inventoryId).and().eq("asset_id", assetId).and().eq("location_id", locationId).queryForFirst();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns every state-1 row for the asset in the inventory across all locations, or null after
     * an SQLException.
     */
    private List<InventoryDetail> getAllPendingForInventoryAndAsset(long inventoryId, long assetId) {
        try{
            return this.dao.queryBuilder().where().eq("inventory_id", inventoryId).and().eq("asset_id", assetId).and().eq("inventory_detail_state_id", 1).query();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Cambia el estado del detalle de inventario y actualiza su fecha.
     */
    public void changeAssetState(long id, int newStateId) {
        // The id must exist, because the fetched row is dereferenced directly; only SQLException
        // is caught. The date is refreshed along with the state.
        try{
            // TODO: Refactor
            InventoryDetail inventoryDetail = this.dao.queryBuilder().where().eq("id", id).queryForFirst();
            inventoryDetail.setInventoryDetailStateId(newStateId);
            inventoryDetail.setDate(new Date());
            this.save(inventoryDetail);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    public void setPendingAsLost(long inventoryId, long locationId) {
        try {
            // A single statement moves every state-1 row of the inventory and location to state 6.
            // The date here comes from SQLite's datetime('now'), which is UTC text, whereas the
            // other writers use new Date().
            String sql = "UPDATE InventoryDetail SET inventory_detail_state_id = " + 6
                    + ", date = datetime('now')"
                    + " WHERE inventory_id = " + inventoryId
                    + " AND location_id = " + locationId
                    + " AND inventory_detail_state_id = " + 1;
            this.dao.executeRawNoArgs(sql);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Actualiza el detalle de inventario cambiando el stateId y la ubicación.
     */
    public void setStateAndLocation(long id, int newStateId, long locationId) {
        try{
            // TODO: Refactor
            InventoryDetail inventoryDetail = this.dao.queryBuilder().where().eq("id", id).queryForFirst();
            inventoryDetail.setInventoryDetailStateId(newStateId);
            inventoryDetail.setLocationId(locationId);
            inventoryDetail.setDate(new Date());
            this.save(inventoryDetail);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    public void deleteByInventory(long inventoryId) {
        try{
            // Loads every row of the inventory into memory and passes the list to deleteAll,
            // rather than issuing a single DELETE statement.
            deleteAll(this.dao.queryBuilder().where().eq("inventory_id", inventoryId).query());
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    public void createInventoryDetail(long inventoryId, long locationId, long assetId, int inventoryDetailState) {
        // The new row is built first, but it is saved only after the pending rows are updated.
        // With state 3, each state-1 row for the same asset in the inventory, at any location, is
        // moved to state 5 with its own save. Example: two pending rows exist and a state-3 detail
        // arrives, so both become 5 and one new state-3 row is added.
        InventoryDetail inventoryDetail = getNewInventoryDetail(inventoryId, locationId, assetId, inventoryDetailState);
        if (inventoryDetailState == 3) {
            // Por cada ocurrencia pendiente del activo, la marca como duplicada
            List<InventoryDetail> pendings = getAllPendingForInventoryAndAsset(inventoryId, assetId);
            if (pendings != null) {
                for (InventoryDetail pending : pendings) {
                    changeAssetState(pending.getId(), 5);
                }
            }
        }
        this.save(inventoryDetail);
    }

    /**
     * Devuelve un nuevo detalle de inventario con los valores preset
     */
    private InventoryDetail getNewInventoryDetail(long inventoryId, long locationId, long assetId, int inventoryDetailState) {
        // The id is left at its default and the date is set to now, so save is expected to insert
        // the row.
        InventoryDetail inventoryDetail = new InventoryDetail();
        inventoryDetail.setAssetId(assetId);
        inventoryDetail.setLocationId(locationId);
        inventoryDetail.setInventoryId(inventoryId);
        inventoryDetail.setInventoryDetailStateId(inventoryDetailState);
        inventoryDetail.setDate(new Date());
        return inventoryDetail;
    }

    public void createPendingInventoryDetail(long inventoryId, List<Asset> assets){
        List<InventoryDetail> inventoryDetails = new ArrayList<>();
        // Each asset's own location is used, every row starts in state 1, and all rows are written
        // in one saveAll call.
        for (Asset asset : assets) {
            inventoryDetails.add(getNewInventoryDetail(inventoryId, asset.getLocationId(), asset.getId(), 1));
        }
        this.saveAll(inventoryDetails);
    }

    public InventoryDetail findByInventoryAndLocation(long inventoryId, long locationId){
        try{
            // Returns any one row for the inventory and location, in any state, or null.
            return this.dao.queryBuilder().where().eq("inventory_id", inventoryId).and().eq("location_id", locationId).queryForFirst();
        }catch (SQLException e){
            e.printStackTrace();
            return null;
        }
    }

    public void createPendingInventoryDetail(long inventoryId, long locationId, List<Asset> assets) {
        List<InventoryDetail> inventoryDetails = new ArrayList<>();
        for (Asset asset : assets) {
            // The lookup runs per asset before anything is saved, so repeated assets in the same
            // list do not see each other. Example: assets [A, A] with no prior rows both get state
            // 1.
            InventoryDetail inventoryDetail = getNewInventoryDetail(inventoryId, locationId, asset.getId(), 1);
            InventoryDetail existentDetail = findIfAssetExistsForInventory(inventoryId, asset.getId());
            if (existentDetail != null) {
                // The asset already has a row in this inventory at some location, so the new row
                // is stored with state 5 instead of 1.
                inventoryDetail.setInventoryDetailStateId(5L);
            }
            inventoryDetails.add(inventoryDetail);
        }
        this.saveAll(inventoryDetails);
    }

    public void createPendingInventoryDetailStandAlone(long inventoryId, long locationId, List<Asset> assets) {
        List<InventoryDetail> inventoryDetails = new ArrayList<>();
        for (Asset asset : assets) {
            // Only assets that already have a row at another location get a new row, in state 5.
            // Assets without rows elsewhere are skipped. Example: asset B is recorded at location
            // 2 and now seen at location 3 with no row there, so one state-5 row is added at
            // location 3.
            InventoryDetail existentDetail = findIfAssetExistsForInventoryStandAlone(inventoryId, locationId, asset.getId());
            if (existentDetail != null) {
                // si ya fue marcado como encontrado no lo vuelvo a marcar
                InventoryDetail existentInventoryDetailError = findInventoryDetailErrorExists(inventoryId, locationId, asset.getId());
                if (existentInventoryDetailError == null) {
                    inventoryDetails.add(getNewInventoryDetail(inventoryId, locationId, asset.getId(), 5));
                }
            }
        }

        this.saveAll(inventoryDetails);
    }

    public void changeRemarkByDetailId(long inventoryDetailId, String remarks){
        // Replaces the remarks of the row found by id, then saves it.
        InventoryDetail inventoryDetail = findById(inventoryDetailId);

        if (inventoryDetail != null)
            inventoryDetail.setRemarks(remarks);
        this.save(inventoryDetail);
    }

    public void delete(long id) {
        try {
            // Deletes by primary key. A failure is only printed.
            this.dao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
