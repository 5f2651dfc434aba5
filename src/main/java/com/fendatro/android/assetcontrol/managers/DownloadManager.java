/*
 * Pulls data from a remote REST service into local repositories using Volley requests. A login
 * call first stores the user token, and every later URL embeds that token. downloadInfo then
 * fetches page totals into a SynchronizationInfo. download, downloadShipping or one of the
 * single-request entry points queue page requests, and the parsed entities from each response
 * accumulate in that same object. checkDownloadStatus polls the shared progress counters until
 * every page has arrived, then a background thread clears and refills the matching repositories
 * page by page and reports completion. Completed URLs are remembered so a repeated call skips
 * pages already fetched, and a stored asset download date turns the main asset fetch into an
 * incremental one.
 */
package com.fendatro.android.assetcontrol.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.SynchronizationInfo;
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
import com.fendatro.android.assetcontrol.exceptions.SyncDownloadException;
import com.fendatro.android.assetcontrol.listitems.StatisticsItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync status lives in shared preferences rather than in a field, so it outlasts this
 * instance. The progress counters, the cancel flag and the completed-URL collection are inherited
 * state that every download and save method below reads and changes.
 */
public class DownloadManager extends BaseSyncManager {

    /**
     * Values stored under PREF_SYNC_STATUS. ERROR is also the default getSyncStatus returns when
     * nothing has been stored yet.
     */
    public static final int SYNC_STATUS_ERROR = 0;
    public static final int SYNC_STATUS_MAIN_ONGOING = 1;
    /**
     * Written only by the background saving thread in checkDownloadStatus, after a save routine
     * has returned.
     */
    private static final int SYNC_STATUS_MAIN_OK = 2;
    public static final int SYNC_STATUS_MAIN_ERROR = 3;
    private static final String PREF_SYNC_STATUS = "PREF_SYNC_STATUS";
    /**
     * An empty or absent value means the next main sync fetches every asset and wipes the local
     * asset and asset meta tables. A stored value is sent as dateLimit on the info request and on
     * the asset and asset meta page requests.
     */
    private static final String PREF_ASSET_DOWNLOAD_DATE = "PREF_ASSET_DOWNLOAD_DATE";

    /**
     * Holds the totals from downloadInfo and the entities parsed from every page response until a
     * save routine writes them out. downloadInfo replaces it only when its URL is new. Each
     * single-request entry point and each statistics call also replaces it.
     */
    private SynchronizationInfo synchronizationInfo;

    public DownloadManager(Context context) {
        super(context);
    }

    /**
     * Returns SYNC_STATUS_ERROR when no status has ever been written.
     */
    public int getSyncStatus() {
        return preferences.getInt(PREF_SYNC_STATUS, SYNC_STATUS_ERROR);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an immediate getSyncStatus already sees the new value.
     */
    private void setSyncStatus(int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_SYNC_STATUS, value);
        editor.apply();
    }

