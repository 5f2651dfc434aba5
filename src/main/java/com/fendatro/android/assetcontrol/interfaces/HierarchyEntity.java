package com.fendatro.android.assetcontrol.interfaces;

/**
 * An entity that sits in a tree and can name its whole path, e.g. "Plant > Store", for display
 * in hierarchy spinners.
 */
public interface HierarchyEntity {
    String getFullname();
}
