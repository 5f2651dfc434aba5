/*
 * Tracks batch-write control rows keyed by serial number, each with a read flag and a
 * correct_inspection flag that may also be null. The queries split rows into those still unread,
 * those still to inspect (false or null) and those not yet inspected at all (null). The count and
 * completion checks load those lists and take their size. Errors are printed; list queries then
 * return null and the boolean lookups return true.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;

import com.fendatro.android.assetcontrol.entities.BatchWriteControl;

import java.sql.SQLException;
import java.util.List;

public class BatchWriteControlRepository extends GenericRepository<BatchWriteControl> {

    public BatchWriteControlRepository(Context context) {
        super(context, BatchWriteControl.class);
    }

    /**
     * Only a row not yet read can match, so a serial that has already been read gives null.
     */
    public BatchWriteControl findByEpc(String epc) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("serial_number", epc)
                    .and()
                    .eq("read", false)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isTableEmpty() {
        try {
            return dao.queryBuilder()
                    .queryForFirst() == null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    public List<BatchWriteControl> getAllPendingFinished() {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("read", false)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads every unread row only to count them.
     */
    public int getTotalQuantitiesToFinished() {
        return getAllPendingFinished().size();
    }

    /**
     * True when no row has this serial. isInBatchWriteControlTable returns the opposite, except
     * that on error both return true.
     */
    public boolean isTableEmpty(String serialNumber) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("serial_number", serialNumber)
                    .queryForFirst() == null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isInBatchWriteControlTable(String serialNumber) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("serial_number", serialNumber)
                    .queryForFirst() != null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A row whose correct_inspection is null does not match eq(false) in SQL, so only a failed
     * inspection counts here.
     */
    public boolean isRollToInspect(String serialNumber) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("serial_number", serialNumber)
                    .and()
                    .eq("correct_inspection", false)
                    .queryForFirst() != null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean wereAllBatchWriteControlsFinished() {
        return getTotalQuantitiesToFinished() == 0;
    }

    /**
     * SQLite sorts NULL first in ascending order, then false (0), then true (1), so uninspected
     * rows come before failed ones and failed before passed.
     */
    public List<BatchWriteControl> getBatchWriteInspections() {
        try {
            return dao.queryBuilder()
                    .orderBy("correct_inspection", true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public BatchWriteControl findBySerialNumber(String serialNumber) {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("serial_number", serialNumber)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first row whose inspection result is still null.
     */
    public BatchWriteControl getLabelPreviouslyReadByBarcode() {
        try {
            return dao.queryBuilder()
                    .where()
                    .isNull("correct_inspection")
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getTotalQuantitiesToInspect() {
        return getAllPendingToInspect().size();
    }

    /**
     * Matches rows not yet confirmed correct, where the result is either false or null.
     */
    public List<BatchWriteControl> getAllPendingToInspect() {
        try {
            return dao.queryBuilder()
                    .where()
                    .eq("correct_inspection", false)
                    .or()
                    .isNull("correct_inspection")
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
