package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.AssetMeta;
import com.fendatro.android.assetcontrol.listitems.InventoryDetailItem;

import java.sql.SQLException;
import java.util.List;

/**
 * Repository for the additional key/value fields of assets, linked to them by asset_id.
 */
public class AssetMetaRepository extends GenericRepository<AssetMeta> {

    public AssetMetaRepository(Context context) {
        super(context, AssetMeta.class);
    }

    /**
     * Highest id plus one, e.g. highest 41 gives 42. An empty table gives 1, and a failed query
     * gives 0.
     */
    public long getNextAssetMetaId() {
        try {
            AssetMeta lastAssetMeta = dao.queryBuilder().orderBy("id", false).queryForFirst();
            if (lastAssetMeta == null)
                return 1;
            return lastAssetMeta.getId() + 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<AssetMeta> getByAssetId(long assetId) {
        try {
            return dao.queryBuilder()
                    .orderBy("id", true)
                    .where()
                    .eq("asset_id", assetId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads every field of the asset and then deletes them. Nothing is deleted if the query fails.
     */
    public void deleteByAssetId(long assetId) {
        try {
            deleteAll(dao.queryBuilder().where().eq("asset_id", assetId).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches to each item the fields of its asset and returns the same list.
     */
    public List<InventoryDetailItem> getInventoryDetailItems(List<InventoryDetailItem> inventoryDetailItems) {
        for (InventoryDetailItem inventoryDetailItem : inventoryDetailItems) {
            inventoryDetailItem.setAssetMetas(getByAssetId(inventoryDetailItem.getAssetId()));
        }
        return inventoryDetailItems;
    }
}
