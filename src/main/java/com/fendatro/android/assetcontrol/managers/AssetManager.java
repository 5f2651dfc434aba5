package com.fendatro.android.assetcontrol.managers;

import android.content.Context;

import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.AssetMeta;
import com.fendatro.android.assetcontrol.entities.AssetState;
import com.fendatro.android.assetcontrol.entities.AssetType;
import com.fendatro.android.assetcontrol.entities.Category;
import com.fendatro.android.assetcontrol.entities.Condition;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.entities.Responsible;
import com.fendatro.android.assetcontrol.listitems.AssetItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Asset lookups and edits for the asset screens (detail, enroll, consult filter). Every call goes
 * to the repositories; the list getters return the repositories' own lists, which callers extend
 * with a placeholder entry at position 0.
 */
public class AssetManager
{
    private final UnitOfWork unitOfWork;

    public AssetManager(Context context)
    {
        this.unitOfWork = new UnitOfWork(context);
    }

    /**
     * @return the stored asset with this id, or null
     */
    public Asset getAssetById(long id)
    {
        return unitOfWork.getAssetRepository().findById(id);
    }

    public AssetItem getAssetItemById(long id)
    {
        return unitOfWork.getAssetRepository().getAssetItemById(id);
    }

    public List<AssetMeta> getAssetMetasById(long assetId)
    {
        return unitOfWork.getAssetMetaRepository().getByAssetId(assetId);
    }

    public List<Condition> getConditionsByAssetTypeId(long assetTypeId)
    {
        return unitOfWork.getConditionRepository().findByAssetTypeId(assetTypeId);
    }

    /**
     * The asset is flagged pending synchronization by the repository.
     */
    public void changeAssetCondition(long assetId, long conditionId)
    {
        unitOfWork.getAssetRepository().changeConditionByAssetId(assetId, conditionId);
    }

    /**
     * The remark is stored on the asset (pending synchronization) and on the inventory detail,
     * which is uploaded with the inventory.
     */
    public void changeAssetRemark(long assetId, long inventoryDetailId, String remark)
    {
        unitOfWork.getAssetRepository().changeRemarkByAssetId(assetId, remark);
        unitOfWork.getInventoryDetailRepository().changeRemarkByDetailId(inventoryDetailId, remark);
    }

    public void enrollAsset(Long assetId, String barcode)
    {
        unitOfWork.getAssetRepository().enrollAsset(assetId, barcode);
    }

    public Asset getAssetByBarcode(String barcode)
    {
        return unitOfWork.getAssetRepository().findByBarcode(barcode);
    }

    public List<AssetType> getAssetTypes()
    {
        return unitOfWork.getAssetTypeRepository().getAll();
    }

    public List<Category> getChildlessCategories()
    {
        return unitOfWork.getCategoryRepository().findChildless();
    }

    public List<AssetState> getAssetStates()
    {
        return unitOfWork.getAssetStateRepository().getAll();
    }

    public List<Location> getAssetLocations()
    {
        return unitOfWork.getLocationRepository().getAllSorted();
    }

    public List<Responsible> getAssetResponsibles()
    {
        return unitOfWork.getResponsibleRepository().getAll();
    }

    /* Asset consult, locate and enroll selection */

    public Asset getAssetByEpc(String epc)
    {
        return unitOfWork.getAssetRepository().findByEpc(epc);
    }

    public List<Asset> findByFilters(String epc, String code, String description, long type, long category, long state, long location, long responsible)
    {
        return unitOfWork.getAssetRepository().findByFilters(epc, code, description, type, category, state, location, responsible);
    }

    public List<Asset> findEnrollByFilters(String code, String description, long type, long category, long state, long location, long responsible)
    {
        return unitOfWork.getAssetRepository().findEnrollByFilters(code, description, type, category, state, location, responsible);
    }

    /**
     * The consult rows of these assets, in their order. An asset without a location has no consult
     * row and is left out.
     */
    public ArrayList<AssetItem> getAssetConsultItems(List<Asset> assets)
    {
        ArrayList<AssetItem> items = new ArrayList<>();
        for (Asset asset : assets) {
            AssetItem item = unitOfWork.getAssetRepository().getAssetConsultById(asset.getId());
            if (item != null) items.add(item);
        }
        return items;
    }
}
