/*
 * Gives callers one place to obtain the data repositories, all built with the same Context. Each
 * getter creates its repository on first request, stores it in its field and returns that stored
 * instance afterward, so everything fetched from one UnitOfWork shares the same repository
 * objects. No getter locks, so one instance per field holds only when first calls do not come from
 * several threads at once. Nothing resets a field, so a repository lives as long as this object.
 */
package com.fendatro.android.assetcontrol.core;

import android.content.Context;

import com.fendatro.android.assetcontrol.repositories.AmesudInventoriesRepository;
import com.fendatro.android.assetcontrol.repositories.AssetMetaRepository;
import com.fendatro.android.assetcontrol.repositories.AssetRepository;
import com.fendatro.android.assetcontrol.repositories.AssetStateRepository;
import com.fendatro.android.assetcontrol.repositories.AssetTypeRepository;
import com.fendatro.android.assetcontrol.repositories.BatchWriteControlRepository;
import com.fendatro.android.assetcontrol.repositories.BrandRepository;
import com.fendatro.android.assetcontrol.repositories.CategoryRepository;
import com.fendatro.android.assetcontrol.repositories.ConditionRepository;
import com.fendatro.android.assetcontrol.repositories.CostCenterRepository;
import com.fendatro.android.assetcontrol.repositories.InventoryDetailRepository;
import com.fendatro.android.assetcontrol.repositories.InventoryDetailStateRepository;
import com.fendatro.android.assetcontrol.repositories.InventoryRepository;
import com.fendatro.android.assetcontrol.repositories.InventoryStateRepository;
import com.fendatro.android.assetcontrol.repositories.LocationRepository;
import com.fendatro.android.assetcontrol.repositories.PickingRepository;
import com.fendatro.android.assetcontrol.repositories.ResponsibleRepository;
import com.fendatro.android.assetcontrol.repositories.ShippingDetailRepository;
import com.fendatro.android.assetcontrol.repositories.ShippingRepository;
import com.fendatro.android.assetcontrol.repositories.StockConfigRepository;

public class UnitOfWork {

    /**
     * Passed unchanged to every repository constructor below and kept for this object's lifetime.
     */
    private Context context;
    /**
     * Each repository field is null until its getter first runs and is never set back to null.
     */
    private AssetRepository assetRepository;
    private AssetMetaRepository assetMetaRepository;
    private AssetStateRepository assetStateRepository;
    private AssetTypeRepository assetTypeRepository;
    private BrandRepository brandRepository;
    private CategoryRepository categoryRepository;
    private ConditionRepository conditionRepository;
    private CostCenterRepository costCenterRepository;
    private InventoryRepository inventoryRepository;
    private InventoryStateRepository inventoryStateRepository;
    private InventoryDetailRepository inventoryDetailRepository;
    private InventoryDetailStateRepository inventoryDetailStateRepository;
    private LocationRepository locationRepository;
    private ResponsibleRepository responsibleRepository;
    private ShippingRepository shippingRepository;
    private ShippingDetailRepository shippingDetailRepository;
    private StockConfigRepository stockConfigRepository;
    private AmesudInventoriesRepository amesudInventoriesRepository;
    private PickingRepository pickingRepository;
    private BatchWriteControlRepository batchWriteControlRepository;

    /**
     * Only stores the context; no repository is built here, so the first call to each getter pays
     * the construction cost. A null context is not checked here and is passed on to whichever
     * repository is built first.
     */
    public UnitOfWork(Context context) {
        this.context = context;
    }

    /**
     * The null check is the cache test: the first call constructs the repository and every later
     * call returns the same object. Any state kept inside the repository is therefore shared by
     * all callers of this UnitOfWork.
     */
    public AssetRepository getAssetRepository() {
        if (this.assetRepository == null) {
            this.assetRepository = new AssetRepository(this.context);
        }
        return this.assetRepository;
    }

    public AssetMetaRepository getAssetMetaRepository() {
        if (this.assetMetaRepository == null) {
            this.assetMetaRepository = new AssetMetaRepository(this.context);
        }
        return this.assetMetaRepository;
    }

    public AssetStateRepository getAssetStateRepository() {
        if (this.assetStateRepository == null) {
            this.assetStateRepository = new AssetStateRepository(this.context);
        }
        return this.assetStateRepository;
    }

