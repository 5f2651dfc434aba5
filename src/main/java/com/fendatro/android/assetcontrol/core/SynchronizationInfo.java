/*
 * Carries one synchronization run: per-entity record counts parsed from a server summary JSON, the
 * page counts derived from them, and the entity lists gathered through the add methods. set fills
 * the counts for a general download, and setForShipping fills the shipping-related counts while
 * leaving the others as they were. The page getters divide each count by DOWNLOAD_PAGE_SIZE,
 * rounding up, and getTotalPages adds them together. The list getters hand out the same lists the
 * add methods append to, so callers share and can change this object's state.
 */
package com.fendatro.android.assetcontrol.core;

import com.fendatro.android.assetcontrol.entities.AmesudInventory;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.AssetMeta;
import com.fendatro.android.assetcontrol.entities.AssetState;
import com.fendatro.android.assetcontrol.entities.AssetType;
import com.fendatro.android.assetcontrol.entities.BatchWriteControl;
import com.fendatro.android.assetcontrol.entities.Brand;
import com.fendatro.android.assetcontrol.entities.Category;
import com.fendatro.android.assetcontrol.entities.Condition;
import com.fendatro.android.assetcontrol.entities.CostCenter;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.entities.Picking;
import com.fendatro.android.assetcontrol.entities.Responsible;
import com.fendatro.android.assetcontrol.entities.Shipping;
import com.fendatro.android.assetcontrol.entities.ShippingDetail;
import com.fendatro.android.assetcontrol.entities.StockConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizationInfo {

    /**
     * Every page count here except version-2 shipping divides by DOWNLOAD_PAGE_SIZE.
     * UPLOAD_PAGE_SIZE is not read in this class.
     */
    public static final int DOWNLOAD_PAGE_SIZE = 1000;
    public static final int UPLOAD_PAGE_SIZE = 250;

    /**
     * Counts stay 0 until set or setForShipping assigns them, and a count of 0 gives 0 pages.
     */
    private int assetCount;
    private int assetMetaCount;
    private int assetStateCount;
    private int assetTypeCount;
    private int brandCount;
    private int categoryCount;
    private int conditionCount;
    private int costCenterCount;
    private int inventoryCount;
    private int locationCount;
    private int responsibleCount;
    private int stockConfigCount;
    private int shippingCount;
    private int shippingDetailCount;
    /**
     * Null until set runs. set stores an empty string when the JSON lacks AssetDownloadDate.
     */
    private String assetDownloadDate;
    /**
     * Stays 0 until setForShipping runs, and that method stores 1 when the key is absent. Any
     * value other than 2, including 0, selects paged shipping download.
     */
    private int shippingDownloadVersion;

    /**
     * Lists start empty and only grow; nothing in this class removes entries.
     */
    private ArrayList<Asset> assets = new ArrayList<>();
    private ArrayList<AssetMeta> assetMetas = new ArrayList<>();
    private ArrayList<AssetState> assetStates = new ArrayList<>();
    private ArrayList<AssetType> assetTypes = new ArrayList<>();
    private ArrayList<Brand> brands = new ArrayList<>();
    private ArrayList<Category> categories = new ArrayList<>();
    private ArrayList<Condition> conditions = new ArrayList<>();
    private ArrayList<CostCenter> costCenters = new ArrayList<>();
    private ArrayList<Inventory> inventories = new ArrayList<>();
    private ArrayList<Location> locations = new ArrayList<>();
    private ArrayList<Responsible> responsibles = new ArrayList<>();
    private ArrayList<StockConfig> stockConfigs = new ArrayList<>();
    private ArrayList<AmesudInventory> amesudInventories = new ArrayList<>();
    private ArrayList<Picking> pickings = new ArrayList<>();
    private ArrayList<BatchWriteControl> batchWriteControls = new ArrayList<>();
    private ArrayList<Shipping> shippings = new ArrayList<>();
    private ArrayList<ShippingDetail> shippingDetails = new ArrayList<>();


    public void set(JSONObject item){
        try {
            // The keys through ResponsibleCount are required, because getInt throws JSONException
            // when one is missing. Fields assigned before the missing key keep their new values
            // and later ones keep the old. For example, if BrandCount is missing, the four asset
            // counts update, but brand through responsible, stock config and the download date do
            // not.
            this.assetCount = item.getInt("AssetCount");
            this.assetMetaCount = item.getInt("AssetMetaCount");
            this.assetStateCount = item.getInt("AssetStateCount");
            this.assetTypeCount = item.getInt("AssetTypeCount");
            this.brandCount = item.getInt("BrandCount");
            this.categoryCount = item.getInt("CategoryCount");
            this.conditionCount = item.getInt("ConditionCount");
            this.costCenterCount = item.getInt("CostCenterCount");
            this.inventoryCount = item.getInt("InventoryCount");
            this.locationCount = item.getInt("LocationCount");
            this.responsibleCount = item.getInt("ResponsibleCount");
            // Only StockConfigCount and AssetDownloadDate may be absent; they fall back to 0 and
            // an empty string.
            this.stockConfigCount = item.has("StockConfigCount") ? item.getInt("StockConfigCount") : 0;
            this.assetDownloadDate = item.has("AssetDownloadDate")? item.getString("AssetDownloadDate") : "";
        } catch (JSONException e) {
            // The failure is only printed, so the caller gets no signal and is left with a partly
            // updated object.
            e.printStackTrace();
        }

    }

    /**
     * Leaves the asset, asset meta, inventory and stock config counts untouched. If set ran
     * before, getTotalPages still includes their pages.
     */
    public void setForShipping(JSONObject jsonObj){

        try{
            // has only guards against a missing key. A present value that is not a number still
            // makes getInt throw, which ends the block early as in set.
            this.assetStateCount = jsonObj.has("AssetStateCount")  ? jsonObj.getInt("AssetStateCount") : 0;
            this.assetTypeCount = jsonObj.has("AssetTypeCount")  ? jsonObj.getInt("AssetTypeCount") : 0;
            this.brandCount = jsonObj.has("BrandCount")  ? jsonObj.getInt("BrandCount") : 0;
            this.categoryCount = jsonObj.has("CategoryCount") ? jsonObj.getInt("CategoryCount") : 0;
            this.conditionCount = jsonObj.has("ConditionCount") ? jsonObj.getInt("ConditionCount") : 0;
            this.costCenterCount = jsonObj.has("CostCenterCount")  ? jsonObj.getInt("CostCenterCount") : 0;
            this.locationCount = jsonObj.has("LocationCount")  ? jsonObj.getInt("LocationCount") : 0;
            this.responsibleCount = jsonObj.has("ResponsibleCount")  ? jsonObj.getInt("ResponsibleCount") : 0;
            this.shippingCount = jsonObj.has("ShippingCount") ? jsonObj.getInt("ShippingCount") : 0;
            this.shippingDetailCount = jsonObj.has("ShippingDetailCount") ? jsonObj.getInt("ShippingDetailCount") : 0;
            // A missing version defaults to 1, which means paged shipping download.
            this.shippingDownloadVersion = jsonObj.has("ShippingDownloadVersion") ? jsonObj.getInt("ShippingDownloadVersion") : 1;
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the internal list itself, not a copy; every other list getter here does the same.
     */
    public ArrayList<Asset> getAssets() {
        return this.assets;
    }

    /**
     * Appends in order and keeps duplicates. A null argument makes addAll throw
     * NullPointerException.
     */
    public void addAssets(List<Asset> assets) {
        this.assets.addAll(assets);
    }

    public ArrayList<AssetMeta> getAssetMetas() {
        return this.assetMetas;
    }

    public void addAssetMetas(List<AssetMeta> assetMetas) {
        this.assetMetas.addAll(assetMetas);
    }

    public ArrayList<AssetState> getAssetStates() {
        return this.assetStates;
    }

    public void addAssetStates(List<AssetState> assetStates) {
        this.assetStates.addAll(assetStates);
    }

    public ArrayList<AssetType> getAssetTypes() {
        return this.assetTypes;
    }

    public void addAssetTypes(List<AssetType> assetTypes) {
        this.assetTypes.addAll(assetTypes);
    }

    public ArrayList<Brand> getBrands() {
        return this.brands;
    }

    public void addBrands(List<Brand> brands) {
        this.brands.addAll(brands);
    }

    public ArrayList<Category> getCategories() {
        return this.categories;
    }

    public void addCategories(List<Category> categories) {
        this.categories.addAll(categories);
    }

    public ArrayList<Condition> getConditions() {
        return this.conditions;
    }

    public void addConditions(List<Condition> conditions) {
        this.conditions.addAll(conditions);
    }

    public ArrayList<CostCenter> getCostCenters() {
        return this.costCenters;
    }

    public void addCostCenters(List<CostCenter> costCenters) {
        this.costCenters.addAll(costCenters);
    }

    public ArrayList<Inventory> getInventories() {
        return this.inventories;
    }

    public void addInventories(List<Inventory> inventories) {
        this.inventories.addAll(inventories);
    }

    public ArrayList<Location> getLocations() {
        return this.locations;
    }

    public void addLocations(List<Location> locations) {
        this.locations.addAll(locations);
    }

    public ArrayList<Responsible> getResponsibles() {
        return this.responsibles;
    }

    public void addResponsibles(List<Responsible> responsibles) {
        this.responsibles.addAll(responsibles);
    }

    public ArrayList<StockConfig> getStockConfigs() {
        return stockConfigs;
    }

    public void addStockConfigs(List<StockConfig> stockConfigs) {
        this.stockConfigs.addAll(stockConfigs);
    }

    /**
     * AmesudInventories, pickings and batch write controls have lists but no count here, so no
     * page count covers them.
     */
    public ArrayList<AmesudInventory> getAmesudInventories() {
        return amesudInventories;
    }
    public void addAmesudInventories( List<AmesudInventory> amesudInventories) {
        this.amesudInventories.addAll(amesudInventories);
    }


    public ArrayList<Picking> getPickings() {
        return pickings;
    }

    public void addPickings(List<Picking> pickings) {
        this.pickings.addAll(pickings);
    }

    public ArrayList<BatchWriteControl> getBatchWriteControls() {
        return this.batchWriteControls;
    }

    public void addBatchWriteControls(List<BatchWriteControl> batchWriteControls) {
        this.batchWriteControls.addAll(batchWriteControls);
    }

    /**
     * The shipping and shipping detail lists are filled the same way. Their counts come only from
     * setForShipping.
     */
    public ArrayList<Shipping> getShippings() {
        return this.shippings;
    }
    public void addShippings(List<Shipping> shippings) { this.shippings.addAll(shippings); }

    public ArrayList<ShippingDetail> getShippingDetails() {
        return this.shippingDetails;
    }
    public void addShippingDetails(List<ShippingDetail> shippingDetails) { this.shippingDetails.addAll(shippingDetails); }

    /**
     * Casting to double avoids integer division before ceil: 2501 / 1000 in ints is 2, while
     * ceil(2.501) is 3. Likewise 0 gives 0, and both 1 and 1000 give 1.
     */
    private int getTotalPages(int totalElements) {
        return (int) Math.ceil((double) totalElements / DOWNLOAD_PAGE_SIZE);
    }

    public int getAssetTotalPages() {
        return this.getTotalPages(this.assetCount);
    }

    public int getAssetMetaTotalPages() {
        return this.getTotalPages(this.assetMetaCount);
    }

    public int getAssetStateTotalPages() {
        return this.getTotalPages(this.assetStateCount);
    }

    public int getAssetTypeTotalPages() {
        return this.getTotalPages(this.assetTypeCount);
    }

    public int getBrandTotalPages() {
        return this.getTotalPages(this.brandCount);
    }

    public int getCategoryTotalPages() {
        return this.getTotalPages(this.categoryCount);
    }

    public int getConditionTotalPages() {
        return this.getTotalPages(this.conditionCount);
    }

    public int getCostCenterTotalPages() {
        return this.getTotalPages(this.costCenterCount);
    }

    public int getInventoryTotalPages() {
        return this.getTotalPages(this.inventoryCount);
    }

    public int getLocationTotalPages() {
        return this.getTotalPages(this.locationCount);
    }

    public int getResponsibleTotalPages() {
        return this.getTotalPages(this.responsibleCount);
    }

    /**
     * StockConfigCount is optional in set, so a summary without it contributes 0 pages.
     */
    public int getStockConfigTotalPages() {
        return this.getTotalPages(this.stockConfigCount);
    }

    public int getShippingTotalPages() {
        // With version 2, each shipping is its own page, so 7 shippings give 7 pages. Otherwise 7
        // shippings fit in a single page of 1000.
        return this.shippingDownloadVersion == 2 ? this.shippingCount : this.getTotalPages(this.shippingCount);
    }

    /**
     * Must agree with getShippingTotalPages: page size 1 for version 2 and DOWNLOAD_PAGE_SIZE
     * otherwise, so pages times size covers every shipping.
     */
    public int getShippingPageSize(){
        return this.shippingDownloadVersion == 2 ? 1 : DOWNLOAD_PAGE_SIZE;
    }

    public int getShippingDetailTotalPages() {
        return this.getTotalPages(this.shippingDetailCount);
    }

    /**
     * Sums the per-entity page counts; for example, 2501 assets, 40 brands and nothing else give 3
     * + 1 = 4. Shipping detail pages are left out of the sum.
     */
    public int getTotalPages() {
        return  this.getAssetTotalPages() +
                this.getAssetMetaTotalPages() +
                this.getAssetStateTotalPages() +
                this.getAssetTypeTotalPages() +
                this.getBrandTotalPages() +
                this.getCategoryTotalPages() +
                this.getConditionTotalPages() +
                this.getCostCenterTotalPages() +
                this.getInventoryTotalPages() +
                this.getLocationTotalPages() +
                this.getResponsibleTotalPages() +
                this.getStockConfigTotalPages() +
                this.getShippingTotalPages();
    }

    public String getAssetDownloadDate() {
        return assetDownloadDate;
    }
}
