/*
 * Looks up, filters and edits asset rows through the shared DAO, and builds AssetItem views by
 * joining an asset with its type, state, responsible, location, category, condition and cost
 * center rows. The methods that change condition, EPC or remarks also set the
 * pending-synchronization flag, which getAllPendingSynchronization reads and
 * clearAssetsPendingSynchronization resets on every row. EPC lookups strip a configured header
 * before matching either EPC column, while barcode lookups match the text as given. Filter
 * searches add one condition for each non-empty text or non-zero id. Most methods print SQL errors
 * and return null, zero or nothing.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.listitems.AssetItem;

import java.sql.SQLException;
import java.util.List;

public class AssetRepository extends GenericRepository<Asset> {

    public AssetRepository(Context context) {
        super(context, Asset.class);
    }

    /**
     * Returns every asset of the category, or null when the query fails.
     */
    public List<Asset> getAssetsByCategory(long id) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("category_id", id)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The asset is fetched by its id column, given the new condition and flagged for
     * synchronization, and then save writes it back in its own transaction.
     */
    public void changeConditionByAssetId(long id, long conditionId) {
        try {
            Asset asset = dao.queryBuilder()
                    .where()
                    .eq("id", id)
                    .queryForFirst();
            if (asset != null) {
                asset.setConditionId(conditionId);
                asset.setPendingSynchronization(true);
            }
            save(asset);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Enrollment stores the EPC in epc1 only and leaves epc2 as it was.
     */
    public void enrollAsset(Long assetId, String epc) {
        try {
            Asset asset = dao.queryBuilder()
                    .where()
                    .eq("id", assetId)
                    .queryForFirst();
            if (asset != null) {
                asset.setEpc1(epc);
                asset.setPendingSynchronization(true);
            }
            save(asset);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same update pattern as changeConditionByAssetId, but loads the row through
     * findById.
     */
    public void changeRemarkByAssetId(long id, String remark) {
        Asset asset = findById(id);
        if (asset != null) {
            asset.setRemarks(remark);
            asset.setPendingSynchronization(true);
        }
        save(asset);
    }

    public List<Asset> findByLocation(long id) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("location_id", id)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * replaceFirst treats the header from Application.EPC_INFO as a regular expression and removes
     * its first match from the read EPC. The remaining text is then compared with both epc1 and
     * epc2, and the first matching asset is returned.
     */
    public Asset findByEpc(String epc) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("epc1", epc.replaceFirst(Application.EPC_INFO.getEpcHeader(), ""))
                    .or()
                    .eq("epc2", epc.replaceFirst(Application.EPC_INFO.getEpcHeader(), ""))
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Highest asset id, found by sorting on id in descending order. Returns 0 when there is no
     * asset or on error.
     */
    public long getMaxId() {
        try {
            Asset asset = dao.queryBuilder()
                    .orderBy("id", false)
                    .queryForFirst();
            return asset == null ? 0 : asset.getId();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Unlike findByEpc, this compares the barcode as given, without removing any header.
     */
    public Asset findByBarcode(String barcode) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("epc1", barcode)
                    .or()
                    .eq("epc2", barcode)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The condition id > 0 gives each optional filter a clause to join with and(), so any mix of
     * filters can be added; rows with id 0 or below are never returned. Empty strings and zero ids
     * mean no filter, and the text arguments must not be null. The EPC text is matched against
     * epc1 only. Example: code "12" with category 3 adds code LIKE '%12%' and category_id = 3, and
     * the results are sorted by description, then by code.
     */
    public List<Asset> findByFilters(String epc, String code, String description, long type, long category, long state, long location, long responsible) {
        try {
            Where<Asset, Long> where = dao.queryBuilder()
                    .orderBy("description", true)
                    .orderBy("code", true)
                    .where().gt("id", 0);
            if (!epc.isEmpty()) {
                where.and().like("epc1", "%" + epc + "%");
            }
            if (!code.isEmpty()) {
                where.and().like("code", "%" + code + "%");
            }
            if (!description.isEmpty()) {
                where.and().like("description", "%" + description + "%");
            }
            if (type != 0) {
                where.and().eq("asset_type_id", type);
            }
            if (category != 0) {
                where.and().eq("category_id", category);
            }
            if (state != 0) {
                where.and().eq("asset_state_id", state);
            }
            if (location != 0) {
                where.and().eq("location_id", location);
            }
            if (responsible != 0) {
                where.and().eq("responsible_id", responsible);
            }

            return where.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists only assets that have no EPC, meaning epc1 and epc2 are each null, empty or the text
     * "null". The other filters work as in findByFilters. The Where built here is attached to the
     * first query builder through setWhere, so its sort by description, then by code, applies.
     */
    public List<Asset> findEnrollByFilters(String code, String description, long type, long category, long state, long location, long responsible) {
        try {
            QueryBuilder<Asset, Long> queryBuilder = dao.queryBuilder();
            Where<Asset, Long> where = dao.queryBuilder().where();
            where.and(where.isNull("epc1").or().eq("epc1", "").or().eq("epc1", "null"),
                    where.isNull("epc2").or().eq("epc2", "").or().eq("epc2", "null"));
            if (!code.isEmpty()) {
                where.and().like("code", "%" + code + "%");
            }
            if (!description.isEmpty()) {
                where.and().like("description", "%" + description + "%");
            }
            if (type != 0) {
                where.and().eq("asset_type_id", type);
            }
            if (category != 0) {
                where.and().eq("category_id", category);
            }
            if (state != 0) {
                where.and().eq("asset_state_id", state);
            }
            if (location != 0) {
                where.and().eq("location_id", location);
            }
            if (responsible != 0) {
                where.and().eq("responsible_id", responsible);
            }

            queryBuilder.setWhere(where);

            return queryBuilder.orderBy("description", true)
                    .orderBy("code", true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The INNER JOIN on Location means an asset whose location_id matches no location returns no
     * row, so null is returned. Missing state, category or type rows only produce empty names.
     */
    public AssetItem getAssetConsultById(long assetId) {
        String sql = "SELECT A.epc1 ,A.code, A.description, S.name, AT.name, AL.full_name, C.name" + " FROM \"Asset\" A " +

                " LEFT JOIN \"AssetState\" S ON A.asset_state_id = S.id" +
                " INNER JOIN \"Location\" AL ON A.location_id = AL.id" +
                " LEFT JOIN \"Category\" C ON A.category_id = C.id" +
                " LEFT JOIN \"AssetType\" AT ON A.asset_type_id = AT.id" +

                " WHERE A.id = " + assetId
                ;
        try {
            // The seven types follow the SELECT order. State name is column 3 and type name is
            // column 4, and AssetItem receives them with type first, then state.
            GenericRawResults<Object[]> results = dao.queryRaw(sql, new DataType[]{
                    DataType.STRING   //A.EPC1
                    , DataType.STRING   //A.CODE
                    , DataType.STRING   //A.DESCRIPTION
                    , DataType.STRING   //S.NAME
                    , DataType.STRING   //AT.NAME
                    , DataType.STRING   //AL.FULL_NAME
                    , DataType.STRING   //C.NAME
            });

            AssetItem assetItem = null;
            // If more than one row comes back, the item built from the last row is kept.
            for (Object[] result : results) {
                String epc = getStringValueOrEmpty(result, 0);
                String code = getStringValueOrEmpty(result, 1);
                String description = getStringValueOrEmpty(result, 2);
                String assetState = getStringValueOrEmpty(result, 3);
                String assetType = getStringValueOrEmpty(result, 4);
                String location = getStringValueOrEmpty(result, 5);
                String category = getStringValueOrEmpty(result, 6);
                assetItem = new AssetItem(assetId, epc, code, description, assetType, assetState, location, category);
            }
            results.close();
            return assetItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public AssetItem getAssetItemById(long id) {
        // The responsible column joins surname and name as "surname, name". In SQLite,
        // concatenating with NULL gives NULL, so an asset with no responsible row gets an empty
        // string from getStringValueOrEmpty.
        String sql = "SELECT A.epc1, A.epc2, A.code, A.description, A.remarks, T.name, S.name, R.surname|| ', ' || R.name, L.full_name, CAT.full_name, C.name, CC.name, A.created_in_inventory" + " FROM \"Asset\" A " +
                " LEFT JOIN \"AssetType\" T ON A.asset_type_id = T.id" +
                " LEFT JOIN \"AssetState\" S ON A.asset_state_id = S.id" +
                " LEFT JOIN \"Responsible\" R ON A.responsible_id = R.id" +
                " LEFT JOIN \"Location\" L ON A.location_id = L.id" +
                " LEFT JOIN \"Category\" CAT ON A.category_id = CAT.id" +
                " LEFT JOIN \"Condition\" C ON A.condition_id = C.id" +
                " LEFT JOIN \"CostCenter\" CC ON A.cost_center_id = CC.id" +

                " WHERE A.id = " + id
                ;
        AssetItem assetItem = null;
        try {
            GenericRawResults<Object[]> results = dao.queryRaw(sql, new DataType[]{
                    DataType.STRING   //A.EPC1
                    , DataType.STRING   //A.EPC2
                    , DataType.STRING   //A.CODE
                    , DataType.STRING   //A.DESCRIPTION
                    , DataType.STRING   //A.REMARKS
                    , DataType.STRING   //T.NAME
                    , DataType.STRING   //S.NAME
                    , DataType.STRING   //R.SURNAME, R.NAME
                    , DataType.STRING   //L.FULL_NAME
                    , DataType.STRING   //CAT.FULL_NAME
                    , DataType.STRING   //C.NAME
                    , DataType.STRING   //CC.NAME
                    , DataType.STRING   //A.CREATED_IN_INVENTORY, read as "1"/"0"
                    , DataType.BOOLEAN  //no matching column
            });

            for (Object[] result : results) {
                String epc1 = getStringValueOrEmpty(result, 0);
                String epc2 = getStringValueOrEmpty(result, 1);
                String code = getStringValueOrEmpty(result, 2);
                String description = getStringValueOrEmpty(result, 3);
                String remarks = getStringValueOrEmpty(result, 4);
                String assetType = getStringValueOrEmpty(result, 5);
                String assetState = getStringValueOrEmpty(result, 6);
                String responsible = getStringValueOrEmpty(result, 7);
                String location = getStringValueOrEmpty(result, 8);
                String category = getStringValueOrEmpty(result, 9);
                String condition = getStringValueOrEmpty(result, 10);
                String costCenter = getStringValueOrEmpty(result, 11);
                // Only the text "1" gives true; "0" and a null column both give false.
                Boolean createdInInventory = getBooleanValueOrEmpty(result, 12);
                assetItem = new AssetItem(id, epc1, epc2, code, description, remarks, assetType, assetState, responsible, location, category, condition, costCenter, createdInInventory);
            }
            results.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null when no row matches or when the query fails before a row is read.
        return assetItem;
    }

    /**
     * Returns the id after the highest one: an empty table gives 1, and a highest id of 41 gives
     * 42. Unlike getMaxId, a query error here returns 0.
     */
    public long getNextAssetId() {
        try {
            Asset asset = dao.queryBuilder()
                    .orderBy("id", false)
                    .queryForFirst();

            if (asset == null)
                return 1;

            return asset.getId() + 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Lists the assets flagged by the edit methods above, or null when the query fails.
     */
    public List<Asset> getAllPendingSynchronization() {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("pending_synchronization", true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void deleteCreatedInInventory(long inventoryId) {
        // Deletes only assets that are linked to this inventory through InventoryDetail and marked
        // created_in_inventory = 1; the inventory's other assets stay. Example: if inventory 9 has
        // details for assets 4 and 5 and only asset 5 was created in the inventory, only asset 5
        // is deleted.
        String sql = "DELETE FROM Asset WHERE id IN (" +
                " SELECT A.id" +
                " FROM \"Asset\" A" +
                " INNER JOIN \"InventoryDetail\" D ON D.asset_id = A.id" +
                " INNER JOIN \"Inventory\" I ON D.inventory_id = I.id" +
                " WHERE I.id = " + inventoryId +
                " AND A.created_in_inventory = 1" +
                " )";

        try {
            dao.executeRawNoArgs(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public void clearAssetsPendingSynchronization() {
        // There is no WHERE clause, so the flag is cleared on every asset at once.
        String sql = "UPDATE Asset SET pending_synchronization = 0";
        try {
            dao.executeRawNoArgs(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
