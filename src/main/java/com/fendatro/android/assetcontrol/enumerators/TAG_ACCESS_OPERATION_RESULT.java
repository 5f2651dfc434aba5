package com.fendatro.android.assetcontrol.enumerators;

/**
 * Outcome of a tag access operation: OK, or UNDEFINED when it failed.
 */
public enum TAG_ACCESS_OPERATION_RESULT {
    OK,
    UNDEFINED
}
