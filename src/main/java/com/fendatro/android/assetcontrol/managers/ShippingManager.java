package com.fendatro.android.assetcontrol.managers;

import android.content.Context;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.entities.Shipping;
import com.fendatro.android.assetcontrol.entities.ShippingDetail;
import com.fendatro.android.assetcontrol.listitems.ShippingDetailItem;
import com.fendatro.android.assetcontrol.listitems.ShippingItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shipping operations over the local tables.
 */
public class ShippingManager {

    private final UnitOfWork unitOfWork;
    private final Context context;

    public ShippingManager(Context context) {
        this.unitOfWork = new UnitOfWork(context);
        this.context = context;
    }

    /**
     * True while any shipping is flagged as being uploaded, so a shipping download must wait.
     */
    public boolean areShippingsCurrentlySyncing() {
        return unitOfWork.getShippingRepository().areShippingsCurrentlySyncing();
    }

    /**
     * Internal shippings leave out those to or from the laundry; see
     * ShippingRepository.findSendPendings.
     */
    public List<ShippingItem> getSendPendings(boolean internalShipping) {
        return unitOfWork.getShippingRepository().findSendPendings(internalShipping);
    }

    public List<ShippingItem> getReceivePendings() {
        return unitOfWork.getShippingRepository().findReceivePendings();
    }

    public ShippingItem getShippingItem(long shippingId) {
        return unitOfWork.getShippingRepository().getShippingItemById(shippingId);
    }

    /**
     * Locations a shipping made on the device can go from or to. Internal shippings run between
     * the app's own locations, so the laundry is left out.
     */
    public List<Location> getShippingLocations(boolean internalShipping) {
        List<Location> locations = unitOfWork.getLocationRepository().getAllSorted();
        if (locations == null)
            return new ArrayList<>();
        if (internalShipping) {
            Iterator<Location> iterator = locations.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId() == Location.GetLaundryId())
                    iterator.remove();
            }
        }
        return locations;
    }

    /**
     * Stores a new shipping with the next local (negative) id and returns that id. It has no
     * details until assets are read into it.
     */
    public long createShipping(Location origin, Location destination) {
        long id = unitOfWork.getShippingRepository().getNextShippingId();
        String name = context.getString(R.string.shipping_new_name, origin.getName(), destination.getName());
        unitOfWork.getShippingRepository().save(new Shipping(id, name, new Date(), origin.getId(), destination.getId()));
        return id;
    }

    /**
     * Marks the asset with this EPC as read in the shipping. A shipping made on the device
     * (negative id) takes in any known asset; a downloaded one only its own. Returns whether
     * anything changed.
     */
    public boolean processEpc(long shippingId, String epc) {
        Asset asset = unitOfWork.getAssetRepository().findByEpc(epc);
        if (asset == null)
            return false;

        for (ShippingDetail detail : unitOfWork.getShippingDetailRepository().getByShipping(shippingId)) {
            if (detail.getAssetId() == asset.getId()) {
                if (detail.isRead())
                    return false;
                detail.setRead(true);
                unitOfWork.getShippingDetailRepository().save(detail);
                return true;
            }
        }

        if (shippingId >= 0)
            return false;

        ShippingDetail detail = new ShippingDetail(shippingId, asset.getId());
        detail.setRead(true);
        unitOfWork.getShippingDetailRepository().save(detail);
        return true;
    }

    /**
     * The shipping's assets grouped by description and code, in the order they were added.
     */
    public List<ShippingDetailItem> getShippingDetailItems(long shippingId) {
        Map<String, ShippingDetailItem> items = new LinkedHashMap<>();
        for (ShippingDetail detail : unitOfWork.getShippingDetailRepository().getByShipping(shippingId)) {
            Asset asset = unitOfWork.getAssetRepository().findById(detail.getAssetId());
            String description = asset != null ? asset.getDescription() : "";
            String code = asset != null ? asset.getCode() : "";
            ShippingDetailItem item = items.get(description + "|" + code);
            if (item == null) {
                item = new ShippingDetailItem(description, code);
                items.put(description + "|" + code, item);
            }
            item.addAsset(detail.isRead());
        }
        return new ArrayList<>(items.values());
    }

    /**
     * Flags the shipping as syncing and uploads the flagged shippings one at a time with the read
     * assets. Each one the server accepts is removed here with its details; on an error the flags
     * are cleared so the shipping is listed again.
     */
    public void sendShipping(long shippingId, UploadManager.OnSyncListener listener) {
        Shipping shipping = unitOfWork.getShippingRepository().findById(shippingId);
        shipping.setSyncing(true);
        unitOfWork.getShippingRepository().save(shipping);
        uploadShippings(listener);
    }

    private void uploadShippings(UploadManager.OnSyncListener listener) {
        Shipping shipping = unitOfWork.getShippingRepository().findNextToUpload();

        if (shipping == null) {
            listener.onSyncOk(context.getString(R.string.operations_sync_completed));
            return;
        }

        new UploadManager(context).saveShipping(shipping.getId(), new UploadManager.OnSyncListener() {
            @Override
            public void onSyncOk(String message) {
                for (ShippingDetail detail : unitOfWork.getShippingDetailRepository().getByShipping(shipping.getId())) {
                    unitOfWork.getShippingDetailRepository().delete(detail);
                }
                unitOfWork.getShippingRepository().delete(shipping);
                uploadShippings(listener);
            }

            @Override
            public void onSyncError(String message) {
                fixAllInterruptedSynchronizations();
                listener.onSyncError(message);
            }

            @Override
            public void onSyncProgressMax(int progressMax) {
            }

            @Override
            public void onSyncProgress(int progress) {
            }
        });
    }

    /**
     * Clears the syncing flag a send left behind when it was cut off, so its shipping is listed
     * again and shipping downloads are allowed.
     */
    public void fixAllInterruptedSynchronizations() {
        unitOfWork.getShippingRepository().fixAllInterruptedSynchronizations();
    }
}
