package com.fendatro.android.assetcontrol.interfaces;

import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION;
import com.fendatro.android.assetcontrol.enumerators.TAG_ACCESS_OPERATION_RESULT;

/**
 * Receives the results of tag access operations: TID reads (data is the TID) and EPC writes (epc
 * is the new EPC, data is null).
 */
public interface AccessTagListener {
    void onAccessTagListened(String epc, String data, TAG_ACCESS_OPERATION operation, TAG_ACCESS_OPERATION_RESULT result);
}
