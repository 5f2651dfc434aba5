package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.StockConfig;

import java.sql.SQLException;

public class StockConfigRepository extends GenericRepository<StockConfig> {

    public StockConfigRepository(Context context) {
        super(context, StockConfig.class);
    }

    /**
     * The stock criterion of the location: 1 category, 2 asset type. The first rule of the
     * location decides. Returns 0 when the location has no rule or on error.
     */
    public int getFieldForLocation(long locationId) {
        try {
            StockConfig stockConfig = dao.queryBuilder()
                    .where()
                    .eq("location_id", locationId)
                    .queryForFirst();
            if (stockConfig != null)
                return stockConfig.getField();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
