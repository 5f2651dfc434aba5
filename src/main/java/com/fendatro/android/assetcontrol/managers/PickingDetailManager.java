/*
 * Wraps the picking repository reached through a UnitOfWork built from the given context: it lists
 * and clears pickings, marks single pickings as removed or read, and reports totals and whether
 * all are finished. Each change loads a Picking, sets one flag on it and saves the whole entity
 * back.
 */
package com.fendatro.android.assetcontrol.managers;

import android.content.Context;

import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Picking;

import java.util.HashSet;
import java.util.List;

public class PickingDetailManager
{
    private final Context context;
    private final UnitOfWork unitOfWork;
    private HashSet<String> readEpcs;

    public PickingDetailManager(Context context)
    {
        this.context = context;
        this.unitOfWork = new UnitOfWork(context);
    }

    public List<Picking> getPickings()
    {
        return unitOfWork.getPickingRepository().getAll();
    }

    public void deleteAll()
    {
        unitOfWork.getPickingRepository().deleteAll();
    }

    public void removeItem(long pickingId, boolean removed)
    {
        // Loads the picking, sets its removed flag to the given value and saves it, so the flag
        // can be turned on or off.
        Picking picking = unitOfWork.getPickingRepository().findById(pickingId);
        picking.setRemoved(removed);

        unitOfWork.getPickingRepository().save(picking);
    }

    public void processSerialNumber(String serialNumber, OnProductFoundListener onSuccess)
    {
        Picking picking = unitOfWork.getPickingRepository().findByEpc(serialNumber);

        // A serial number with no matching picking returns without calling the listener, so
        // callers only hear about pickings found by EPC.
        if(picking == null)
        {
            return;
        }

        picking.setRead(true);
        unitOfWork.getPickingRepository().save(picking);

        // The listener receives an empty string, not the picking itself.
        onSuccess.onSuccess("");
    }

    public boolean isPickingTableEmpty()
    {
        return unitOfWork.getPickingRepository().isTableEmpty();
    }

    public String getOrderNumber()
    {
        // Takes the order number from the first picking returned by getAll; call only when
        // isPickingTableEmpty is false, since get(0) on an empty list throws.
        return unitOfWork.getPickingRepository().getAll().get(0).getOrderNumber();
    }

    public String getTotalQuantitiesToRead()
    {
        // The repository total is returned as a decimal string.
        return String.valueOf(unitOfWork.getPickingRepository().getTotalQuantitiesToFinished());
    }

    public boolean isInPickingTable(String epc)
    {
        return unitOfWork.getPickingRepository().isInPickingTable(epc);
    }

    public boolean isNewRollAvailableInPickingTable(String epc)
    {
        // Uses the same findByEpc lookup as processSerialNumber, so it is true exactly when that
        // method would mark a picking as read.
        return unitOfWork.getPickingRepository().findByEpc(epc) != null;
    }

    public boolean wereAllPickingsFinished()
    {
        return unitOfWork.getPickingRepository().wereAllPickingsFinished();
    }

    public interface OnProductFoundListener
    {
        void onSuccess(String item);
    }
}
