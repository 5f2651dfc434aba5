/*
 * Creates and migrates the app's SQLite database through OrmLite, at schema version 15. The open
 * helper calls onCreate when the database is first created, building every entity table, and calls
 * onUpgrade when the stored version is lower, rebuilding only the tables whose layout changed
 * since that version. The only state is the fixed name and version handed to the superclass. Both
 * callbacks turn OrmLite's checked errors into unchecked ones.
 */
package com.fendatro.android.assetcontrol.helpers;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.fendatro.android.assetcontrol.entities.AmesudInventory;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.AssetMeta;
import com.fendatro.android.assetcontrol.entities.AssetState;
import com.fendatro.android.assetcontrol.entities.AssetType;
import com.fendatro.android.assetcontrol.entities.BatchWriteControl;
import com.fendatro.android.assetcontrol.entities.Brand;
import com.fendatro.android.assetcontrol.entities.Category;
import com.fendatro.android.assetcontrol.entities.Condition;
import com.fendatro.android.assetcontrol.entities.CostCenter;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.InventoryDetail;
import com.fendatro.android.assetcontrol.entities.InventoryDetailState;
import com.fendatro.android.assetcontrol.entities.InventoryState;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.entities.Picking;
import com.fendatro.android.assetcontrol.entities.Responsible;
import com.fendatro.android.assetcontrol.entities.Shipping;
import com.fendatro.android.assetcontrol.entities.ShippingDetail;
import com.fendatro.android.assetcontrol.entities.StockConfig;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * File name of the SQLite database, kept in the app's own database folder.
     */
    private static final String DATABASE_NAME = "assetControl.db";
    /**
     * When this is higher than the version stored in the file, onUpgrade runs with the stored
     * number as oldVersion; its last check, oldVersion < 15, matches this value.
     */
    private static final int DATABASE_VERSION = 15;

    public DatabaseHelper(Context context) {
        // The null cursor factory means the default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * A SQL failure is thrown on, so opening the database fails, nothing created here is kept and
     * the next open runs onCreate again.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Twenty entity tables, one createTable call each, built from the field mappings of
            // the entity classes.
            TableUtils.createTable(connectionSource, Asset.class);
            TableUtils.createTable(connectionSource, AssetMeta.class);
            TableUtils.createTable(connectionSource, AssetState.class);
            TableUtils.createTable(connectionSource, AssetType.class);
            TableUtils.createTable(connectionSource, Brand.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Condition.class);
            TableUtils.createTable(connectionSource, CostCenter.class);
            TableUtils.createTable(connectionSource, Inventory.class);
            TableUtils.createTable(connectionSource, InventoryState.class);
            TableUtils.createTable(connectionSource, InventoryDetail.class);
            TableUtils.createTable(connectionSource, InventoryDetailState.class);
            TableUtils.createTable(connectionSource, Location.class);
            TableUtils.createTable(connectionSource, Responsible.class);
            TableUtils.createTable(connectionSource, Shipping.class);
            TableUtils.createTable(connectionSource, ShippingDetail.class);
            TableUtils.createTable(connectionSource, StockConfig.class);
            TableUtils.createTable(connectionSource, AmesudInventory.class);
            TableUtils.createTable(connectionSource, Picking.class);
            TableUtils.createTable(connectionSource, BatchWriteControl.class);
        } catch (SQLException e) {
            // android.database.SQLException is unchecked and goes on unchanged.
            throw e;
        } catch (java.sql.SQLException e) {
            // OrmLite reports failures as the checked java.sql.SQLException, which this override
            // declares no throws for, so it is wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * The steps are independent ifs, not else-ifs, so they add up. An upgrade from version 2 runs
     * every block, and Location is rebuilt twice. Each step drops the table, so any rows stored in
     * it are lost. Versions 6 and 13 have no step. A new version needs its own oldVersion check
     * here as well as in onCreate. A SQL failure is thrown on, so the version is not raised and the
     * next open runs the upgrade again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // For oldVersion 11, every block up to oldVersion < 11 is skipped and only
            // AmesudInventory, Picking and BatchWriteControl are rebuilt.
            if (oldVersion < 3) {
                // The true argument tells OrmLite to ignore drop errors, so a table missing from
                // the old schema does not stop the upgrade; the create that follows leaves an
                // empty table.
                TableUtils.dropTable(connectionSource, StockConfig.class, true);
                TableUtils.createTable(connectionSource, StockConfig.class);
            }
            if (oldVersion < 4) {
                TableUtils.dropTable(connectionSource, Asset.class, true);
                TableUtils.createTable(connectionSource, Asset.class);
            }
            if (oldVersion < 5) {
                TableUtils.dropTable(connectionSource, Inventory.class, true);
                TableUtils.createTable(connectionSource, Inventory.class);
            }
            if (oldVersion < 7) {
                TableUtils.dropTable(connectionSource, ShippingDetail.class, true);
                TableUtils.createTable(connectionSource, ShippingDetail.class);
            }
            if (oldVersion < 8) {
                TableUtils.dropTable(connectionSource, Location.class, true);
                TableUtils.createTable(connectionSource, Location.class);
            }
            if (oldVersion < 9) {
                TableUtils.dropTable(connectionSource, Category.class, true);
                TableUtils.createTable(connectionSource, Category.class);
            }
            // From oldVersion 8 or 9 this is the only Location rebuild; from below 8 it follows
            // the one above.
            if (oldVersion < 10) {
                TableUtils.dropTable(connectionSource, Location.class, true);
                TableUtils.createTable(connectionSource, Location.class);
            }
            if (oldVersion < 11) {
                TableUtils.dropTable(connectionSource, Shipping.class, true);
                TableUtils.createTable(connectionSource, Shipping.class);
            }
            if (oldVersion < 12) {
                TableUtils.dropTable(connectionSource, AmesudInventory.class, true);
                TableUtils.createTable(connectionSource, AmesudInventory.class);
            }
            if (oldVersion < 14) {
                TableUtils.dropTable(connectionSource, Picking.class, true);
                TableUtils.createTable(connectionSource, Picking.class);
            }
            // oldVersion 14 runs only this block.
            if (oldVersion < 15) {
                TableUtils.dropTable(connectionSource, BatchWriteControl.class, true);
                TableUtils.createTable(connectionSource, BatchWriteControl.class);
            }
        } catch (SQLException e) {
            // Same handling as in onCreate: unchecked errors pass through, checked ones are
            // wrapped.
            throw e;
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