    /**
     * Only saveMainData calls this, and only when the server supplied a non-empty date.
     */
    private void setPrefAssetDownloadDate(String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_ASSET_DOWNLOAD_DATE, value);
        editor.apply();
    }

    /**
     * Logs in by posting the user name and password as URL path segments, then stores the returned
     * token and the user name. The response is either a bare token or "token$permissions". For
     * "abc$rw" the split gives ["abc", "rw"] and both are stored. For "abc$" the split drops the
     * trailing empty string, leaving one element, so only the token is stored. Success leaves the
     * status at ONGOING; only the error path changes it.
     */
    public void getUserToken(final String userName, final String password, final OnSyncListener listener) {
        setSyncStatus(SYNC_STATUS_MAIN_ONGOING);
        String encodedUserName = null;
        String encodedPassword = null;
        try {
            // Encoding stops reserved characters in the credentials, such as '/' or '?', from
            // being read as extra path segments or as a query string.
            encodedUserName = URLEncoder.encode(userName, "UTF-8");
            encodedPassword = URLEncoder.encode(password, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The URL has the form base/loginService/user/password; the request carries no body.
        String url = Application.BASE_URL + "/"
                + context.getResources().getString(R.string.login_service) + "/"
                + encodedUserName + "/"
                + encodedPassword;

        // A URL that already succeeded goes straight to onSyncOk without a request, so the stored
        // token and permissions stay as they were.
        if (urlsCompleted.contains(url)) {
            listener.onSyncOk();
        } else {
            getQueue().add(prepareRequest(new StringRequest(Request.Method.POST, url,
                    response -> {
                        if (response.contains("$")) {
                            // split takes a regular expression, so the dollar sign is escaped to
                            // match it literally.
                            String[] userInfo = response.split("\\$");
                            accountManager.setUserToken(userInfo[0]);
                            // Guards against a response such as "abc$", where the split leaves no
                            // permissions element.
                            if (userInfo.length > 1) {
                                accountManager.setPermissions(userInfo[1]);
                            }
                        } else {
                            // A response without '$' stores only the token; any permissions stored
                            // by an earlier login are left untouched.
                            accountManager.setUserToken(response);
                        }
                        // The raw, unencoded user name is stored, and only after a successful
                        // response.
                        accountManager.setUserName(userName);
                        // Recording the URL makes a repeated login with the same credentials skip
                        // the network.
                        urlsCompleted.add(url);
                        listener.onSyncOk();
                    },
                    error -> {
                        // The error object and its networkResponse can both be null, for example
                        // when no HTTP response arrived, so both are checked before the status
                        // code is read. Only a 401 gets the unauthorized message.
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            listener.onSyncError(context.getResources().getString(R.string.sync_user_unauthorized));
                        } else {
                            listener.onSyncError(context.getResources().getString(R.string.sync_user_error));
                        }
                        // The status is written after the listener has already been told about the
                        // failure.
                        setSyncStatus(SYNC_STATUS_MAIN_ERROR);
                    }
            )));
        }
    }

    /**
     * Passed by each entry point to checkDownloadStatus to choose which save routine runs once
     * that mode's requests have completed.
     */
    public enum DownloadMode {
        MAIN,
        SHIPPING,
        DOWNLOADING_AMESUD_INVENTORY,
        DOWNLOADING_AMESUD_LOCATIONS,
        PICKING,
        BATCH_WRITE_CONTROL
    }

    /**
     * Polls the shared counters every 100 ms on the looper of the calling thread, since the
     * no-argument Handler binds to it. While pages are outstanding it schedules the next poll and
     * reports progress; a cancel flag ends the run with an error; otherwise it moves to the saving
     * phase. Example: after download with 20 total pages, progressMax is 20 and each parsed page
     * raises progressCompleted. Once that reaches 20, the next poll starts saving.
     */
    private void checkDownloadStatus(OnSyncListenerWithProgress listener, DownloadMode downloadMode) {
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            // With progressMax at 0, as when no pages are expected, the first poll goes straight
            // to the saving branch.
            if (progressMax > 0 && progressMax > progressCompleted && !requestCancel) {
                // Each poll posts at most one follow-up, and it does so before reporting progress,
                // so polling keeps going even if the listener call throws.
                checkDownloadStatus(listener, downloadMode);
                listener.onSyncProgress(getProgress());
            } else if (requestCancel) {
                // The flag is reset so the next sync does not end immediately.
                requestCancel = false;
                listener.onSyncError(context.getResources().getString(R.string.sync_error));
                setSyncStatus(SYNC_STATUS_MAIN_ERROR);
            } else {
                // Reports the full maximum so the download progress visibly completes before the
                // counters are reused.
                listener.onSyncProgress(progressMax);
                // The saving phase reuses the same counters: the maximum becomes the total page
                // count again, and each savePaged page raises progressCompleted from zero. For
                // single-request modes the value comes from the fresh SynchronizationInfo those
                // entry points created.
                progressMax = synchronizationInfo.getTotalPages();
                progressCompleted = 0;
                // The SAVING step tells the listener that the new maximum belongs to the database
                // phase.
                listener.onSyncProgressMax(progressMax, STEP.SAVING);

                // Database work runs on a new thread, not the looper thread. The save routines'
                // progress calls and the final onSyncOk therefore reach the listener from that
                // background thread.
                new Thread() {
                    @Override
                    public void run() {
                        switch (downloadMode) {
                            case MAIN:
                                saveMainData(listener);
                                break;
                            case SHIPPING:
                                saveShippingData(listener);
                                break;
                            case DOWNLOADING_AMESUD_INVENTORY:
                                saveAmesudInventories(listener);
                                break;
                            case DOWNLOADING_AMESUD_LOCATIONS:
                                saveAmesudLocations(listener);
                                break;
                            case PICKING:
                                savePickings(listener);
                                break;
                            case BATCH_WRITE_CONTROL:
                                saveBatchWriteControls(listener);
                                break;
                        }
                        // Status OK and onSyncOk follow whichever save routine ran. An exception
                        // thrown by a save routine ends the thread before either happens.
                        setSyncStatus(SYNC_STATUS_MAIN_OK);
                        listener.onSyncOk();
                    }
                }.start();
            }
        }, 100);
    }

    /**
     * Wraps a page URL in a JsonArrayRequest. The page is counted and its URL recorded only after
     * the listener returns normally. A page that fails to parse is therefore neither counted
     * toward progress nor skipped on a retry.
     */
    private JsonArrayRequest getDownloadRequest(String url, final OnDownloadListenerWithErrors listener) {
        return prepareRequest(new JsonArrayRequest(url, response -> {
            try {
                listener.OnDownload(response);
                // This increment is what lets checkDownloadStatus see that the download has
                // finished.
                progressCompleted++;
                // Once recorded, downloadPaged treats this URL as done without requesting it
                // again, until a save routine or a statistics call clears the collection.
                urlsCompleted.add(url);
            } catch (JSONException e) {
                e.printStackTrace();
                // A page that does not parse fails as a page that did not arrive.
                try {
                    listener.OnDownloadError();
                } catch (SyncDownloadException ex) {
                    cancelQueue(ex.getQueue());
                }
            }
        }, error -> {
            // The listeners built by the download helpers throw SyncDownloadException carrying
            // their queue. Catching it cancels that whole queue, so one failed page stops the
            // remaining requests. A listener whose OnDownloadError returns normally, as in
            // checkRollAvailabilityOnline, handles the error itself and nothing is cancelled.
            try {
                listener.OnDownloadError();
            } catch (SyncDownloadException ex) {
                cancelQueue(ex.getQueue());
                ex.printStackTrace();
            }
        }));
    }

    /**
     * Fetches the totals for a sync into a new SynchronizationInfo. download and downloadShipping
     * read their page counts from it, so this call must complete before them. MAIN responses go
     * through set; every other mode goes through setForShipping.
     */
    public void downloadInfo(OnSyncListener listener, DownloadMode downloadMode) {
        setSyncStatus(SYNC_STATUS_MAIN_ONGOING);
        String path = context.getResources().getString(R.string.get_sync_info_service) + "/" + accountManager.getUserToken();
        // For a main sync with a stored asset download date, the date is sent as dateLimit, so the
        // totals describe the same incremental asset fetch that download will make.
        if (downloadMode == DownloadMode.MAIN && !preferences.getString(PREF_ASSET_DOWNLOAD_DATE, "").equals("")) {
            path = path + "?dateLimit=" + preferences.getString(PREF_ASSET_DOWNLOAD_DATE, "");
        }

        String url = Application.BASE_URL + "/" + path;

        // When the same info URL already succeeded, the existing SynchronizationInfo is kept
        // rather than replaced. Entities gathered from pages fetched before an interruption stay
        // available to the retried download.
        if (urlsCompleted.contains(url)) {
            listener.onSyncOk();
        } else {
            // A new object is created only for a real request, before it is queued, so responses
            // from the paged requests land in this one.
            synchronizationInfo = new SynchronizationInfo();
            getQueue().add(prepareRequest(new JsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    response -> {
                        if (downloadMode == DownloadMode.MAIN) {
                            synchronizationInfo.set(response);
                        } else {
                            synchronizationInfo.setForShipping(response);
                        }
                        // Recording the URL is what lets a retried sync keep the current
                        // SynchronizationInfo.
                        urlsCompleted.add(url);
                        listener.onSyncOk();
                    },
                    error -> {
                        listener.onSyncError(context.getResources().getString(R.string.sync_error));
                        setSyncStatus(SYNC_STATUS_MAIN_ERROR);
                    }
            )));
        }
    }

    /**
     * Starts the main download. It resets progress to the total page count, queues every page of
     * every main entity type, then begins polling. Requests run concurrently in the queue, so the
     * queuing order is not the arrival order. Entities are appended to SynchronizationInfo as
     * their pages arrive.
     */
    public void download(OnSyncListenerWithProgress listener) {
        final RequestQueue queue = getQueue();
        try {
            // Throws when no SynchronizationInfo exists yet. The catch below then passes the
            // exception's message, which may be null, to onSyncError.
            progressMax = synchronizationInfo.getTotalPages();
            progressCompleted = 0;
            listener.onSyncProgressMax(progressMax, STEP.DOWNLOADING);

            // Each helper reads its page count from SynchronizationInfo. A count of zero queues
            // nothing for that type.
            downloadAssetTypes(queue);
            downloadAssetStates(queue);
            downloadLocations(queue);
            downloadAssets(queue);
            downloadAssetMetas(queue);
            downloadInventories(queue);
            downloadBrands(queue);
            downloadCategories(queue);
            downloadConditions(queue);
            downloadCostCenters(queue);
            downloadResponsibles(queue);
            downloadStockConfig(queue);
            downloadShippings(queue);

            // Polling starts only after every request is queued, so the first poll already sees
            // the full maximum.
            checkDownloadStatus(listener, DownloadMode.MAIN);
        } catch (Exception ex) {
            listener.onSyncError(ex.getMessage());
        }
    }

    /**
     * Shipping variant. It queues shipping pages and the same lookup tables saveShippingData
     * refills. It queues no asset, asset meta, inventory or stock configuration pages, so the only
     * assets come from those embedded in shipping details.
     */
    public void downloadShipping(OnSyncListenerWithProgress listener) {
        final RequestQueue queue = getQueue();
        try {
            progressMax = synchronizationInfo.getTotalPages();
            progressCompleted = 0;
            listener.onSyncProgressMax(progressMax, STEP.DOWNLOADING);

            downloadShippings(queue);
            downloadAssetTypes(queue);
            downloadAssetStates(queue);
            downloadLocations(queue);
            downloadBrands(queue);
            downloadCategories(queue);
            downloadConditions(queue);
            downloadCostCenters(queue);
            downloadResponsibles(queue);

            checkDownloadStatus(listener, DownloadMode.SHIPPING);
        } catch (Exception ex) {
            listener.onSyncError(ex.getMessage());
        }
    }

    /**
     * Parses one page's JSON array. A JSONException propagates to getDownloadRequest, which treats
     * it as a failed page.
     */
    private interface OnDownloadListener {
        void OnDownload(JSONArray response) throws JSONException;
    }

    /**
     * Error hook. An implementation that throws SyncDownloadException asks getDownloadRequest to
     * cancel the queue it carries.
     */
    private interface OnDownloadListenerWithErrors extends OnDownloadListener {
        void OnDownloadError() throws SyncDownloadException;
    }

    /**
     * Default page size and no date limit, as used by the lookup tables.
     */
    private void downloadPaged(final RequestQueue queue, int totalPages, int serviceKey, final OnDownloadListener listener) {
        downloadPaged(queue, totalPages, serviceKey, SynchronizationInfo.DOWNLOAD_PAGE_SIZE, listener, false);
    }

    /**
     * Default page size with an explicit date-limit choice, as used by assets and asset metas.
     */
    private void downloadPaged(final RequestQueue queue, int totalPages, int serviceKey, final OnDownloadListener listener, Boolean dateLimit) {
        downloadPaged(queue, totalPages, serviceKey, SynchronizationInfo.DOWNLOAD_PAGE_SIZE, listener, dateLimit);
    }

    /**
     * Queues one request per page. Pages are numbered from 1, and each URL has the form
     * base/service/token/page/size plus an optional dateLimit query. For totalPages 3 this
     * requests pages 1, 2 and 3; for totalPages 0 it queues nothing and adds no progress. A URL
     * already completed is counted as progress instead of being requested again, so a retry
     * fetches only the missing pages.
     */
    private void downloadPaged(final RequestQueue queue, int totalPages, int serviceKey, int registersInPage, final OnDownloadListener listener, Boolean dateLimit) {
        for (int i = 1; i <= totalPages; i++) {
            String path = "";
            // The date is read from preferences while the requests are being queued, so all pages
            // of one call carry the same value.
            if (dateLimit) {
                path = "?dateLimit=" + preferences.getString(PREF_ASSET_DOWNLOAD_DATE, "");
            }

            // The service path comes from a string resource, so serviceKey must be a string
            // resource id.
            String url = Application.BASE_URL + "/"
                    + context.getResources().getString(serviceKey) + "/"
                    + accountManager.getUserToken() + "/"
                    + i + "/"
                    + registersInPage
                    + path;

            // Skipped pages are still counted, because progressMax includes them; otherwise
            // polling would never reach the maximum on a retry.
            if (urlsCompleted.contains(url)) {
                progressCompleted++;
            } else {
                // queue is the one download passed in, so a cancellation triggered by this page
                // stops the other queued pages too.
                queue.add(getDownloadRequest(
                        url,
                        new OnDownloadListenerWithErrors() {
                            @Override
                            public void OnDownload(JSONArray response) throws JSONException {
                                listener.OnDownload(response);
                            }

                            @Override
                            public void OnDownloadError() throws SyncDownloadException {
                                // Throwing hands the queue back to getDownloadRequest, which
                                // cancels it; the message names the failing URL.
                                throw new SyncDownloadException(queue, "Error en la sincronizaci\u00f3n: " + url);
                            }
                        }
                ));
            }
        }
    }

    /**
     * Fetches asset pages, incrementally when an asset download date is stored. Each item becomes
     * an Asset and is added to the collected assets.
     */
    private void downloadAssets(final RequestQueue queue) {
        // This is the same condition saveMainData checks before deleting assets. An incremental
        // fetch therefore adds to the local assets rather than replacing them.
        Boolean dateLimit = !preferences.getString(PREF_ASSET_DOWNLOAD_DATE, "").equals("");
        downloadPaged(queue, synchronizationInfo.getAssetTotalPages(), R.string.get_assets_service, response -> {
            List<Asset> assets = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                // The cast expects every array element to be a JSON object; any other element type
                // throws ClassCastException, not JSONException.
                JSONObject item = (JSONObject) response.get(i);
                assets.add(new Asset(item));
            }
            synchronizationInfo.addAssets(assets);
        }, dateLimit);
    }

    /**
     * Uses the same date-limit rule as assets, so metas and assets are both fetched in full or
     * both fetched incrementally.
     */
    private void downloadAssetMetas(RequestQueue queue) {
        Boolean dateLimit = !preferences.getString(PREF_ASSET_DOWNLOAD_DATE, "").equals("");
        downloadPaged(queue, synchronizationInfo.getAssetMetaTotalPages(), R.string.get_asset_metas_service, response -> {
            List<AssetMeta> assetMetas = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                assetMetas.add(new AssetMeta(item));
            }
            synchronizationInfo.addAssetMetas(assetMetas);
        }, dateLimit);
    }

    /**
     * Asset states, like the other lookup tables below, are fetched in full on every run, with no
     * date limit.
     */
    private void downloadAssetStates(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getAssetStateTotalPages(), R.string.get_asset_states_service, response -> {
            List<AssetState> assetStates = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                assetStates.add(new AssetState(item));
            }
            synchronizationInfo.addAssetStates(assetStates);
        });
    }

    private void downloadAssetTypes(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getAssetTypeTotalPages(), R.string.get_asset_types_service, response -> {
            List<AssetType> assetTypes = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                assetTypes.add(new AssetType(item));
            }
            synchronizationInfo.addAssetTypes(assetTypes);
        });
    }

    private void downloadBrands(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getBrandTotalPages(), R.string.get_brands_service, response -> {
            List<Brand> brands = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                brands.add(new Brand(item));
            }
            synchronizationInfo.addBrands(brands);
        });
    }

    private void downloadCategories(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getCategoryTotalPages(), R.string.get_categories_service, response -> {
            List<Category> categories = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                categories.add(new Category(item));
            }
            synchronizationInfo.addCategories(categories);
        });
    }

    private void downloadConditions(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getConditionTotalPages(), R.string.get_conditions_service, response -> {
            List<Condition> conditions = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                conditions.add(new Condition(item));
            }
            synchronizationInfo.addConditions(conditions);
        });
    }

    private void downloadCostCenters(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getCostCenterTotalPages(), R.string.get_cost_centers_service, response -> {
            List<CostCenter> costCenters = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                costCenters.add(new CostCenter(item));
            }
            synchronizationInfo.addCostCenters(costCenters);
        });
    }

    private void downloadInventories(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getInventoryTotalPages(), R.string.get_inventories_service, response -> {
            List<Inventory> inventories = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                inventories.add(new Inventory(item));
            }
            synchronizationInfo.addInventories(inventories);
        });
    }

    private void downloadLocations(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getLocationTotalPages(), R.string.get_locations_service, response -> {
            List<Location> locations = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                locations.add(new Location(item));
            }
            synchronizationInfo.addLocations(locations);
        });
    }

    private void downloadResponsibles(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getResponsibleTotalPages(), R.string.get_responsibles_service, response -> {
            List<Responsible> responsibles = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                responsibles.add(new Responsible(item));
            }
            synchronizationInfo.addResponsibles(responsibles);
        });
    }

    private void downloadStockConfig(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getStockConfigTotalPages(), R.string.get_stock_config_service, response -> {
            List<StockConfig> stockConfigs = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                stockConfigs.add(new StockConfig(item));
            }
            synchronizationInfo.addStockConfigs(stockConfigs);
        });
    }

    /**
     * Shipping pages use the page size from SynchronizationInfo rather than the default. Each
     * shipping carries a Details array. Every detail becomes a ShippingDetail tied to its parent's
     * id, and any embedded Asset object is collected as well. All three lists are added once per
     * page.
     */
    private void downloadShippings(RequestQueue queue) {
        downloadPaged(queue, synchronizationInfo.getShippingTotalPages(), R.string.get_shipping_service, synchronizationInfo.getShippingPageSize(), response -> {
            List<Shipping> shippings = new ArrayList<>();
            List<ShippingDetail> shippingDetails = new ArrayList<>();
            List<Asset> assets = new ArrayList<>();

            for (int i = 0; i < response.length(); i++) {
                JSONObject item = (JSONObject) response.get(i);
                Shipping shipping = new Shipping(item);
                shippings.add(shipping);
                // getJSONArray throws JSONException when a shipping has no Details key, which
                // fails the whole page.
                JSONArray detailItems = item.getJSONArray("Details");
                for (int ai = 0; ai < detailItems.length(); ai++) {
                    JSONObject detailItem = (JSONObject) detailItems.get(ai);
                    // Only details that contain an Asset contribute one, but every detail still
                    // yields a ShippingDetail.
                    if(detailItem.has("Asset")) {
                        JSONObject assetItem = detailItem.getJSONObject("Asset");
                        assets.add(new Asset(assetItem));
                    }
                    // The parent id is read from the Shipping just built from the same item.
                    ShippingDetail shippingDetail = new ShippingDetail(detailItem, shipping.getId());
                    shippingDetails.add(shippingDetail);
                }
            }
            synchronizationInfo.addShippings(shippings);
            synchronizationInfo.addShippingDetails(shippingDetails);
            // These assets join the same collection that saveAssets and saveAssetsFromShipping
            // read from.
            synchronizationInfo.addAssets(assets);
        }, false);
    }

    /**
     * Downloads stock for one location in a single request: page 1 with up to 1000 records.
     * Progress starts at 1 of 2, so the one successful response brings it to 2 and lets polling
     * move on to saving.
     */
    public void downloadAmesudInventory(OnSyncListenerWithProgress listener, long locationId) {
        final RequestQueue queue = getQueue();
        synchronizationInfo = new SynchronizationInfo();
        try {
            // The 2-and-1 pair makes a single page complete the progress; resetting
            // progressCompleted to 0 would leave polling waiting for a second page.
            progressMax = 2;
            progressCompleted = 1;
            listener.onSyncProgressMax(progressMax, STEP.DOWNLOADING);
            downloadAmesudInventory(queue, locationId);
            checkDownloadStatus(listener, DownloadMode.DOWNLOADING_AMESUD_INVENTORY);
        } catch (Exception ex) {
            listener.onSyncError(ex.getMessage());
        }
    }

    /**
     * Fetches the pickings for a roll and saves each one straight into the picking repository
     * inside the response handler, then calls onSyncOk. It never calls onSyncProgressMax or
     * checkDownloadStatus and does not change the sync status.
     */
    public void checkRollAvailabilityOnline(OnSyncListenerWithProgress listener, String rollId) {
        final RequestQueue queue = getQueue();
        synchronizationInfo = new SynchronizationInfo();
        try {
            progressMax = 2;
            progressCompleted = 1;

            String url = Application.BASE_URL + "/"
                    + context.getResources().getString(R.string.get_check_roll_availability_service) + "/"
                    + accountManager.getUserToken() + "/1/1000/"
                    + rollId + "/";

            // One request, page 1 with up to 1000 records, with the roll id as the last path
            // segment.
            queue.add(getDownloadRequest(
                    url,
                    new OnDownloadListenerWithErrors() {
                        @Override
                        public void OnDownload(JSONArray response) throws JSONException {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject item = (JSONObject) response.get(i);
                                Picking picking = new Picking(item);
                                // Each Picking is saved as soon as it is parsed and the table is
                                // not cleared, so items parsed before a failing item stay saved.
                                unitOfWork.getPickingRepository().save(picking);
                            }
                            // No poll is running for this call, so the counters only matter to
                            // later code that reads them.
                            progressCompleted++;
                            listener.onSyncOk();
                        }

                        @Override
                        public void OnDownloadError() throws SyncDownloadException {
                            // Returning normally instead of throwing means getDownloadRequest
                            // cancels nothing; the listener receives the error directly.
                            listener.onSyncError("Error en la sincronizaci\u00f3n: " + url);
                        }
                    }
            ));
        } catch (Exception ex) {
            listener.onSyncError(ex.getMessage());
        }
    }

    /**
     * Queues a single picking request for one roll, page 1 with up to 1000 records. Results go to
     * SynchronizationInfo, where savePickings reads them.
     */
    private void downloadPicking(final RequestQueue queue, String rollId) {
        String url = Application.BASE_URL + "/"
                + context.getResources().getString(R.string.get_picking_service) + "/"
                + accountManager.getUserToken() + "/1/1000/"
                + rollId + "/";

        queue.add(getDownloadRequest(
                url,
                new OnDownloadListenerWithErrors() {
                    @Override
                    public void OnDownload(JSONArray response) throws JSONException {
                        List<Picking> pickings = new ArrayList<>();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = (JSONObject) response.get(i);
                            pickings.add(new Picking(item));
                        }
                        synchronizationInfo.addPickings(pickings);
                    }

                    @Override
                    public void OnDownloadError() throws SyncDownloadException {
                        throw new SyncDownloadException(queue, "Error en la sincronizaci\u00f3n: " + url);
                    }
                }
        ));
    }

    /**
     * Same single-request pattern as downloadPicking. The batch write control service is given the
     * roll id, and savePickings is replaced by saveBatchWriteControls.
     */
    private void downloadBatchWriteControl(final RequestQueue queue, String rollId) {
        String url = Application.BASE_URL + "/"
                + context.getResources().getString(R.string.get_batch_write_control_service) + "/"
                + accountManager.getUserToken() + "/1/1000/"
                + rollId + "/";

        queue.add(getDownloadRequest(
                url,
                new OnDownloadListenerWithErrors() {
                    @Override
                    public void OnDownload(JSONArray response) throws JSONException {
                        List<BatchWriteControl> batchWriteControls = new ArrayList<>();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = (JSONObject) response.get(i);
                            batchWriteControls.add(new BatchWriteControl(item));
                        }
                        synchronizationInfo.addBatchWriteControls(batchWriteControls);
                    }

                    @Override
                    public void OnDownloadError() throws SyncDownloadException {
                        throw new SyncDownloadException(queue, "Error en la sincronizaci\u00f3n: " + url);
                    }
                }
        ));
    }

    /**
     * Creates a fresh SynchronizationInfo, sets progress to 1 of 2, queues one request and polls
     * in PICKING mode. In that mode savePickings replaces the whole picking table.
     */
    public void downloadPicking(OnSyncListenerWithProgress listener, String rollId) {
        final RequestQueue queue = getQueue();
        synchronizationInfo = new SynchronizationInfo();
        try {
            progressMax = 2;
            progressCompleted = 1;
            listener.onSyncProgressMax(progressMax, STEP.DOWNLOADING);
            downloadPicking(queue, rollId);
            checkDownloadStatus(listener, DownloadMode.PICKING);
        } catch (Exception ex) {
            listener.onSyncError(ex.getMessage());
        }
    }

    /**
     * Same flow as downloadPicking, ending in BATCH_WRITE_CONTROL mode, which replaces the whole
     * batch write control table.
     */
    public void downloadBatchWriteControl(OnSyncListenerWithProgress listener, String rollId) {
        final RequestQueue queue = getQueue();
        synchronizationInfo = new SynchronizationInfo();
        try {
            progressMax = 2;
            progressCompleted = 1;
            listener.onSyncProgressMax(progressMax, STEP.DOWNLOADING);
            downloadBatchWriteControl(queue, rollId);
            checkDownloadStatus(listener, DownloadMode.BATCH_WRITE_CONTROL);
        } catch (Exception ex) {
            listener.onSyncError(ex.getMessage());
        }
    }

    /**
     * The location id is the last path segment. The parsed rows are stored as AmesudInventory
     * entries for saveAmesudInventories.
     */
    private void downloadAmesudInventory(final RequestQueue queue, long locationId) {
        String url = Application.BASE_URL + "/"
                + context.getResources().getString(R.string.get_stock_for_inventory_service) + "/"
                + accountManager.getUserToken() + "/1/1000/"
                + locationId + "/";

        queue.add(getDownloadRequest(
                url,
                new OnDownloadListenerWithErrors() {
                    @Override
                    public void OnDownload(JSONArray response) throws JSONException {
                        List<AmesudInventory> amesudInventories = new ArrayList<>();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = (JSONObject) response.get(i);
                            amesudInventories.add(new AmesudInventory(item));
                        }
                        synchronizationInfo.addAmesudInventories(amesudInventories);
                    }

                    @Override
                    public void OnDownloadError() throws SyncDownloadException {
                        throw new SyncDownloadException(queue, "Error en la sincronizaci\u00f3n: " + url);
                    }
                }
        ));
    }

    /**
     * Public entry point that replaces every local location with one fetched page. The private
     * paged downloadLocations overload serves the main and shipping syncs instead.
     */
    public void downloadLocations(OnSyncListenerWithProgress listener) {
        final RequestQueue queue = getQueue();
        synchronizationInfo = new SynchronizationInfo();
        try {
            progressMax = 2;
            progressCompleted = 1;
            listener.onSyncProgressMax(progressMax, STEP.DOWNLOADING);
            downloadAmesudLocations(queue);
            checkDownloadStatus(listener, DownloadMode.DOWNLOADING_AMESUD_LOCATIONS);
        } catch (Exception ex) {
            listener.onSyncError(ex.getMessage());
        }
    }

    /**
     * Uses the same locations service as the paged sync, but always asks for page 1 with 1000
     * records and never pages further.
     */
    private void downloadAmesudLocations(final RequestQueue queue) {
        String url = Application.BASE_URL + "/"
                + context.getResources().getString(R.string.get_locations_service) + "/"
                + accountManager.getUserToken() + "/1/1000/";

        queue.add(getDownloadRequest(
                url,
                new OnDownloadListenerWithErrors() {
                    @Override
                    public void OnDownload(JSONArray response) throws JSONException {
                        List<Location> locations = new ArrayList<>();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = (JSONObject) response.get(i);
                            locations.add(new Location(item));
                        }
                        synchronizationInfo.addLocations(locations);
                    }

                    @Override
                    public void OnDownloadError() throws SyncDownloadException {
                        throw new SyncDownloadException(queue, "Error en la sincronizaci\u00f3n: " + url);
                    }
                }
        ));
    }

    /**
     * Tells onSyncProgressMax which phase the maximum belongs to, since the same counters serve
     * both downloading and saving.
     */
    public enum STEP {
        DOWNLOADING,
        SAVING
    }

    /**
     * The error text is either a string resource or an exception message; the latter may be null.
     */
    public interface OnSyncListener {
        void onSyncOk();

        void onSyncError(String error);
    }

    /**
     * The statistics downloads return parsed items here instead of saving them, and pass an empty
     * list when the server returns none.
     */
    public interface OnSyncStatisticsListener {
        void onSyncOk(List<StatisticsItem> items);

        void onSyncError(String error);
    }

    /**
     * onSyncProgress receives getProgress() in most places, but receives the raw maximum when
     * downloading completes.
     */
    public interface OnSyncListenerWithProgress extends OnSyncListener {
        void onSyncProgressMax(int progressMax, STEP step);

        void onSyncProgress(int progress);
    }

    /**
     * Saves the half-open index range from start to end of a collected list, the same convention
     * subList uses.
     */
    private interface PagedSaver {
        void save(int start, int end);
    }

    /**
     * Replaces the main data. It clears the lookup and inventory tables, including the
     * single-location stock table, then writes the collected entities page by page, each savePaged
     * page adding one progress step. Assets and asset metas are cleared only for a full download,
     * so an incremental run adds onto what is already stored.
     */
    private void saveMainData(OnSyncListenerWithProgress listener) {
        unitOfWork.getInventoryDetailRepository().deleteAll();
        unitOfWork.getInventoryRepository().deleteAll();
        unitOfWork.getInventoryStateRepository().deleteAll();
        unitOfWork.getLocationRepository().deleteAll();
        unitOfWork.getAssetStateRepository().deleteAll();
        unitOfWork.getAssetTypeRepository().deleteAll();
        unitOfWork.getResponsibleRepository().deleteAll();
        unitOfWork.getCostCenterRepository().deleteAll();
        unitOfWork.getConditionRepository().deleteAll();
        unitOfWork.getCategoryRepository().deleteAll();
        unitOfWork.getBrandRepository().deleteAll();
        unitOfWork.getStockConfigRepository().deleteAll();
        unitOfWork.getAmesudInventoriesRepository().deleteAll();

        // An empty date marks a full download, so only then are the existing assets and metas
        // removed.
        if (preferences.getString(PREF_ASSET_DOWNLOAD_DATE, "").equals("")) {
            unitOfWork.getAssetMetaRepository().deleteAll();
            unitOfWork.getAssetRepository().deleteAll();
        }

        // These two fill their state tables through initializeData, not from downloaded data, and
        // report no progress.
        saveInventoryStates();
        saveInventoryDetailStates();
        saveAssetTypes(listener);
        saveAssetStates(listener);
        saveLocations(listener);
        saveAssets(listener);
        saveAssetMetas(listener);
        saveInventories(listener);
        saveBrands(listener);
        saveCategories(listener);
        saveConditions(listener);
        saveCostCenters(listener);
        saveResponsibles(listener);
        saveStockConfig(listener);

        // Stores the server's date so the next main sync sends it as dateLimit. An empty date
        // leaves the previous value in place.
        if (!synchronizationInfo.getAssetDownloadDate().equals("")) {
            setPrefAssetDownloadDate(synchronizationInfo.getAssetDownloadDate());
        }
        // Clearing completed URLs ends resume mode, so the next sync requests every page again.
        urlsCompleted.clear();
    }

    /**
     * Clears shippings, their details and the shared lookup tables, then refills them. Last, it
     * saves the assets taken from shipping details without clearing the asset table first.
     */
    private void saveShippingData(OnSyncListenerWithProgress listener) {
        unitOfWork.getShippingDetailRepository().deleteAll();
        unitOfWork.getShippingRepository().deleteAll();

        unitOfWork.getAssetTypeRepository().deleteAll();
        unitOfWork.getAssetStateRepository().deleteAll();
        unitOfWork.getLocationRepository().deleteAll();
        unitOfWork.getBrandRepository().deleteAll();
        unitOfWork.getCategoryRepository().deleteAll();
        unitOfWork.getConditionRepository().deleteAll();
        unitOfWork.getCostCenterRepository().deleteAll();
        unitOfWork.getResponsibleRepository().deleteAll();

        saveAssetTypes(listener);
        saveAssetStates(listener);
        saveLocations(listener);
        saveBrands(listener);
        saveCategories(listener);
        saveConditions(listener);
        saveCostCenters(listener);
        saveResponsibles(listener);
        saveShippings(listener);
        saveShippingDetails(listener);
        // Its progress steps follow the shipping detail page count, while its slices cover the
        // assets list.
        saveAssetsFromShipping(listener);
        urlsCompleted.clear();
    }

    /**
     * Delegates to initializeData; no downloaded data is involved.
     */
    private void saveInventoryStates() {
        unitOfWork.getInventoryStateRepository().initializeData();
    }

    private void saveInventoryDetailStates() {
        unitOfWork.getInventoryDetailStateRepository().initializeData();
    }

    /**
     * Walks totalPages windows of DOWNLOAD_PAGE_SIZE over a list of size items. It saves each
     * non-empty window and counts one progress step per page even when the window is empty, so
     * progress matches the page total used as the maximum. With a page size of 100, 250 items and
     * 3 pages, the windows are 0-100, 100-200 and 200-250. A fourth page would give start 300 and
     * end 250 and save nothing.
     */
    private void savePaged(int totalPages, int size, OnSyncListenerWithProgress listener, PagedSaver pagedSaver) {
        for (int i = 0; i < totalPages; i++) {
            int start = i * SynchronizationInfo.DOWNLOAD_PAGE_SIZE;
            int end = Math.min(start + SynchronizationInfo.DOWNLOAD_PAGE_SIZE, size);
            // Skips pages that fall past the end of the list, where subList would otherwise throw
            // for end below start.
            if (end > start) {
                pagedSaver.save(start, end);
            }

            // Counted whether or not anything was saved, so the saving progress reaches its
            // maximum.
            progressCompleted++;
            listener.onSyncProgress(getProgress());
        }
    }

    /**
     * Saves one item per page: page i saves index i alone while i is below size. For 3 items and 5
     * pages it saves 0, 1 and 2. Pages 3 and 4 only count progress, because end is min(i + 1, 3) =
     * 3, which is not greater than i.
     */
    private void saveSinglePaged(int totalPages, int size, OnSyncListenerWithProgress listener, PagedSaver pagedSaver) {
        for (int i = 0; i < totalPages; i++) {
            int end = Math.min(i + 1, size);
            if (end > i) {
                pagedSaver.save(i, end);
            }

            progressCompleted++;
            listener.onSyncProgress(getProgress());
        }
    }

    /**
     * Saves the assets gathered from shipping details; the number of windows comes from the
     * shipping detail page total.
     */
    private void saveAssetsFromShipping(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getShippingDetailTotalPages(),
                synchronizationInfo.getAssets().size(),
                listener,
                (start, end) -> unitOfWork.getAssetRepository().saveAll(synchronizationInfo.getAssets().subList(start, end))
        );
    }

    /**
     * In a main sync the collected assets also include those embedded in shipping details, since
     * download queues shipping pages too.
     */
    private void saveAssets(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getAssetTotalPages(),
                synchronizationInfo.getAssets().size(),
                listener,
                (start, end) -> unitOfWork.getAssetRepository().saveAll(synchronizationInfo.getAssets().subList(start, end))
        );
    }

    private void saveAssetMetas(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getAssetMetaTotalPages(),
                synchronizationInfo.getAssetMetas().size(),
                listener,
                (start, end) -> unitOfWork.getAssetMetaRepository().saveAll(synchronizationInfo.getAssetMetas().subList(start, end))
        );
    }

    private void saveAssetStates(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getAssetStateTotalPages(),
                synchronizationInfo.getAssetStates().size(),
                listener,
                (start, end) -> unitOfWork.getAssetStateRepository().saveAll(synchronizationInfo.getAssetStates().subList(start, end))
        );
    }

    private void saveAssetTypes(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getAssetTypeTotalPages(),
                synchronizationInfo.getAssetTypes().size(),
                listener,
                (start, end) -> unitOfWork.getAssetTypeRepository().saveAll(synchronizationInfo.getAssetTypes().subList(start, end))
        );
    }

    private void saveBrands(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getBrandTotalPages(),
                synchronizationInfo.getBrands().size(),
                listener,
                (start, end) -> unitOfWork.getBrandRepository().saveAll(synchronizationInfo.getBrands().subList(start, end))
        );
    }

    private void saveCategories(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getCategoryTotalPages(),
                synchronizationInfo.getCategories().size(),
                listener,
                (start, end) -> unitOfWork.getCategoryRepository().saveAll(synchronizationInfo.getCategories().subList(start, end))
        );
    }

    private void saveConditions(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getConditionTotalPages(),
                synchronizationInfo.getConditions().size(),
                listener,
                (start, end) -> unitOfWork.getConditionRepository().saveAll(synchronizationInfo.getConditions().subList(start, end))
        );
    }

    private void saveCostCenters(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getCostCenterTotalPages(),
                synchronizationInfo.getCostCenters().size(),
                listener,
                (start, end) -> unitOfWork.getCostCenterRepository().saveAll(synchronizationInfo.getCostCenters().subList(start, end))
        );
    }

    private void saveInventories(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getInventoryTotalPages(),
                synchronizationInfo.getInventories().size(),
                listener,
                (start, end) -> unitOfWork.getInventoryRepository().saveAll(synchronizationInfo.getInventories().subList(start, end))
        );
    }

    private void saveLocations(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getLocationTotalPages(),
                synchronizationInfo.getLocations().size(),
                listener,
                (start, end) -> unitOfWork.getLocationRepository().saveAll(synchronizationInfo.getLocations().subList(start, end))
        );
    }

    private void saveResponsibles(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getResponsibleTotalPages(),
                synchronizationInfo.getResponsibles().size(),
                listener,
                (start, end) -> unitOfWork.getResponsibleRepository().saveAll(synchronizationInfo.getResponsibles().subList(start, end))
        );
    }

    private void saveStockConfig(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getStockConfigTotalPages(),
                synchronizationInfo.getStockConfigs().size(),
                listener,
                (start, end) -> unitOfWork.getStockConfigRepository().saveAll(synchronizationInfo.getStockConfigs().subList(start, end))
        );
    }

    /**
     * Appends the downloaded stock rows without clearing the table; saveMainData is where that
     * table gets emptied. Progress is reported once here, not per page.
     */
    private void saveAmesudInventories(OnSyncListenerWithProgress listener) {
        unitOfWork.getAmesudInventoriesRepository().saveAll(synchronizationInfo.getAmesudInventories());
        listener.onSyncProgress(getProgress());
    }

    /**
     * Replaces the whole location table with the single downloaded page.
     */
    private void saveAmesudLocations(OnSyncListenerWithProgress listener) {
        unitOfWork.getLocationRepository().deleteAll();
        unitOfWork.getLocationRepository().saveAll(synchronizationInfo.getLocations());
        listener.onSyncProgress(getProgress());
    }

    /**
     * Clears the table before saving, so only the pickings for the last requested roll remain.
     */
    private void savePickings(OnSyncListenerWithProgress listener) {
        unitOfWork.getPickingRepository().deleteAll();
        unitOfWork.getPickingRepository().saveAll(synchronizationInfo.getPickings());
        listener.onSyncProgress(getProgress());
    }

    private void saveBatchWriteControls(OnSyncListenerWithProgress listener) {
        unitOfWork.getBatchWriteControlRepository().deleteAll();
        unitOfWork.getBatchWriteControlRepository().saveAll(synchronizationInfo.getBatchWriteControls());
        listener.onSyncProgress(getProgress());
    }

    /**
     * Mirrors the page size used while downloading. With a shipping page size of 1, each page held
     * one shipping, so saving goes one item per progress step; otherwise the default windowing
     * applies.
     */
    private void saveShippings(OnSyncListenerWithProgress listener) {
        int totalPages = synchronizationInfo.getShippingTotalPages();
        int size = synchronizationInfo.getShippings().size();
        int shippingPageSize = synchronizationInfo.getShippingPageSize();

        if (shippingPageSize == 1) {
            saveSinglePaged(
                    totalPages,
                    size,
                    listener,
                    (start, end) -> unitOfWork.getShippingRepository().saveAll(synchronizationInfo.getShippings().subList(start, end))
            );
        } else {
            savePaged(
                    totalPages,
                    size,
                    listener,
                    (start, end) -> unitOfWork.getShippingRepository().saveAll(synchronizationInfo.getShippings().subList(start, end))
            );
        }
    }

    /**
     * Details are windowed by the default page size, over the list built from every shipping's
     * Details array.
     */
    private void saveShippingDetails(OnSyncListenerWithProgress listener) {
        savePaged(
                synchronizationInfo.getShippingDetailTotalPages(),
                synchronizationInfo.getShippingDetails().size(),
                listener,
                (start, end) -> unitOfWork.getShippingDetailRepository().saveAll(synchronizationInfo.getShippingDetails().subList(start, end))
        );
    }

    /**
     * Fetches sent statistics for a location and a code or description filter, and returns the
     * parsed items to the listener instead of storing them. The inventory segment is fixed at 0
     * here.
     */
    public void downloadStatisticsSent(OnSyncStatisticsListener listener, long locationId, String codeDescription) {
        // Clearing completed URLs first means the check below finds nothing, so every call issues
        // a request. It also discards the resume state of any interrupted sync.
        urlsCompleted.clear();
        setSyncStatus(SYNC_STATUS_MAIN_ONGOING);

        String path = context.getResources().getString(R.string.get_statistics_sent)
                + "/" + accountManager.getUserToken();

        String url = null;
        try {
            // Slashes in the filter become '|' before URL encoding, so the text stays one path
            // segment. "A/B 1" becomes "A%7CB+1".
            url = Application.BASE_URL + "/" + path + "/" + locationId + "/0/"
                    + URLEncoder.encode(codeDescription.replace("/", "|"), StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (urlsCompleted.contains(url)) {
            listener.onSyncOk(null);
        } else {
            synchronizationInfo = new SynchronizationInfo();
            // The lambda needs an effectively final variable, and url is assigned inside the try.
            final String finalUrl = url;
            getQueue().add(prepareRequest(new JsonArrayRequest(
                    Request.Method.GET,
                    url,
                    null,
                    response -> {
                        urlsCompleted.add(finalUrl);
                        // A null or empty array yields an empty list, not an error.
                        if (response == null || response.length() == 0) {
                            listener.onSyncOk(new ArrayList<>());
                        } else {
                            try {
                                List<StatisticsItem> statisticsItems = new ArrayList<>();

                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject item = (JSONObject) response.get(i);
                                    statisticsItems.add(new StatisticsItem(item));
                                }

                                listener.onSyncOk(statisticsItems);
                            } catch (JSONException e) {
                                listener.onSyncError(context.getResources().getString(R.string.sync_error));
                                e.printStackTrace();
                            }
                        }
                    },
                    error -> {
                        listener.onSyncError(context.getResources().getString(R.string.sync_error));
                        setSyncStatus(SYNC_STATUS_MAIN_ERROR);
                    }
            )));
        }
    }

    /**
     * Same flow as downloadStatisticsSent, but it calls the receive statistics service and puts
     * inventoryId where the sent version puts 0.
     */
    public void downloadStatisticsReceived(OnSyncStatisticsListener listener, long locationId, int inventoryId, String codeDescription) {
        urlsCompleted.clear();
        setSyncStatus(SYNC_STATUS_MAIN_ONGOING);

        String path = context.getResources().getString(R.string.get_statistics_receive)
                + "/" + accountManager.getUserToken();

        String url = null;
        try {
            // The filter goes through the same slash-to-bar replacement and UTF-8 encoding as the
            // sent statistics URL.
            url = Application.BASE_URL + "/" + path + "/" + locationId + "/" + inventoryId + "/"
                    + URLEncoder.encode(codeDescription.replace("/", "|"), StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (urlsCompleted.contains(url)) {
            listener.onSyncOk(null);
        } else {
            synchronizationInfo = new SynchronizationInfo();
            final String finalUrl = url;
            getQueue().add(prepareRequest(new JsonArrayRequest(
                    Request.Method.GET,
                    url,
                    null,
                    response -> {
                        urlsCompleted.add(finalUrl);
                        if (response == null || response.length() == 0) {
                            listener.onSyncOk(new ArrayList<>());
                        } else {
                            try {
                                List<StatisticsItem> statisticsItems = new ArrayList<>();

                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject item = (JSONObject) response.get(i);
                                    statisticsItems.add(new StatisticsItem(item));
                                }

                                listener.onSyncOk(statisticsItems);
                            } catch (JSONException e) {
                                listener.onSyncError(context.getResources().getString(R.string.sync_error));
                                e.printStackTrace();
                            }
                        }
                    },
                    error -> {
                        listener.onSyncError(context.getResources().getString(R.string.sync_error));
                        setSyncStatus(SYNC_STATUS_MAIN_ERROR);
                    }
            )));
        }
    }
}
