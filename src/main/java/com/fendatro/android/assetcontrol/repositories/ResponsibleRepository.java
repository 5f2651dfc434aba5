/*
 * Binds the generic repository to the Responsible entity class and adds no queries of its own.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.Responsible;

public class ResponsibleRepository extends GenericRepository<Responsible> {

    public ResponsibleRepository(Context context) {
        super(context, Responsible.class);
    }
}
