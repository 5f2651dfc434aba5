package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.ShippingDetail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ShippingDetailRepository extends GenericRepository<ShippingDetail> {

    public ShippingDetailRepository(Context context) {
        super(context, ShippingDetail.class);
    }

    /**
     * The details of this shipping whose asset was read. Returns null on error.
     */
    public List<ShippingDetail> getReadByShipping(long shippingId) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("shipping_id", shippingId)
                    .and()
                    .eq("read", true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every detail of this shipping, read or not. Returns an empty list on error.
     */
    public List<ShippingDetail> getByShipping(long shippingId) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("shipping_id", shippingId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
