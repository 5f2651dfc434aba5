/*
 * Reads and writes Location rows through the inherited ORMLite dao, mostly with query builders
 * that sort by full_name and return null when the query throws SQLException. Locations form a
 * parent/child tree of up to three levels. insertAndGetLocations walks that tree top-down. For
 * each name it checks a soft-referenced in-memory list of all locations, then the database, and
 * creates the row only when neither has it. Every create and the children_count update rebuild
 * that list, so later lookups in the same call see the new rows.
 */
package com.fendatro.android.assetcontrol.repositories;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.fendatro.android.assetcontrol.entities.Location;

import java.lang.ref.SoftReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocationRepository extends GenericRepository<Location> {

    /**
     * Holds a snapshot of every location so that name and id lookups can skip a query. The garbage
     * collector may clear a soft reference, so each reader checks for null or empty and reloads.
     * Starting as an empty list forces a load on first use.
     */
    private SoftReference<List<Location>> cache = new SoftReference<>(new ArrayList<Location>());

    public LocationRepository(Context context) {
        super(context, Location.class);
    }

    public List<Location> findByLevel(int level) {
        // Passing -1 as the excluded id selects the branch that also requires valid = true, so
        // only valid locations of the level are returned.
        return findByLevelAndLocation(level, -1);
    }

    public List<Location> findByLevelAndLocation(int level, long excludeLocationId) {
        try {
            QueryBuilder<Location, Long> queryBuilder = dao.queryBuilder();
            // The sentinel -1 adds the valid = true condition. Any other id is left out of the
            // result, but invalid locations are then kept. Both branches sort by full_name
            // ascending.
            if (excludeLocationId == -1) {
                queryBuilder.where().eq("level", level).and().ne("id", excludeLocationId).and().eq("valid", true);
            } else {
                queryBuilder.where().eq("level", level).and().ne("id", excludeLocationId);
            }
            queryBuilder.orderBy("full_name", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Location> findSingleList(long locationId) {
        try {
            QueryBuilder<Location, Long> queryBuilder = dao.queryBuilder();
            // Returns the match wrapped in a list, which is empty when no row has the id.
            queryBuilder.where().eq("id", locationId);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Location> findByParent(long parentId) {
        return findByParent(parentId, false);
    }

    public List<Location> findByParent(long parentId, boolean filterOutNegativeIds) {
        try {
            QueryBuilder<Location, Long> queryBuilder = dao.queryBuilder();
            // When filterOutNegativeIds is set, rows with negative ids are dropped on top of the
            // parent and valid conditions. The one-argument overload keeps them.
            if (filterOutNegativeIds) {
                queryBuilder.where().eq("parent_id", parentId).and().eq("valid", true).and().ge("id", 0);
            } else {
                queryBuilder.where().eq("parent_id", parentId).and().eq("valid", true);
            }
            queryBuilder.orderBy("full_name", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Location findByEpc(String epc) {
        try {
            QueryBuilder<Location, Long> queryBuilder = dao.queryBuilder();
            // Returns the first location whose epc equals the argument, or null when none matches
            // or the query fails.
            queryBuilder.where().eq("epc", epc);
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Location> getAllSorted() {
        try {
            QueryBuilder<Location, Long> queryBuilder = dao.queryBuilder();
            // Rows with negative ids are left out. Validity is not checked here.
            queryBuilder.where().ge("id", 0);
            queryBuilder.orderBy("full_name", true);
            return queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Creates each missing level of the hierarchy and returns the deepest one available
    public Location insertAndGetLocations(String level1, String level2, String level3) {

        // Each level is resolved only if the level above it resolved. An empty level1 therefore
        // returns null, and an empty level2 stops at level 1 even when level3 is given.
        Location level1Inserted = null;
        Location level2Inserted = null;
        Location level3Inserted = null;

        try {
            if (!TextUtils.isEmpty(level1)) {
                level1Inserted = getFromCacheLevelOne(level1);
                if (level1Inserted == null) {
                    level1Inserted = new Location();
                    // Takes the highest stored id plus one. If that lookup failed, the id is 0.
                    level1Inserted.setId(getNextLocationId());
                    level1Inserted.setName(level1);
                    level1Inserted.setFullname(level1);
                    level1Inserted.setLevel(1);
                    // A top-level location has its own name as full name and parent id 0.
                    level1Inserted.setParentId(0);
                    level1Inserted.setValid(true);
                    dao.create(level1Inserted);
                    // Reloading after each create lets the level-2 lookup below find this row in
                    // memory.
                    refreshCache();
                }
            }

            if (!TextUtils.isEmpty(level2) && level1Inserted != null) {
                level2Inserted = getFromCacheByParent(level2, level1Inserted.getId());
                if (level2Inserted == null) {
                    level2Inserted = new Location();
                    level2Inserted.setId(getNextLocationId());
                    level2Inserted.setName(level2);
                    // Full names join the raw arguments with " > ". For example, level1 "Store"
                    // and level2 "Floor 1" give "Store > Floor 1".
                    level2Inserted.setFullname(level1 + " > " + level2);
                    level2Inserted.setLevel(2);
                    level2Inserted.setParentId(level1Inserted.getId());
                    level2Inserted.setValid(true);
                    dao.create(level2Inserted);
                    refreshCache();
                }
            }

            if (!TextUtils.isEmpty(level3) && level2Inserted != null) {
                // Lookups below the top level match both name and parent id, so the same name
                // under two parents yields two separate rows.
                level3Inserted = getFromCacheByParent(level3, level2Inserted.getId());
                if (level3Inserted == null) {
                    level3Inserted = new Location();
                    level3Inserted.setId(getNextLocationId());
                    level3Inserted.setName(level3);
                    level3Inserted.setFullname(level1 + " > " + level2 + " > " + level3);
                    level3Inserted.setLevel(3);
                    level3Inserted.setParentId(level2Inserted.getId());
                    level3Inserted.setValid(true);
                    dao.create(level3Inserted);
                    refreshCache();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Returns the deepest resolved level. For example, ("A", "B", "") resolves A and "A > B",
        // leaves level3Inserted null and returns the B location.
        if (level3Inserted != null) {
            return level3Inserted;
        } else if (level2Inserted != null) {
            return level2Inserted;
        } else {
            return level1Inserted;
        }
    }

    private long getNextLocationId() {
        try {
            // Ids are the current maximum plus one, so a highest id of 41 gives 42. An empty table
            // starts at 1.
            Location lastLocation = dao.queryBuilder().orderBy("id", false).queryForFirst();
            if (lastLocation == null)
                return 1;
            return lastLocation.getId() + 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public Location getLastLocation() {
        try {
            // Returns the location with the highest id, or null for an empty table or a failed
            // query.
            return dao.queryBuilder().orderBy("id", false).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Location> findLocationsGreaterThan(long minId) {
        try {
            // Returns every location with an id strictly above minId, unsorted.
            return dao.queryBuilder().where().gt("id", minId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateChildrenCount() {
        try {
            // The correlated subquery sets each row's children_count to the number of rows whose
            // parent_id is that row's id, so leaves get 0.
            dao.executeRawNoArgs("UPDATE Location SET children_count =  (SELECT COUNT(1) FROM Location L WHERE L.parent_id = Location.id)");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The cache is reloaded even when the update failed, so cached objects reflect whatever
        // counts are stored.
        refreshCache();
    }

    /**
     * With useMemory, the cached list is scanned linearly by id. On a miss, or when useMemory is
     * false, it falls back to the inherited findById(Long) overload.
     */
    public Location findById(long id, boolean useMemory) {
        if (useMemory) {
            if (cache.get() == null || cache.get().isEmpty()) {
                refreshCache();
            }
            for (Location location :
                    cache.get()) {
                if (location.getId() == id)
                    return location;
            }
        }
        return findById(Long.valueOf(id));
    }

    /**
     * Looks for a level-1 location by exact, case-sensitive name, first in the cache and then in
     * the database in case the cache is stale. Returns null when neither has it or the query
     * fails.
     */
    private Location getFromCacheLevelOne(String name) {
        if (cache.get() == null || cache.get().isEmpty()) {
            refreshCache();
        }
        for (Location location :
                cache.get()) {
            if (location.getName().equals(name) && location.getLevel() == 1)
                return location;
        }

        try {
            return dao.queryBuilder().where().eq("name", name).and().eq("level", 1).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same two-step lookup as getFromCacheLevelOne, keyed on name and parent id instead of level.
     */
    private Location getFromCacheByParent(String name, long parentId) {
        if (cache.get() == null || cache.get().isEmpty()) {
            refreshCache();
        }
        for (Location location :
                cache.get()) {
            if (location.getName().equals(name) && location.getParentId() == parentId)
                return location;
        }

        try {
            return dao.queryBuilder().where().eq("name", name).and().eq("parent_id", parentId).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void refreshCache() {
        // Wraps a fresh getAll result in a new soft reference.
        cache = new SoftReference<>(getAll());
    }

    public boolean anyLocationsDownloaded() {
        try {
            // Returns true as soon as any row exists. A failed query reports false.
            return dao.queryBuilder().queryForFirst() != null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
}
