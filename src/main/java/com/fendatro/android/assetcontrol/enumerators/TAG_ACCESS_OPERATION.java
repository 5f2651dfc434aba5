package com.fendatro.android.assetcontrol.enumerators;

/**
 * Tag access operations reported to an AccessTagListener.
 */
public enum TAG_ACCESS_OPERATION {
    READ_TID,
    WRITE
}
