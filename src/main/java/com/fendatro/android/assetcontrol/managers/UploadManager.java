/*
 * Pushes locally stored changes to the server as JSON POST requests sent through Volley, each URL
 * built from Application.BASE_URL, a service path from string resources and the user token.
 * Pending assets are sent in pages that are all queued at once. An inventory is sent as a header,
 * then detail pages one after another, then a finalize call; picking, batch write control, Amesud
 * and shipping data each go in one request. Every request goes through getPostRequest, which turns
 * the server's "Success" flag into an OnPostResultListener call. URLs that succeeded are kept in
 * the inherited urlsCompleted set so a later run skips them, and a 100 ms Handler poll compares
 * progressCompleted with progressMax to decide when a paged upload has finished or was cancelled.
 */
package com.fendatro.android.assetcontrol.managers;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.SynchronizationInfo;
import com.fendatro.android.assetcontrol.entities.AmesudInventory;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.BatchWriteControl;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.InventoryDetail;
import com.fendatro.android.assetcontrol.entities.Picking;
import com.fendatro.android.assetcontrol.entities.Shipping;
import com.fendatro.android.assetcontrol.entities.ShippingDetail;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadManager extends BaseSyncManager {
    /**
     * Number of pending assets read by the last saveAssets call; it goes into the success message
     * and is reset to 0 only on that success path.
     */
    private int assetCount = 0;

    public UploadManager(Context context) {
        super(context);
    }

    /**
     * Starts the asset upload; the wrapper passes each of the four callbacks to the caller's
     * listener unchanged.
     */
    public void uploadData(final OnSyncListener listener) {
        saveAssets(new OnSyncListener() {
            @Override
            public void onSyncOk(String message) {
                listener.onSyncOk(message);
            }

            @Override
            public void onSyncError(String message) {
                listener.onSyncError(message);
            }

            @Override
            public void onSyncProgressMax(int progressMax) {
                listener.onSyncProgressMax(progressMax);
            }

            @Override
            public void onSyncProgress(int progress) {
                listener.onSyncProgress(progress);
            }
        });
    }

    /**
     * Sends every asset pending synchronization, split into pages of
     * SynchronizationInfo.UPLOAD_PAGE_SIZE with one POST per page, all added to the queue in one
     * loop, so they may complete in any order. Completion is not known here:
     * checkAssetUploadStatus polls the shared counters afterwards and reports the result.
     */
    private void saveAssets(final OnSyncListener listener) {
        final String absoluteUrl = Application.BASE_URL
                + "/" + context.getResources().getString(R.string.update_assets_service)
                + "/" + accountManager.getUserToken();
        List<Asset> assetList = unitOfWork.getAssetRepository()
                .getAllPendingSynchronization();

        assetCount = assetList.size();

        final int pageSize = SynchronizationInfo.UPLOAD_PAGE_SIZE;
        // The division is done in double so a last partial page is counted: if the page size were
        // 50, 120 assets give ceil(2.4) = 3 pages, and 0 assets give 0 pages.
        int pages = (int) Math.ceil((double) assetCount / pageSize);
        progressMax = pages;
        // progressCompleted is shared with the inventory upload, so it is reset before any request
        // is queued.
        progressCompleted = 0;

        listener.onSyncProgressMax(progressMax);
        final RequestQueue queue = getQueue();

        for (int j = 0; j < pages; j++) {
            final String url = absoluteUrl + "?page=" + j;

            // A page whose URL succeeded in an earlier run is counted as done and not sent again;
            // the URL carries only the page index, not the assets the page held.
            if (urlsCompleted.contains(url)) {
                progressCompleted++;
                continue;
            }

            // With the example above, page 2 has start 100 and end min(150, 120) = 120, so subList
            // takes the last 20 assets.
            int start = j * pageSize;
            int end = Math.min(start + pageSize, assetCount);
            JSONObject jsonparam = getAssets(assetList.subList(start, end));

            // A success records the URL for later runs and advances the counter. A failure only
            // calls cancelQueue on the shared queue, so the error reaches the listener through the
            // poll, which reports it when requestCancel is set.
            queue.add(prepareRequest(getPostRequest(url, jsonparam, new OnPostResultListener() {
                @Override
                public void OnSuccess(String url) {
                    urlsCompleted.add(url);
                    progressCompleted++;
                }

                @Override
                public void OnError() {
                    cancelQueue(queue);
                }
            })));
        }

        // Called once after the loop; from then on the poll reschedules itself until the upload
        // ends.
        checkAssetUploadStatus(listener);
    }

    /**
     * Polls every 100 ms on the Looper of the calling thread, which the no-argument Handler
     * constructor requires. While pages are outstanding and nothing was cancelled, it reports
     * getProgress() and schedules itself again. Otherwise it ends the upload once, either with
     * success or with the sync_error message.
     */
    private void checkAssetUploadStatus(final OnSyncListener listener) {
        final Handler h = new Handler();
        h.postDelayed(() -> {
            // With zero pages this condition is false on the first run, so an empty upload reports
            // success with a count of 0.
            if (progressMax > 0 && (progressMax > progressCompleted) && !requestCancel) {
                checkAssetUploadStatus(listener);
                listener.onSyncProgress(getProgress());
            } else {
                if (!requestCancel) {
                    listener.onSyncProgress(progressMax);
                    String message = String.format(context.getString(R.string.total_assets_uploaded),
                            assetCount);
                    // State is cleared only on success: the count, the completed URL set (so the
                    // next upload sends every page again) and the pending flags in the repository.
                    // On cancel urlsCompleted is kept, so a retry skips the pages the server
                    // already accepted.
                    assetCount = 0;
                    urlsCompleted.clear();
                    unitOfWork.getAssetRepository().clearAssetsPendingSynchronization();
                    listener.onSyncOk(message);
                } else {
                    // Resets the flag so the next upload does not start out as cancelled.
                    requestCancel = false;
                    listener.onSyncError(context.getResources().getString(R.string.sync_error));
                }
            }
        }, 100);
    }

    /**
     * Uploads inventories one at a time. Each one returned by findNextToUpload is sent by
     * saveInventory and deleted locally with its details on success, and then the method calls
     * itself for the next one. When none is left, the caller gets operations_sync_completed. An
     * error stops the chain and leaves the failed inventory stored.
     */
    public void uploadInventory(final OnSyncListener listener) {
        final Inventory inventory = unitOfWork.getInventoryRepository().findNextToUpload();

        if (inventory == null) {
            listener.onSyncOk(context.getString(R.string.operations_sync_completed));
            return;
        }

        saveInventory(inventory.getId(), new OnSyncListener() {
            @Override
            public void onSyncOk(String message) {
                unitOfWork.getInventoryRepository().delete(inventory);
                unitOfWork.getInventoryDetailRepository().deleteByInventory(inventory.getId());
                uploadInventory(listener);
            }

            @Override
            public void onSyncError(String message) {
                listener.onSyncError(message);
            }

            @Override
            public void onSyncProgressMax(int progress_max) {
                listener.onSyncProgressMax(progress_max);
            }

            @Override
            public void onSyncProgress(int progress) {
                listener.onSyncProgress(progress);
            }
        });
    }

    /**
     * Sends the inventory header once and then its details. The header URL carries the inventory
     * id as the page parameter, so a retry after a detail failure finds it in urlsCompleted and
     * goes straight to the details.
     */
    private void saveInventory(final long inventoryId, final OnSyncListener listener) {
        final String url = Application.BASE_URL
                + "/" + context.getResources().getString(R.string.save_inventory_service)
                + "/" + accountManager.getUserToken() + "?page=" + inventoryId;

        if (urlsCompleted.contains(url)) {
            sendInventoryDetails(inventoryId, listener);
        } else {
            JSONObject jsonObject = getInventory(inventoryId);
            getQueue().add(getPostRequest(url, jsonObject, new OnPostResultListener() {
                @Override
                public void OnSuccess(String url) {
                    urlsCompleted.add(url);
                    sendInventoryDetails(inventoryId, listener);
                }

                @Override
                public void OnError() {
                    listener.onSyncError(context.getResources()
                            .getString(R.string.sync_audit_upload_error));
                }
            }));
        }
    }

    /**
     * Counts the detail pages and starts both the sequential sender at page 0 and the status poll;
     * the poll, not the sender, decides when to finalize. With no details, pages is 0,
     * sendNextDetail returns at once and the poll finalizes on its first run.
     */
    private void sendInventoryDetails(final long inventoryId, final OnSyncListener listener) {
        final List<InventoryDetail> inventoryDetailList = unitOfWork
                .getInventoryDetailRepository().findForExportByInventoryId(inventoryId);
        int size = inventoryDetailList.size();
        int pageSize = SynchronizationInfo.UPLOAD_PAGE_SIZE;
        int pages = (int) Math.ceil((double) size / pageSize);
        // These counters are the same ones saveAssets uses, so an asset upload and an inventory
        // upload must not run at the same time.
        progressMax = pages;
        progressCompleted = 0;

        listener.onSyncProgressMax(progressMax);
        final RequestQueue queue = getQueue();
        sendNextDetail(inventoryId, inventoryDetailList, size, queue, pages, 0);
        checkInventoryUploadStatus(inventoryId, listener);
    }

    /**
     * Sends detail pages strictly in order: page + 1 starts only from the success callback of
     * page, or directly when page was accepted in an earlier run. Recursion ends when page reaches
     * pages.
     */
    private void sendNextDetail(final long inventoryId, final List<InventoryDetail> inventoryDetailList, int size,
                                final RequestQueue queue, final int pages, final int page) {
        if (page == pages) {
            return;
        }

        final int pageSize = SynchronizationInfo.UPLOAD_PAGE_SIZE;
        String absoluteUrl = Application.BASE_URL
                + "/" + context.getResources().getString(R.string.save_inventory_details_service)
                + "/" + accountManager.getUserToken();

        // The URL holds both the inventory id and the page, so completed pages of different
        // inventories do not collide in urlsCompleted.
        final String url = absoluteUrl + "?audit=" + inventoryId + "&page=" + page;
        if (urlsCompleted.contains(url)) {
            progressCompleted++;
            sendNextDetail(inventoryId, inventoryDetailList, size, queue, pages, page + 1);
        } else {
            // If the page size were 50 and there were 70 details, page 1 would send indices 50 to
            // 69.
            final int start = page * pageSize;
            final int end = Math.min(start + pageSize, size);
            final JSONObject jsonparam = getInventoryDetails(inventoryId,
                    inventoryDetailList.subList(start, end));

            queue.add(prepareRequest(getPostRequest(url, jsonparam, new OnPostResultListener() {
                @Override
                public void OnSuccess(String url) {
                    // The URL is stored before the next page starts, so a later failure still
                    // leaves this page skipped on a retry.
                    urlsCompleted.add(url);
                    progressCompleted++;
                    sendNextDetail(inventoryId, inventoryDetailList, size, queue, pages, page + 1);
                }

                @Override
                public void OnError() {
                    // A failed page ends the chain because no further sendNextDetail call is made;
                    // the poll reports sync_error once requestCancel is set.
                    cancelQueue(queue);
                }
            })));
        }
    }

    /**
     * Same 100 ms poll as checkAssetUploadStatus, but on completion it reports full progress and
     * calls finalizeInventory. The listener's success comes only from the finalize response.
     */
    private void checkInventoryUploadStatus(final long inventoryId, final OnSyncListener listener) {
        final Handler h = new Handler();
        h.postDelayed(() -> {
            if (progressMax > 0 && (progressMax > progressCompleted) && !requestCancel) {
                checkInventoryUploadStatus(inventoryId, listener);
                listener.onSyncProgress(getProgress());
            } else {
                if (!requestCancel) {
                    listener.onSyncProgress(progressMax);
                    finalizeInventory(inventoryId, listener);
                } else {
                    requestCancel = false;
                    listener.onSyncError(context.getResources().getString(R.string.sync_error));
                }
            }
        }, 100);
    }

    /**
     * Posts the same header payload as saveInventory to the finalize service. This URL is not
     * added to urlsCompleted, so every run that gets through the details ends with a finalize
     * request.
     */
    private void finalizeInventory(final long inventoryId, final OnSyncListener listener) {
        String url = Application.BASE_URL +
                "/" + context.getResources().getString(R.string.finalize_inventory_service)
                + "/" + accountManager.getUserToken();
        JSONObject jsonObject = getInventory(inventoryId);
        getQueue().add(getPostRequest(url, jsonObject, new OnPostResultListener() {
            @Override
            public void OnSuccess(String url) {
                // The null message is passed on; uploadInventory ignores it and moves to the next
                // inventory.
                listener.onSyncOk(null);
            }

            @Override
            public void OnError() {
                listener.onSyncError(context.getResources()
                        .getString(R.string.sync_audit_upload_error));
            }
        }));
    }

    /**
     * Builds a JSON POST whose result is decided by the response body. Only a response with
     * "Success" set to true counts as success; a missing or false flag goes to OnError, the same
     * as a network error. The success callback gets the request URL so the caller can store it in
     * urlsCompleted.
     */
    private JsonObjectRequest getPostRequest(final String url, final JSONObject jsonparam,
                                             final OnPostResultListener listener) {
        return new JsonObjectRequest(Request.Method.POST, url, jsonparam, response -> {
            try {
                // has() is checked first so a missing key leads to OnError rather than a
                // JSONException.
                if (response.has("Success") && response.getBoolean("Success")) {
                    listener.OnSuccess(url);
                } else {
                    listener.OnError();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            error.printStackTrace();
            listener.OnError();
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");

                return params;
            }
        };
    }

    /**
     * Builds the inventory header used by both the save and finalize calls. InventoryDate is
     * formatted as yyyyMMddHHmmss with Locale.US. The inventory must exist, because findById's
     * result is used without a null check.
     */
    private JSONObject getInventory(final long inventoryId) {
        JSONObject jsonObject = new JSONObject();

        try {
            Inventory inventory = unitOfWork.getInventoryRepository().findById(inventoryId);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.US);
            jsonObject.put("Id", inventory.getId());
            jsonObject.put("Name", inventory.getName());
            jsonObject.put("InventoryUserId", inventory.getInventoryUserId());
            jsonObject.put("InventoryDate", dateFormat.format(inventory.getInventoryDate()));
            jsonObject.put("Planned", inventory.isPlanned());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Uploads the stock audit's last inventory with its Amesud rows, deletes it locally, then
     * repeats until getLastStockAudit returns null. Other inventories stay.
     */
    public void uploadAmesudInventory(final OnSyncListener listener) {
        final Inventory inventory = unitOfWork.getInventoryRepository().getLastStockAudit();

        if (inventory == null) {
            listener.onSyncOk(context.getString(R.string.operations_sync_completed));
            return;
        }

        saveAmesudInventory(inventory.getId(), new OnSyncListener() {
            @Override
            public void onSyncOk(String message) {
                unitOfWork.getInventoryRepository().delete(inventory);
                unitOfWork.getInventoryDetailRepository()
                        .deleteByInventory(inventory.getId());
                // getAmesudInventory sends every Amesud row, not only those of this inventory, so
                // all of them are cleared together with the inventory and its details.
                unitOfWork.getAmesudInventoriesRepository().deleteAll();
                uploadAmesudInventory(listener);
            }

            @Override
            public void onSyncError(String message) {
                listener.onSyncError(message);
            }

            @Override
            public void onSyncProgressMax(int progress_max) {
                listener.onSyncProgressMax(progress_max);
            }

            @Override
            public void onSyncProgress(int progress) {
                listener.onSyncProgress(progress);
            }
        });
    }

    /**
     * Sends all picking rows in one request. On success it deletes every picking row and reports
     * operations_sync_completed; on failure the rows stay for a retry.
     */
    public void uploadPicking(final OnSyncListener listener) {
        savePicking(new OnSyncListener() {

            @Override
            public void onSyncOk(String message) {
                unitOfWork.getPickingRepository().deleteAll();
                listener.onSyncOk(context.getString(R.string.operations_sync_completed));
            }

            @Override
            public void onSyncError(String message) {
                listener.onSyncError(message);
            }

            @Override
            public void onSyncProgressMax(int progressMax) {
                listener.onSyncProgressMax(progressMax);
            }

            @Override
            public void onSyncProgress(int progress) {
                listener.onSyncProgress(progress);
            }
        });
    }

    /**
     * Same flow as uploadPicking, for the batch write control rows.
     */
    public void uploadBatchWriteControl(final OnSyncListener listener) {
        saveBatchWriteControl(new OnSyncListener() {

            @Override
            public void onSyncOk(String message) {
                unitOfWork.getBatchWriteControlRepository().deleteAll();
                listener.onSyncOk(context.getString(R.string.operations_sync_completed));
            }

            @Override
            public void onSyncError(String message) {
                listener.onSyncError(message);
            }

            @Override
            public void onSyncProgressMax(int progressMax) {
                listener.onSyncProgressMax(progressMax);
            }

            @Override
            public void onSyncProgress(int progress) {
                listener.onSyncProgress(progress);
            }
        });
    }

    /**
     * A successful header post ends this upload: the Amesud rows travel inside the header payload,
     * and no detail pages or finalize call follow. It uses the same save_inventory_service URL and
     * id as saveInventory, so both share one urlsCompleted entry per inventory id. When that entry
     * exists, it continues with sendInventoryDetails.
     */
    private void saveAmesudInventory(final long inventoryId, final OnSyncListener listener) {
        final String url = Application.BASE_URL
                + "/" + context.getResources().getString(R.string.save_inventory_service)
                + "/" + accountManager.getUserToken() + "?page=" + inventoryId;
        if (urlsCompleted.contains(url)) {
            sendInventoryDetails(inventoryId, listener);
        } else {
            JSONObject jsonObject = getAmesudInventory(inventoryId);
            getQueue().add(getPostRequest(url, jsonObject, new OnPostResultListener() {
                @Override
                public void OnSuccess(String url) {
                    urlsCompleted.add(url);
                    listener.onSyncOk(null);
                }

                @Override
                public void OnError() {
                    listener.onSyncError(context.getResources()
                            .getString(R.string.sync_audit_upload_error));
                }
            }));
        }
    }

    /**
     * The page parameter is always 1, and the URL is not checked against urlsCompleted first, so
     * each call posts the current picking rows again.
     */
    private void savePicking(final OnSyncListener listener) {
        final String url = Application.BASE_URL
                + "/" + context.getResources().getString(R.string.save_picking_service)
                + "/" + accountManager.getUserToken() + "?page=1";

        JSONObject jsonObject = getPicking();
        getQueue().add(getPostRequest(url, jsonObject, new OnPostResultListener() {
            @Override
            public void OnSuccess(String url) {
                urlsCompleted.add(url);
                listener.onSyncOk(null);
            }

            @Override
            public void OnError() {
                listener.onSyncError(context.getResources()
                        .getString(R.string.sync_audit_upload_error));
            }
        }));
    }

    /**
     * Same request pattern as savePicking, posted to save_batch_write_control_service.
     */
    public void saveBatchWriteControl(final OnSyncListener listener) {
        final String url = Application.BASE_URL
                + "/" + context.getResources().getString(R.string.save_batch_write_control_service)
                + "/" + accountManager.getUserToken() + "?page=1";

        JSONObject jsonObject = getBatchWriteControlJson();
        getQueue().add(getPostRequest(url, jsonObject, new OnPostResultListener() {
            @Override
            public void OnSuccess(String url) {
                urlsCompleted.add(url);
                listener.onSyncOk(null);
            }

            @Override
            public void OnError() {
                listener.onSyncError(context.getResources()
                        .getString(R.string.sync_audit_upload_error));
            }
        }));
    }

    /**
     * The Amesud list comes from getAll, so it holds every stored row whatever inventoryId is.
     * Each row gives a serial number with its theoretical and actual location ids under the
     * "Inventory" key.
     */
    private JSONObject getAmesudInventory(final long inventoryId) {
        JSONObject jsonObject = new JSONObject();

        try {
            Inventory inventory = unitOfWork.getInventoryRepository().findById(inventoryId);

            JSONArray amesuds = new JSONArray();
            List<AmesudInventory> amesudInventoryList = unitOfWork
                    .getAmesudInventoriesRepository().getAll();
            for (AmesudInventory amesudInventory : amesudInventoryList) {
                JSONObject amesud = new JSONObject();
                amesud.put("SerialNumber", amesudInventory.getSerialNumber());
                amesud.put("TheoreticalLocationId",
                        amesudInventory.getTheoreticalLocationId());
                amesud.put("ActualLocationId", amesudInventory.getActualLocationId());
                amesuds.put(amesud);
            }

            jsonObject.put("Id", inventory.getId());
            jsonObject.put("Name", inventory.getName());
            jsonObject.put("InventoryUserId", inventory.getInventoryUserId());
            jsonObject.put("Inventory", amesuds);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * The order number is taken from the first picking row, so the repository must hold at least
     * one row; the order numbers of the other rows are not sent. "Prepared" carries isRead.
     */
    private JSONObject getPicking() {
        JSONObject jsonObject = new JSONObject();

        try {
            List<Picking> pickings = unitOfWork.getPickingRepository().getAll();

            JSONArray items = new JSONArray();
            for (Picking pick : pickings) {
                JSONObject item = new JSONObject();
                item.put("SerialNumber", pick.getSerialNumber());
                item.put("Prepared", pick.isRead());
                item.put("Planned", pick.isPlanned());
                items.put(item);
            }

            jsonObject.put("OrderNumber", pickings.get(0).getOrderNumber());
            jsonObject.put("Pickings", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Batch write control rows use the same keys as pickings: "Prepared" from isRead and the array
     * under "Pickings". The order number again comes from the first row, so at least one row must
     * exist.
     */
    private JSONObject getBatchWriteControlJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            List<BatchWriteControl> batchWriteControlList = unitOfWork.getBatchWriteControlRepository().getAll();

            JSONArray items = new JSONArray();
            for (BatchWriteControl batchWriteControl : batchWriteControlList) {
                JSONObject item = new JSONObject();
                item.put("SerialNumber", batchWriteControl.getSerialNumber());
                item.put("Prepared", batchWriteControl.isRead());
                item.put("Planned", batchWriteControl.isPlanned());
                items.put(item);
            }

            jsonObject.put("OrderNumber", batchWriteControlList.get(0).getOrderNumber());
            jsonObject.put("Pickings", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Builds one detail page. The asset of each detail must exist, because its Epc1 and
     * created-in-inventory flag are read from the asset looked up by AssetId. Each page also
     * repeats the inventory id, date, planned flag and stock control flag.
     */
    private JSONObject getInventoryDetails(long inventoryId,
                                           List<InventoryDetail> inventoryDetailList) {
        JSONObject jsonObject = new JSONObject();

        try {
            Inventory inventory = unitOfWork.getInventoryRepository().findById(inventoryId);

            JSONArray details = new JSONArray();
            for (InventoryDetail inventoryDetail : inventoryDetailList) {
                JSONObject detail = new JSONObject();
                detail.put("AssetId", inventoryDetail.getAssetId());
                detail.put("Epc",
                        unitOfWork.getAssetRepository().findById(inventoryDetail.getAssetId())
                                .getEpc1());

                // Assets created during the inventory are reported with result id 4
                if (unitOfWork.getAssetRepository().findById(inventoryDetail.getAssetId())
                        .isCreatedInInventory()) {
                    detail.put("ResultId", 4);
                } else {
                    detail.put("ResultId", inventoryDetail.getInventoryDetailStateId());
                }
                detail.put("Remarks", inventoryDetail.getRemarks());
                detail.put("LocationId", inventoryDetail.getLocationId());
                details.put(detail);
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.US);
            jsonObject.put("InventoryId", inventoryId);
            jsonObject.put("InventoryDate",
                    dateFormat.format(inventory.getInventoryDate()));
            jsonObject.put("Planned", inventory.isPlanned());
            jsonObject.put("StockControl", inventory.isStockControl());
            jsonObject.put("Details", details);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Each asset is copied field by field from the local row into the "Assets" array, with no
     * further lookups.
     */
    private JSONObject getAssets(List<Asset> assetList) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray data = new JSONArray();
            for (Asset asset : assetList) {
                JSONObject jsonAsset = new JSONObject();
                jsonAsset.put("Id", asset.getId());
                jsonAsset.put("Code", asset.getCode());
                jsonAsset.put("Description", asset.getDescription());
                jsonAsset.put("Epc1", asset.getEpc1());
                jsonAsset.put("Epc2", asset.getEpc2());
                jsonAsset.put("Remarks", asset.getRemarks());
                jsonAsset.put("AssetStateId", asset.getAssetStateId());
                jsonAsset.put("AssetTypeId", asset.getAssetTypeId());
                jsonAsset.put("ResponsibleId", asset.getResponsibleId());
                jsonAsset.put("LocationId", asset.getLocationId());
                jsonAsset.put("CategoryId", asset.getCategoryId());
                jsonAsset.put("BrandId", asset.getBrandId());
                jsonAsset.put("ConditionId", asset.getConditionId());
                jsonAsset.put("CostCenterId", asset.getCostCenterId());
                data.put(jsonAsset);
            }
            jsonObject.put("Assets", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Uploads one shipping in a single request. An already accepted URL and a missing shipping
     * both count as success, so neither reports an error to the caller.
     */
    void saveShipping(final long shippingId, final OnSyncListener listener) {
        final String url = Application.BASE_URL
                + "/" + context.getResources().getString(R.string.save_shipping_service)
                + "/" + accountManager.getUserToken() + "?page=" + shippingId;

        if (urlsCompleted.contains(url)) {
            listener.onSyncOk(null);
        } else {
            Shipping shipping = unitOfWork.getShippingRepository().findById(shippingId);

            if (shipping == null) {
                listener.onSyncOk(null);
                return;
            }

            JSONObject jsonObject = getShippingJSON(shippingId, shipping);
            getQueue().add(prepareRequest(getPostRequest(url, jsonObject, new OnPostResultListener() {
                @Override
                public void OnSuccess(String url) {
                    urlsCompleted.add(url);
                    listener.onSyncOk(null);
                }

                @Override
                public void OnError() {
                    listener.onSyncError(context.getResources()
                            .getString(R.string.sync_shipping_upload_error));
                }
            })));
        }
    }

    /**
     * Only the details returned by getReadByShipping are sent, each reduced to its AssetId. The
     * created date is formatted with the device's default locale, not Locale.US as in the
     * inventory payloads.
     */
    private JSONObject getShippingJSON(final long shippingId, Shipping shipping) {
        JSONObject jsonObject = new JSONObject();
        JSONArray details = new JSONArray();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss",
                Locale.getDefault());
        List<ShippingDetail> shippingDetails = unitOfWork.getShippingDetailRepository()
                .getReadByShipping(shippingId);

        try {
            jsonObject.put("Id", shipping.getId());
            jsonObject.put("Name", shipping.getName());
            jsonObject.put("OriginLocationId", shipping.getOriginLocationId());
            jsonObject.put("DestinationLocationId", shipping.getDestinationLocationId());
            jsonObject.put("Date", dateFormat.format(shipping.getCreatedDate()));

            for (ShippingDetail shippingDetail : shippingDetails) {
                JSONObject detail = new JSONObject();
                detail.put("AssetId", shippingDetail.getAssetId());
                details.put(detail);
            }
            jsonObject.put("Details", details);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Result of one POST as decided by getPostRequest; OnSuccess receives the request URL.
     */
    private interface OnPostResultListener {
        void OnSuccess(String url);

        void OnError();
    }

    /**
     * In the paged uploads, onSyncProgressMax gets the page count before any onSyncProgress call,
     * and progress is set to that count just before completion.
     */
    public interface OnSyncListener {
        void onSyncOk(String message);

        void onSyncError(String message);

        void onSyncProgressMax(int progressMax);

        void onSyncProgress(int progress);
    }
}
