/*
 * Binds the generic repository to the CostCenter entity class and adds no queries of its own.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.CostCenter;

public class CostCenterRepository extends GenericRepository<CostCenter> {

    public CostCenterRepository(Context context) {
        super(context, CostCenter.class);
    }
}
