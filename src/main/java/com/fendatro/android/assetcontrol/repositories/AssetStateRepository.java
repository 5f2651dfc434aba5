/*
 * Binds the generic repository to the AssetState entity class and adds no queries of its own.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.AssetState;

public class AssetStateRepository extends GenericRepository<AssetState> {

    public AssetStateRepository(Context context) {
        super(context, AssetState.class);
    }
}
