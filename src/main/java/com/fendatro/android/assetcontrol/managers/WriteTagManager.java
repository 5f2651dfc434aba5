/*
 * Collects the distinct EPCs seen by the reader and holds the generated EPC values used when
 * writing a tag, along with checks on scanned serial numbers. getFieldOfViewTag yields a tag only
 * when exactly one distinct EPC has been collected, so clearFieldOfView must run between reads to
 * start a fresh count.
 */
package com.fendatro.android.assetcontrol.managers;

import android.content.Context;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.helpers.EpcHelper;

import java.util.ArrayList;
import java.util.List;

public class WriteTagManager extends BaseSyncManager {
    public List<String> fieldOfViewEpcs = new ArrayList<>();
    private Context context;
    private final UnitOfWork unitOfWork;
    private String generatedEPCToWrite;
    private String generatedEPCTarget;

    public WriteTagManager(Context context) {
        super(context);
        this.context = context;
        this.unitOfWork = new UnitOfWork(context);
    }

    public String getGeneratedEPCTarget() {
        return generatedEPCTarget;
    }

    public void setGeneratedEPCTarget(String generatedEPCTarget) {
        this.generatedEPCTarget = generatedEPCTarget;
    }

    /**
     * Duplicate EPCs are ignored, so getFieldOfViewQty counts distinct tags; contains is a linear
     * scan of the list.
     */
    public void addTagToFieldOfView(String epc) {
        if (!fieldOfViewEpcs.contains(epc))
            fieldOfViewEpcs.add(epc);
    }

    public int getFieldOfViewQty() {
        return fieldOfViewEpcs.size();
    }

    /**
     * Returns null both when no tag and when more than one tag was collected.
     */
    public String getFieldOfViewTag() {
        if (fieldOfViewEpcs.size() == 1)
            return fieldOfViewEpcs.get(0);

        return null;
    }

    public void clearFieldOfView() {
        fieldOfViewEpcs.clear();
    }

    public String getGeneratedEPCToWrite() {
        return generatedEPCToWrite;
    }

    public void setGeneratedEPCToWrite(String generatedEPCToWrite) {
        this.generatedEPCToWrite = generatedEPCToWrite;
    }

    /**
     * The serial number is first turned into an EPC by EpcHelper, and that EPC is then checked by
     * Application.EPC_INFO.
     */
    public boolean isValidSerialNumberEpc(String currentAmesudReaded) {
        String epc = EpcHelper.getEpcBySerialNumber(currentAmesudReaded);
        return Application.EPC_INFO.isValidEpc(epc);
    }

    /**
     * Exactly 15 characters are required; a null argument throws NullPointerException.
     */
    public boolean have15CharactersInSize(String amesud) {
        return amesud.length() == 15;
    }

    public interface OnSyncListener {
        void onSyncOk();
        void onSyncError(String message);
    }
}
