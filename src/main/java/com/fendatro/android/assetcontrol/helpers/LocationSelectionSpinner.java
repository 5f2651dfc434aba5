package com.fendatro.android.assetcontrol.helpers;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.managers.InventoryManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Cascading location spinners of activity_location_selection, one per hierarchy level (1 to 3).
 * Each list starts with a "select" entry of id 0; choosing a location fills the next level with
 * its children.
 */
public class LocationSelectionSpinner {

    private static final int LEVELS = 3;

    private final long inventoryId;
    private final int minLocationLevel;
    private final InventoryManager inventoryManager;
    private final Activity activity;

    private boolean inventoryStarted;

    private final Spinner[] spinners = new Spinner[LEVELS];
    private final List<List<Location>> lists = new ArrayList<>();
    /**
     * Parent whose children each level lists (0 for level one and for empty levels), so a
     * selection event for an unchanged parent does not refill the next level.
     */
    private final long[] parents = new long[LEVELS];

    public LocationSelectionSpinner(long inventoryId, int minLocationLevel, InventoryManager inventoryManager, Activity activity) {
        this.inventoryId = inventoryId;
        this.minLocationLevel = minLocationLevel;
        this.inventoryManager = inventoryManager;
        this.activity = activity;

        spinners[0] = activity.findViewById(R.id.location_level_one);
        spinners[1] = activity.findViewById(R.id.location_level_two);
        spinners[2] = activity.findViewById(R.id.location_level_three);
        for (int i = 0; i < LEVELS; i++) lists.add(new ArrayList<>());
    }

    /**
     * A started inventory opens with nothing chosen; otherwise the spinners open on the location
     * the inventory was planned for, if it has one.
     */
    public void setInventoryStarted(boolean inventoryStarted) {
        this.inventoryStarted = inventoryStarted;
    }

    public void configureLocations() {
        fillLevel(0, 0, inventoryManager.findByLevel(1));
        fillLevel(1, 0, null);
        fillLevel(2, 0, null);

        if (inventoryStarted || inventoryId <= 0) return;

        long locationId = inventoryManager.findLocationForInventory(inventoryId);
        if (locationId == 0) return;

        // The path from level one down to the inventory's location.
        LinkedList<Location> path = new LinkedList<>();
        Location location = inventoryManager.getLocation(locationId);
        while (location != null && path.size() < LEVELS) {
            path.addFirst(location);
            location = location.getParentId() == 0 ? null : inventoryManager.getLocation(location.getParentId());
        }

        for (int i = 0; i < path.size(); i++) {
            select(i, indexOf(lists.get(i), path.get(i).getId()));
        }
    }

    public void setSpinnerEvents() {
        for (int i = 0; i < LEVELS; i++) {
            final int level = i;
            spinners[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    select(level, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * The deepest chosen location, or 0 when none is chosen or it lies above the minimum level.
     */
    public long getSelectedLocation() {
        for (int i = LEVELS - 1; i >= 0; i--) {
            Location location = (Location) spinners[i].getSelectedItem();
            if (location != null && location.getId() != 0) {
                return location.getLevel() >= minLocationLevel ? location.getId() : 0;
            }
        }
        return 0;
    }

    /**
     * Selects the entry of one level and refills the levels below it when its children are not
     * the ones listed there yet.
     */
    private void select(int level, int position) {
        if (position < 0) return;

        if (spinners[level].getSelectedItemPosition() != position) {
            spinners[level].setSelection(position);
        }

        if (level + 1 >= LEVELS) return;

        long parentId = lists.get(level).get(position).getId();
        if (parents[level + 1] == parentId) return;

        fillLevel(level + 1, parentId, parentId == 0 ? null : inventoryManager.findByParent(parentId));
        for (int i = level + 2; i < LEVELS; i++) {
            fillLevel(i, 0, null);
        }
    }

    private void fillLevel(int level, long parentId, List<Location> locations) {
        Location placeholder = new Location();
        placeholder.setFullname(activity.getString(R.string.location_placeholder_select));

        List<Location> list = lists.get(level);
        list.clear();
        list.add(placeholder);
        if (locations != null) list.addAll(locations);

        parents[level] = parentId;
        spinners[level].setAdapter(SpinnerHelper.getHierarchyArrayAdapter(activity, list));
    }

    private static int indexOf(List<Location> list, long locationId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == locationId) return i;
        }
        return -1;
    }
}
