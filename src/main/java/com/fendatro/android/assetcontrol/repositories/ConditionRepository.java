package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.Condition;

public class ConditionRepository extends GenericRepository<Condition> {

    public ConditionRepository(Context context) {
        super(context, Condition.class);
    }
}