    public AssetTypeRepository getAssetTypeRepository() {
        if (this.assetTypeRepository == null) {
            this.assetTypeRepository = new AssetTypeRepository(this.context);
        }
        return this.assetTypeRepository;
    }

    public BrandRepository getBrandRepository() {
        if (this.brandRepository == null) {
            this.brandRepository = new BrandRepository(this.context);
        }
        return this.brandRepository;
    }

    public CategoryRepository getCategoryRepository() {
        if (this.categoryRepository == null) {
            this.categoryRepository = new CategoryRepository(this.context);
        }
        return this.categoryRepository;
    }

    public ConditionRepository getConditionRepository() {
        if (this.conditionRepository == null) {
            this.conditionRepository = new ConditionRepository(this.context);
        }
        return this.conditionRepository;
    }

    public CostCenterRepository getCostCenterRepository() {
        if (this.costCenterRepository == null) {
            this.costCenterRepository = new CostCenterRepository(this.context);
        }
        return this.costCenterRepository;
    }

    /**
     * Of the inventory-related repositories, only Inventory has a matching list and count in
     * SynchronizationInfo. The state, detail and detail state repositories below have neither.
     */
    public InventoryRepository getInventoryRepository() {
        if (this.inventoryRepository == null) {
            this.inventoryRepository = new InventoryRepository(this.context);
        }
        return this.inventoryRepository;
    }

    public InventoryStateRepository getInventoryStateRepository() {
        if (this.inventoryStateRepository == null) {
            this.inventoryStateRepository = new InventoryStateRepository(this.context);
        }
        return this.inventoryStateRepository;
    }

    public InventoryDetailRepository getInventoryDetailRepository() {
        if (this.inventoryDetailRepository == null) {
            this.inventoryDetailRepository = new InventoryDetailRepository(this.context);
        }
        return this.inventoryDetailRepository;
    }

    public InventoryDetailStateRepository getInventoryDetailStateRepository() {
        if (this.inventoryDetailStateRepository == null) {
            this.inventoryDetailStateRepository = new InventoryDetailStateRepository(this.context);
        }
        return this.inventoryDetailStateRepository;
    }


    public LocationRepository getLocationRepository() {
        if (this.locationRepository == null) {
            this.locationRepository = new LocationRepository(this.context);
        }
        return this.locationRepository;
    }

    public ResponsibleRepository getResponsibleRepository() {
        if (this.responsibleRepository == null) {
            this.responsibleRepository = new ResponsibleRepository(this.context);
        }
        return this.responsibleRepository;
    }

    public ShippingRepository getShippingRepository() {
        if (this.shippingRepository == null) {
            this.shippingRepository = new ShippingRepository(this.context);
        }
        return this.shippingRepository;
    }

    public ShippingDetailRepository getShippingDetailRepository() {
        if (this.shippingDetailRepository == null) {
            this.shippingDetailRepository = new ShippingDetailRepository(this.context);
        }
        return this.shippingDetailRepository;
    }

    /**
     * Stock config pages come from a count that SynchronizationInfo.set treats as optional, so
     * this repository may see no downloaded data.
     */
    public StockConfigRepository getStockConfigRepository() {
        if (this.stockConfigRepository == null) {
            this.stockConfigRepository = new StockConfigRepository(this.context);
        }
        return this.stockConfigRepository;
    }


    /**
     * Same create-once pattern. SynchronizationInfo keeps an AmesudInventory list but no count for
     * it.
     */
    public AmesudInventoriesRepository getAmesudInventoriesRepository(){
        if(this.amesudInventoriesRepository == null){
            this.amesudInventoriesRepository = new AmesudInventoriesRepository(this.context);
        }
        return this.amesudInventoriesRepository;
    }


    /**
     * The unqualified pickingRepository reads the same field as this.pickingRepository, so the
     * behaviour matches the other getters.
     */
    public PickingRepository getPickingRepository() {
        if (pickingRepository == null) {
            this.pickingRepository = new PickingRepository(this.context);
        }
        return this.pickingRepository;
    }


    /**
     * Same create-once pattern. Like pickings, batch write controls have a list in
     * SynchronizationInfo but no page count.
     */
    public BatchWriteControlRepository getBatchWriteControlRepository() {
        if (this.batchWriteControlRepository == null) {
            this.batchWriteControlRepository = new BatchWriteControlRepository(this.context);
        }
        return this.batchWriteControlRepository;
    }

}
