/*
 * Looks up asset types in the local table by exact name and hands out the next free id, one above
 * the largest stored.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.AssetType;

import java.sql.SQLException;

public class AssetTypeRepository extends GenericRepository<AssetType> {

    public AssetTypeRepository(Context context) {
        super(context, AssetType.class);
    }

    /**
     * Exact, case-sensitive name match. Returns null when there is none or on error.
     */
    public AssetType findByName(String name) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("name", name)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the largest stored id plus one, so ids 1, 2 and 5 give 6; an empty table gives 1 and
     * a failed query gives 0.
     */
    public long getNextAssetTypeId() {
        try {
            // Sorting by id descending makes the first row the one with the largest id.
            AssetType lastAssetType = dao.queryBuilder().orderBy("id", false).queryForFirst();
            if (lastAssetType == null)
                return 1;
            return lastAssetType.getId() + 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
