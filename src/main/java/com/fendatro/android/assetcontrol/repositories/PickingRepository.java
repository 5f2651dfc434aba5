/*
 * Queries the Picking table through the inherited ORMLite dao, matching tags against the
 * serial_number column. Rows that are neither read nor removed count as pending. The pending list
 * drives both the count and the all-finished check. Failures are printed and answered with a fixed
 * fallback value.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.fendatro.android.assetcontrol.entities.Picking;

import java.sql.SQLException;
import java.util.List;

public class PickingRepository extends GenericRepository<Picking> {

    public PickingRepository(Context context) {
        super(context, Picking.class);
    }

    //*********************** Public Methods ***********************

    public Picking findByEpc(String epc) {
        // Matches the epc against serial_number and skips rows already marked read or removed.
        try {
            QueryBuilder<Picking, Long> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("serial_number", epc).and().eq("read", false).and().eq("removed", false);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isTableEmpty() {
        try {
            // A failed query reports the table as empty.
            return dao.queryBuilder().queryForFirst() == null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    public List<Picking> getAllPendingFinished() {
        try {
            QueryBuilder<Picking, Long> queryBuilder = dao.queryBuilder();
            // Pending means read = false and removed = false.
            queryBuilder.where().eq("read", false).and().eq("removed", false);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    public int getTotalQuantitiesToFinished() {

        // Counts the pending rows by loading all of them.
        return getAllPendingFinished().size();
    }

    // Returns true when an entry with this serial number exists
    public boolean containsSerialNumber(String tagEpc) {
        // Matches regardless of the read and removed flags. A failed query answers true.
        try {
            return dao.queryBuilder().where().eq("serial_number", tagEpc).queryForFirst() != null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isInPickingTable(String tagEpc) {
        try {
            // Same query and the same true fallback as containsSerialNumber.
            return dao.queryBuilder().where().eq("serial_number", tagEpc).queryForFirst() != null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean wereAllPickingsFinished() {
        // True when no row is both unread and not removed, which includes an empty table.
        return getTotalQuantitiesToFinished() == 0;
    }
}
