/*
 * Wraps the batch write control repository for reading and inspecting items by serial number.
 * processSerialNumber marks a matching record as read, while inspectRoll and processInspectRoll
 * set its inspection result to null or true. Each of them saves the record and calls the listener
 * with an empty string only when a record is found. Other methods report totals as strings, the
 * order number, completion, and the label previously read by barcode.
 */
package com.fendatro.android.assetcontrol.managers;

import android.content.Context;

import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.BatchWriteControl;

import java.util.HashSet;
import java.util.List;

public class BatchWriteControlManager {

    private final Context context;
    private final UnitOfWork unitOfWork;
    private HashSet<String> readEpcs;

    public BatchWriteControlManager(Context context) {

        this.context = context;

        unitOfWork = new UnitOfWork(context);
    }

    public List<BatchWriteControl> getBatchWriteControls() {
        return unitOfWork.getBatchWriteControlRepository().getAll();
    }

    public List<BatchWriteControl> getBatchWriteInspections() {
        return unitOfWork.getBatchWriteControlRepository().getBatchWriteInspections();
    }

    public void deleteAll() {
        unitOfWork.getBatchWriteControlRepository().deleteAll();
    }

    public void processSerialNumber(String serialNumber, OnProductFoundListener onProductFoundListener) {

        // Looks up through findByEpc using the serial number; an unknown serial returns with no
        // save and no callback.
        BatchWriteControl batchWriteControl = unitOfWork.getBatchWriteControlRepository().findByEpc(serialNumber);
        if (batchWriteControl == null)
            return;

        batchWriteControl.setRead(true);
        unitOfWork.getBatchWriteControlRepository().save(batchWriteControl);
        onProductFoundListener.onSuccess("");
    }

    /**
     * Every call in this class passes an empty description.
     */
    public interface OnProductFoundListener {
        void onSuccess(String description);
    }

    public boolean isBatchWriteControlTableEmpty() {
        return unitOfWork.getBatchWriteControlRepository().isTableEmpty();
    }

    public String getOrderNumber() {
        // Takes the order number from the first stored row.
        return unitOfWork.getBatchWriteControlRepository().getAll().get(0).getOrderNumber();
    }

    public String getTotalQuantitiesToRead() {
        // Converts the repository total to text, so 12 becomes "12".
        return String.valueOf(unitOfWork.getBatchWriteControlRepository().getTotalQuantitiesToFinished());
    }

    public boolean isInBatchWriteControlTable(String serialNumber) {
        return unitOfWork.getBatchWriteControlRepository().isInBatchWriteControlTable(serialNumber);
    }

    public boolean isRollToInspect(String serialNumber) {
        return unitOfWork.getBatchWriteControlRepository().isRollToInspect(serialNumber);
    }

    public boolean wereAllBatchWriteControlsFinished() {
        return unitOfWork.getBatchWriteControlRepository().wereAllBatchWriteControlsFinished();
    }

    public void inspectRoll(String serialNumber, OnProductFoundListener onProductFoundListener) {
        // Found through findBySerialNumber, whereas processSerialNumber uses findByEpc.
        BatchWriteControl batchWriteControl = unitOfWork.getBatchWriteControlRepository().findBySerialNumber(serialNumber);
        if (batchWriteControl == null)
            return;

        batchWriteControl.setCorrectInspection(null);
        unitOfWork.getBatchWriteControlRepository().save(batchWriteControl);
        onProductFoundListener.onSuccess("");
    }

    public boolean isSameTagPreviouslyReadByBarcode(String serialNumber) {

        // Compares against the serial number of the label stored as previously read by barcode;
        // isBeingReadByRFID reports whether such a label exists.
        if (unitOfWork.getBatchWriteControlRepository().getLabelPreviouslyReadByBarcode().getSerialNumber().equals(serialNumber))
            return true;
        return false;
    }

    public void processInspectRoll(String serialNumber, OnProductFoundListener onProductFoundListener) {

        BatchWriteControl batchWriteControl = unitOfWork.getBatchWriteControlRepository().findBySerialNumber(serialNumber);
        if (batchWriteControl == null)
            return;

        batchWriteControl.setCorrectInspection(true);
        unitOfWork.getBatchWriteControlRepository().save(batchWriteControl);
        onProductFoundListener.onSuccess("");
    }

    public String getTotalQuantitiesToInspect() {
        return String.valueOf(unitOfWork.getBatchWriteControlRepository().getTotalQuantitiesToInspect());
    }

    public boolean isBeingReadByRFID() {
        // True when the repository returns a label previously read by barcode, false when it
        // returns null.
        return unitOfWork.getBatchWriteControlRepository().getLabelPreviouslyReadByBarcode() == null ? false: true;
    }

    public String getSerialNumberPreviouslyReadByBarcode() {
        return unitOfWork.getBatchWriteControlRepository().getLabelPreviouslyReadByBarcode().getSerialNumber();
    }
}
