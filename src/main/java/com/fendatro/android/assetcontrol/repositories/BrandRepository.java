/*
 * Binds the generic repository to the Brand entity class and adds no queries of its own.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.Brand;

public class BrandRepository extends GenericRepository<Brand> {

    public BrandRepository(Context context) {
        super(context, Brand.class);
    }
}
