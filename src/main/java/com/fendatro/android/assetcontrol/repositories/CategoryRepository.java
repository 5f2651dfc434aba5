/*
 * Reads and writes Category rows through the generic repository and adds one leaf query. That
 * query is built as a NOT IN subquery over the parent_id column of the same table.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.Category;

import java.sql.SQLException;
import java.util.List;

public class CategoryRepository extends GenericRepository<Category> {

    public CategoryRepository(Context context) {
        super(context, Category.class);
    }

    /**
     * Categories that are no other category's parent, ordered by their full path. Returns null on
     * error.
     */
    public List<Category> findChildless() {
        try {
            // The subquery returns every parent_id in the table, so a category drops out as soon
            // as any row names it as parent.
            return dao.queryBuilder()
                    .orderBy("full_name", true)
                    .where()
                    .notIn("id", dao.queryBuilder().selectColumns("parent_id"))
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
