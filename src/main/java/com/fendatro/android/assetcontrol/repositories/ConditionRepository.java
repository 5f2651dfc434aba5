/*
 * Reads and writes Condition rows through the generic repository and adds one filter by asset type
 * on the asset_type_id column.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.Condition;

import java.sql.SQLException;
import java.util.List;

public class ConditionRepository extends GenericRepository<Condition> {

    public ConditionRepository(Context context) {
        super(context, Condition.class);
    }

    /**
     * The conditions offered for one asset type. Returns null on error.
     */
    public List<Condition> findByAssetTypeId(long assetTypeId) {
        try {
            // Callers must check for null before iterating, since the catch below returns null
            // rather than an empty list.
            return dao.queryBuilder()
                    .where()
                    .eq("asset_type_id", assetTypeId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
