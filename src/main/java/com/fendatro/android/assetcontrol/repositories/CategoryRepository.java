package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.Category;

public class CategoryRepository extends GenericRepository<Category> {

    public CategoryRepository(Context context) {
        super(context, Category.class);
    }
}
