/*
 * Runs a two-way exchange between flat comma-separated files on external storage and the local
 * database. Import parses a file into per-line StandAloneImport rows and rejects it if any line is
 * malformed or repeats a tag. It then wipes and rebuilds locations, asset types, assets, extra
 * fields and one inventory with pending details, all on a background thread. Export turns one
 * inventory's latest detail per asset into CSV lines and writes them to the OUT folder. It also
 * copies a signature file there and writes an encrypted hash of both files. Each step reports
 * progress and its outcome through a SyncListener.
 */
package com.fendatro.android.assetcontrol.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.fendatro.android.assetcontrol.R;
import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.devices.GeneralConfiguration;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.AssetMeta;
import com.fendatro.android.assetcontrol.entities.AssetType;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.InventoryDetail;
import com.fendatro.android.assetcontrol.entities.InventoryDetailState;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.helpers.DatabaseHelper;
import com.fendatro.android.assetcontrol.helpers.SecurityHelper;
import com.fendatro.android.assetcontrol.listitems.StandAloneError;
import com.fendatro.android.assetcontrol.listitems.StandAloneExport;
import com.fendatro.android.assetcontrol.listitems.StandAloneImport;
import com.fendatro.android.assetcontrol.repositories.AssetMetaRepository;
import com.fendatro.android.assetcontrol.repositories.AssetRepository;
import com.fendatro.android.assetcontrol.repositories.AssetTypeRepository;
import com.fendatro.android.assetcontrol.repositories.InventoryDetailRepository;
import com.fendatro.android.assetcontrol.repositories.InventoryDetailStateRepository;
import com.fendatro.android.assetcontrol.repositories.InventoryRepository;
import com.fendatro.android.assetcontrol.repositories.InventoryStateRepository;
import com.fendatro.android.assetcontrol.repositories.LocationRepository;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandAloneManager {
    /**
     * Parsed rows of the current import, one per input line in file order. importFile replaces the
     * list at the start of each run. Every later step reads the same objects and annotates them
     * with errors and created location ids.
     */
    private List<StandAloneImport> standAloneImports = new ArrayList<>();

    private LocationRepository locationRepository;
    private AssetRepository assetRepository;
    private AssetTypeRepository assetTypeRepository;
    private AssetMetaRepository assetMetaRepository;
    private InventoryStateRepository inventoryStateRepository;
    private InventoryDetailStateRepository inventoryDetailStateRepository;
    private InventoryRepository inventoryRepository;
    private InventoryDetailRepository inventoryDetailRepository;

    /**
     * Maps each error type to its summary. importShowErrors rebuilds it from scratch every time
     * errors are reported, so summaries never carry over between runs.
     */
    private Dictionary<StandAloneError.Error, StandAloneError.Summary> summaries = new Hashtable<>();

    /**
     * Used both to split input lines and to join output lines. ASSET_META_SPLIT_CHAR separates key
     * from value in the extra columns past the sixth, which is why the six fixed columns may not
     * contain it.
     */
    private static final String SPLIT_CHARACTER = ",";
    private static final String ASSET_META_SPLIT_CHAR = ":";
    /**
     * PAGE_SIZE is the row count per batch save, and save progress counts pages, not rows.
     * Elsewhere progress is sent on every PROGRESS_SIZE-th item, so with 250 items only 100 and
     * 200 are reported.
     */
    private static final int PAGE_SIZE = 1000;
    private static final int PROGRESS_SIZE = 100;

    private Context context;

    /**
     * Files live under <external storage>/ASSETCONTROL/IN for input and <external
     * storage>/ASSETCONTROL/OUT for results.
     */
    private static final String ASSET_TRACKING_DIRECTORY = "ASSETCONTROL";
    private static final String ASSET_TRACKING_IN_DIRECTORY = "IN";
    private static final String ASSET_TRACKING_OUT_DIRECTORY = "OUT";

    /**
     * All repositories come from a single UnitOfWork built here. The context is kept for database
     * access, configuration lookup, the private files folder and encryption.
     */
    public StandAloneManager(Context context) {
        UnitOfWork unitOfWork = new UnitOfWork(context);

        this.locationRepository = unitOfWork.getLocationRepository();
        this.assetRepository = unitOfWork.getAssetRepository();
        this.assetTypeRepository = unitOfWork.getAssetTypeRepository();
        this.assetMetaRepository = unitOfWork.getAssetMetaRepository();
        this.inventoryStateRepository = unitOfWork.getInventoryStateRepository();
        this.inventoryDetailStateRepository = unitOfWork.getInventoryDetailStateRepository();
        this.inventoryRepository = unitOfWork.getInventoryRepository();
        this.inventoryDetailRepository = unitOfWork.getInventoryDetailRepository();

        this.context = context;
    }

    /**
     * Creates the IN and OUT subfolders only in the same call that finds the root folder missing.
     * If the root already exists, the subfolders are not checked.
     */
    public void checkAndCreateIfNotExists() {
        File sd = Environment.getExternalStorageDirectory();
        File trackingDirectory = new File(sd, ASSET_TRACKING_DIRECTORY);

        if (!trackingDirectory.isDirectory()) {
            trackingDirectory.mkdir();

            File inDirectory = new File(sd, ASSET_TRACKING_DIRECTORY + File.separator + ASSET_TRACKING_IN_DIRECTORY);
            File outDirectory = new File(sd, ASSET_TRACKING_DIRECTORY + File.separator + ASSET_TRACKING_OUT_DIRECTORY);

            if (!inDirectory.isDirectory()) {
                inDirectory.mkdir();
            }

            if (!outDirectory.isDirectory()) {
                outDirectory.mkdir();
            }
        }
    }

    public String getInputTrackingDirectoryPath() {
        return Environment.getExternalStorageDirectory() + File.separator + ASSET_TRACKING_DIRECTORY + File.separator + ASSET_TRACKING_IN_DIRECTORY;
    }

    public boolean inputFilesExist() {
        String path = getInputTrackingDirectoryPath();
        File directory = new File(path);

        // listFiles returns null when the path is not a directory or cannot be read, which is
        // reported as no input.
        File[] files = directory.listFiles();
        if (files == null) {
            return false;
        }
        // Subdirectories are ignored; the first regular file found is enough to return true.
        for (File file : files) {
            if (file.isFile()) {
                return true;
            }
        }

        return false;
    }

    public String getInputFileFullPath(String fileName) {
        return getInputTrackingDirectoryPath() + File.separator + fileName;
    }

    /**
     * Returns whatever findByName yields. The caller can pass that inventory back to importFile
     * with replaceExisting set.
     */
    public Inventory importFindInventory(String name) {
        return this.inventoryRepository.findByName(name);
    }

    /**
     * Set by importFile on the worker thread and used by every import step. exportFile reports
     * through its own parameter instead.
     */
    private SyncListener syncListener;

    /**
     * Each step first calls onSyncProgressMax with its item or page count and a string resource
     * naming the step, then onSyncProgress with running counts. A successful import ends in
     * onSyncFinished, and a rejected one in onSyncError with grouped error samples.
     */
    public interface SyncListener {
        void onSyncProgressMax(int max, int stringId);

        void onSyncProgress(int value);

        void onSyncFinished();

        void onSyncError(List<StandAloneError.Summary> summaries);
    }

    /**
     * Receives a half-open range [start, end) into the list being saved.
     */
    private interface PagedSaver {
        void save(int start, int end);
    }

    /**
     * Returns as soon as the worker thread starts, and all results arrive through the listener.
     * The steps run in a fixed order: parse, duplicate tags, wipe plus location check, state data,
     * inventory, then assets.
     */
    public void importFile(SyncListener syncListener, Uri uri, boolean replaceExisting, Inventory importInventory, String inventoryName) {
        try {
            Thread thread = new Thread(() -> {
                // Reset here so rows from an earlier run are not counted again.
                standAloneImports = new ArrayList<>();

                this.syncListener = syncListener;

                // Later steps assume parsed rows have all six fields. They therefore run only when
                // every line parsed.
                if (!importParseFile(uri)) {
                    this.syncListener.onSyncError(importShowErrors());
                    return;
                }

                if (!importDuplicatedTags()) {
                    this.syncListener.onSyncError(importShowErrors());
                    return;
                }

                // The location check runs on emptied tables; the transaction restores the previous
                // data when the check rejects the file.
                SQLiteDatabase database = OpenHelperManager.getHelper(context, DatabaseHelper.class).getWritableDatabase();
                boolean locationLevelsValid = false;
                database.beginTransaction();
                try {
                    deletePreviousInventoryInfo();
                    locationLevelsValid = importCheckLocationLevels();
                    if (locationLevelsValid) database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

                // Once committed, the tables hold only the locations from this file. Every other
                // table wiped above stays empty until the steps below refill it.
                if (!locationLevelsValid) {
                    this.syncListener.onSyncError(importShowErrors());
                    return;
                }

                // The wipe also emptied the inventory and detail state tables. This step must come
                // before the inventory is saved with state id 1 and before details are created.
                importInitializeData();
                if (replaceExisting) {
                    importUpdateInventory(importInventory);
                } else {
                    importCreateInventory(inventoryName);
                }
                // Runs last because saveAssets attaches pending details to the most recently saved
                // inventory, which the step just above has saved.
                importAssets();

                this.syncListener.onSyncFinished();
            });
            thread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clears detail states before details, details before inventories, and extra fields before
     * assets.
     */
    private void deletePreviousInventoryInfo() {
        this.inventoryDetailStateRepository.deleteAll();
        this.inventoryDetailRepository.deleteAll();
        this.inventoryRepository.deleteAll();
        this.inventoryStateRepository.deleteAll();
        this.assetMetaRepository.deleteAll();
        this.assetRepository.deleteAll();
        this.locationRepository.deleteAll();
        this.assetTypeRepository.deleteAll();
    }

    /**
     * Builds the location tree from every row, then rejects the file if a row points at a location
     * that other rows use as a parent. On rejection, it deletes the locations it added and returns
     * false.
     */
    private boolean importCheckLocationLevels() {
        Log.d("OptimizeImport", "Agregando ubicaciones");
        boolean cancelImport = false;
        Location lastLocation = this.locationRepository.getLastLocation();
        // Locations with ids above this value are the ones added by this pass. They are what the
        // rollback below deletes.
        long lastId = lastLocation == null ? 0 : lastLocation.getId();

        this.syncListener.onSyncProgressMax(standAloneImports.size(), R.string.standalone_import_step_localization_insert);

        int processed = 0;
        for (StandAloneImport standAloneImport : standAloneImports) {
            processed++;

            if (processed % PROGRESS_SIZE == 0)
                this.syncListener.onSyncProgress(processed);

            // The row keeps the id of the returned location. The check below and importAssets both
            // read it back from the row.
            Location createdLocation = this.locationRepository.insertAndGetLocations(standAloneImport.getLocationOne(),
                    standAloneImport.getLocationTwo(),
                    standAloneImport.getLocationThree());
            standAloneImport.setCreatedLocationId(createdLocation.getId());
        }

        Log.d("OptimizeImport", "Validando ubicaciones");
        // Update Tree
        this.locationRepository.updateChildrenCount();

        // The children counts rebuilt just above are what the check below relies on.
        this.syncListener.onSyncProgressMax(standAloneImports.size(), R.string.standalone_import_step_localization_validation);

        int references = 0;

        processed = 0;
        for (StandAloneImport standAloneImport : standAloneImports) {

            processed++;

            if (processed % PROGRESS_SIZE == 0)
                this.syncListener.onSyncProgress(processed);

            Location createdLocation = this.locationRepository.findById(standAloneImport.getCreatedLocationId(), true);
            // Example: row A resolves to a level-1 location and row B's level-2 location hangs
            // under it. A's location then has a children count of 1 and is not level 3, so A gets
            // LocationChildrenCount. Level 3 is never flagged.
            if (createdLocation.getChildrenCount() > 0 && createdLocation.getLevel() != 3) {
                references++;
                standAloneImport.addError(new StandAloneError(StandAloneError.Error.LocationChildrenCount));
            }
        }

        // The surrounding transaction in importFile is also left uncommitted in this case. Counts
        // are rebuilt after the deletes.
        if (references > 0) {
            Log.d("OptimizeImport", "Hay errores con las ubicaciones");
            cancelImport = true;
            List<Location> locations = this.locationRepository.findLocationsGreaterThan(lastId);

            this.syncListener.onSyncProgressMax(locations.size(), R.string.standalone_import_step_localization_rollback);

            processed = 0;
            for (Location location : locations) {
                processed++;

                if (processed % PROGRESS_SIZE == 0)
                    this.syncListener.onSyncProgress(processed);

                this.locationRepository.delete(location);
            }

            // Update Tree
            this.locationRepository.updateChildrenCount();
        }

        Log.d("OptimizeImport", "Fin de agregación de ubicaciones");
        return !cancelImport;
    }

    private boolean importDuplicatedTags() {
        Log.d("OptimizeImport", "Buscando tags duplicados");
        boolean cancelImport = false;
        int duplicated = 0;
        int standAloneImportsSize = standAloneImports.size();
        Set<String> epcs = new HashSet<>();

        this.syncListener.onSyncProgressMax(standAloneImportsSize, R.string.standalone_import_step_duplicate_tags);

        int processed = 0;

        for (StandAloneImport standAloneImport : standAloneImports) {
            processed++;

            if (processed % PROGRESS_SIZE == 0)
                this.syncListener.onSyncProgress(processed);

            String epc = standAloneImport.getEPC();
            // Rows without an EPC are exempt, so any number of untagged rows may be imported.
            if (epc.isEmpty()) continue;

            // Set.add returns false when the EPC is already present, which is what marks a repeat.
            if (!epcs.add(epc)) {
                duplicated++;
                standAloneImport.addError(new StandAloneError(StandAloneError.Error.EPCDuplicated));
            }
        }

        if (duplicated > 0) cancelImport = true;

        Log.d("OptimizeImport", "Fin de la búsqueda de tags duplicados");
        return !cancelImport;
    }

    /**
     * Every line is checked even after an error, so all bad lines can be reported together. It
     * returns false when any line failed. A null path or a file that cannot be opened or read also
     * returns false but records no error for it, so the error list may then be empty.
     */
    private boolean importParseFile(Uri uri) {
        Log.d("OptimizeImport", "Iniciando parseo del archivo");
        int totalErrors = 0;

        try {
            if(uri.getPath() == null) return false;
            FileReader fr = new FileReader(uri.getPath());
            LineNumberReader lnr = new LineNumberReader(fr);
            // A first pass only counts lines for the progress maximum. getLineNumber counts line
            // terminators, so a last line with no terminator is left out of that count.
            lnr.skip(Long.MAX_VALUE);
            int lines = lnr.getLineNumber();
            lnr.close();

            this.syncListener.onSyncProgressMax(lines, R.string.standalone_import_step_parse);

            FileInputStream fileInputStream = new FileInputStream(uri.getPath());
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            String line;
            int index = 0;
            // Each line yields exactly one StandAloneImport. The 1-based index is therefore the
            // line number shown in error samples.
            while ((line = reader.readLine()) != null) {
                index++;

                if (index % PROGRESS_SIZE == 0)
                    this.syncListener.onSyncProgress(index);

                // A blank line has no comma and is reported as SplitCharacter.
                if (!line.contains(SPLIT_CHARACTER)) {
                    totalErrors++;
                    this.standAloneImports.add(new StandAloneImport(index, new StandAloneError(StandAloneError.Error.SplitCharacter), line));
                    continue;
                }

                // The -1 limit keeps trailing empty fields, so "a,b,c,d,e," yields six fields and
                // passes the count check.
                String[] data = line.split(SPLIT_CHARACTER, -1);
                if (data.length < 6) {
                    totalErrors++;
                    this.standAloneImports.add(new StandAloneImport(index, new StandAloneError(StandAloneError.Error.MinimumFieldsRequired), line));
                    continue;
                }

                boolean invalidaData = false;
                // Only the six fixed fields are checked for the key separator. Extra fields are
                // expected to contain it.
                for (int x = 0; x < 6; x++) {
                    if (data[x].contains(ASSET_META_SPLIT_CHAR)) {
                        invalidaData = true;
                        break;
                    }
                }

                if (invalidaData) {
                    totalErrors++;
                    this.standAloneImports.add(new StandAloneImport(index, new StandAloneError(StandAloneError.Error.InvalidCharacterInFormerFields), line));
                    continue;
                }

                // Checks the untrimmed text, so a field holding only spaces passes here but is
                // stored empty after trim.
                if (data[1].isEmpty()) {
                    totalErrors++;
                    this.standAloneImports.add(new StandAloneImport(index, new StandAloneError(StandAloneError.Error.Location1FieldRequired), line));
                    continue;
                }

                // Rejected only when fields 4 and 5 are both empty; one of them is enough.
                if (data[4].isEmpty() && data[5].isEmpty()) {
                    totalErrors++;
                    this.standAloneImports.add(new StandAloneImport(index, new StandAloneError(StandAloneError.Error.FieldsRequired), line));
                    continue;
                }

                // Valid rows carry a None error so that getErrors is never empty. importShowErrors
                // skips the None entries.
                StandAloneError standAloneError = new StandAloneError(StandAloneError.Error.None);

                StandAloneImport standAloneImport = new StandAloneImport(index, standAloneError,
                        data[0].trim(), data[1].trim(), data[2].trim(),
                        data[3].trim(), data[4].trim(), data[5].trim(), line);

                // Only pieces with exactly one key and one value are kept, and other pieces are
                // dropped silently. Split without a limit discards trailing empties, so "color:"
                // gives one part and is dropped, ":red" keeps an empty key, and "a:b:c" is
                // dropped. Keys and values are not trimmed.
                for (int x = 6; x < data.length; x++) {
                    String parts[] = data[x].split(ASSET_META_SPLIT_CHAR);
                    if (parts.length == 2) {
                        standAloneImport.setAdditionalField(parts[0], parts[1]);
                    }
                }

                this.standAloneImports.add(standAloneImport);
            }

            reader.close();
            fileInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        Log.d("OptimizeImport", "Finalizando parseo del archivo");
        // The count covers only per-line errors. Duplicate tags and location levels are checked
        // later.
        return totalErrors <= 0;
    }

    /**
     * Keeps at most three sample lines per error type, each as the error_line text, the line id, "
     * | " and the raw line. The qty stops at 3 with them, so five SplitCharacter lines give qty 3
     * and three samples. Failures are only printed.
     */
    private void importAddSummaryError(StandAloneImport standAloneImport, StandAloneError.Error error) {
        try {
            StandAloneError.Summary summary = summaries.get(error);
            if (summary == null) {
                summary = new StandAloneError.Summary();
                summary.setError(error);

                summary.addLine(Application.getContext().getString(R.string.error_line) + standAloneImport.getLineId() +
                        " | " + standAloneImport.getRawLine());

                summary.setQty(1);
                summaries.put(error, summary);
            } else {
                if (summary.getQty() < 3) {
                    summary.addLine(Application.getContext().getString(R.string.error_line) + standAloneImport.getLineId() +
                            " | " + standAloneImport.getRawLine());

                    summary.setQty(summary.getQty() + 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Rebuilds the summaries from every row's errors, skipping None entries.
     */
    private List<StandAloneError.Summary> importShowErrors() {
        summaries = new Hashtable<>();

        for (StandAloneImport standAloneImport : standAloneImports) {
            for (StandAloneError standAloneError : standAloneImport.getErrors()) {
                StandAloneError.Error error = standAloneError.getError();

                if (error == StandAloneError.Error.None) continue;

                importAddSummaryError(standAloneImport, error);
            }
        }

        // Order follows Hashtable enumeration, not file order or error type order.
        return Collections.list(summaries.elements());
    }

    /**
     * Calls the saver once per page and reports progress as the page count done.
     */
    private void savePaged(int numPages, int totalRecords, PagedSaver pagedSaver) {
        int currentProgress = 0;
        for (int i = 0; i < numPages; i++) {
            int start = i * PAGE_SIZE;
            // Example: 2500 records make 3 pages, [0,1000), [1000,2000) and [2000,2500). With 0
            // records numPages is 0 and nothing is called.
            int end = Math.min(start + PAGE_SIZE, totalRecords);
            pagedSaver.save(start, end);
            currentProgress += 1;
            this.syncListener.onSyncProgress(currentProgress);
        }
    }

    private void saveAssets(List<Asset> assets) {
        Log.d("OptimizeImport", "Guardando activos");
        // Ceiling division, so 1001 assets give 2 pages.
        int numPages = (int) Math.ceil((double) assets.size() / PAGE_SIZE);

        int totalRecords = assets.size();
        this.syncListener.onSyncProgressMax(numPages, R.string.standalone_import_step_save_assets);
        // Assumes an inventory exists. importFile saves one just before this step.
        Inventory inventory = this.inventoryRepository.getLastInventory();
        long inventoryId = inventory.getId();

        savePaged(numPages, totalRecords, (start, end) -> {
            List<Asset> currentPage = assets.subList(start, end);
            this.assetRepository.saveAll(currentPage);
            // Each saved page gets pending detail rows under that inventory, so the details match
            // the assets saved in the same page.
            this.inventoryDetailRepository.createPendingInventoryDetail(inventoryId, currentPage);
        });
        Log.d("OptimizeImport", "Fin de guardando activos");
    }

    private void saveAssetMetas(List<AssetMeta> assetMetas) {
        Log.d("OptimizeImport", "Guardando campos adicionales");
        int numPages = (int) Math.ceil((double) assetMetas.size() / PAGE_SIZE);

        int totalRecords = assetMetas.size();
        this.syncListener.onSyncProgressMax(numPages, R.string.standalone_import_step_save_asset_metass);

        savePaged(numPages, totalRecords, (start, end) -> {
            List<AssetMeta> currentPage = assetMetas.subList(start, end);
            this.assetMetaRepository.saveAll(currentPage);
        });
        Log.d("OptimizeImport", "Fin de guardando campos adicionales");
    }

    /**
     * Turns each row into an asset plus its extra fields, collecting them in memory. It then saves
     * both lists in pages, assets first.
     */
    private void importAssets() {
        Log.d("OptimizeImport", "Importando activos");

        // Name-to-id cache. The first type with a given name wins, and new types are added to it
        // as rows create them.
        Map<String, Long> assetTypesHashMap = new HashMap<>();
        List<AssetType> assetTypes = this.assetTypeRepository.getAll();

        for (AssetType assetType : assetTypes) {
            String key = assetType.getName();

            if (!assetTypesHashMap.containsKey(key)) {
                assetTypesHashMap.put(key, assetType.getId());
            }
        }

        // Existing assets keyed by EPC, with the first asset per EPC kept.
        Map<String, Asset> assetHashMap = new HashMap<>();
        List<Asset> assets = this.assetRepository.getAll();

        for (Asset asset : assets) {
            String key = asset.getEpc1();
            if (!assetHashMap.containsKey(key)) {
                assetHashMap.put(key, asset);
            }
        }

        this.syncListener.onSyncProgressMax(standAloneImports.size(), R.string.standalone_import_step_assets);

        // 0 means the row has no type, and the asset's type is then left unset.
        long assetTypeId = 0;
        // Ids are handed out in memory from these starting points, so extra fields can reference
        // an asset id before the asset is saved.
        long assetNextId = this.assetRepository.getNextAssetId();
        long assetMetaNexId = this.assetMetaRepository.getNextAssetMetaId();

        List<Asset> assetsToSave = new ArrayList<>();
        List<AssetMeta> assetMetasToSave = new ArrayList<>();

        int processed = 0;
        for (StandAloneImport standAloneImport : standAloneImports) {
            processed++;

            if (processed % PROGRESS_SIZE == 0)
                this.syncListener.onSyncProgress(processed);

            // Every branch sets assetTypeId for the current row, so a type never carries over from
            // the previous row.
            String assetType = standAloneImport.getAssetType();
            if (!assetType.isEmpty()) {
                if (assetTypesHashMap.containsKey(assetType)) {
                    Long id = assetTypesHashMap.get(assetType);
                    if (id != null) {
                        assetTypeId = id;
                    } else {
                        assetTypeId = 0;
                    }
                } else {
                    // A type missing from the cache is looked up again, and if it is absent it is
                    // saved at once rather than batched. The cache then stops later rows with the
                    // same name from creating it again.
                    AssetType prevAssetType = this.assetTypeRepository.findByName(assetType);
                    if (prevAssetType == null) {
                        AssetType newAssetType = new AssetType();
                        newAssetType.setId(this.assetTypeRepository.getNextAssetTypeId());
                        newAssetType.setName(assetType);
                        this.assetTypeRepository.save(newAssetType);

                        assetTypeId = newAssetType.getId();
                        assetTypesHashMap.put(assetType, assetTypeId);
                    } else {
                        assetTypeId = prevAssetType.getId();
                        assetTypesHashMap.put(assetType, assetTypeId);
                    }
                }
            } else {
                assetTypeId = 0;
            }

            Asset asset;

            // An empty EPC always creates a new asset. A known EPC updates that asset, and an
            // unknown EPC creates an asset carrying the EPC.
            String key = standAloneImport.getEPC();
            if (key.isEmpty()) {
                asset = new Asset();
                asset.setId(assetNextId++);

                if (assetTypeId != 0) {
                    asset.setAssetTypeId(assetTypeId);
                }

                asset.setDescription(standAloneImport.getAssetDescription());
                asset.setLocationId(standAloneImport.getCreatedLocationId());
                assetsToSave.add(asset);

                Map<String, String> additionalFields = standAloneImport.getAdditionalFields();
                for (String field : additionalFields.keySet()) {
                    String value = additionalFields.get(field);
                    AssetMeta assetMeta = new AssetMeta(assetMetaNexId++, asset.getId(), field, value);
                    assetMetasToSave.add(assetMeta);
                }
            } else {
                // The updated asset's old extra fields are deleted right away, and the fields from
                // this row replace them when the batch is saved.
                if (assetHashMap.containsKey(key)) {
                    asset = assetHashMap.get(key);
                    if (asset != null) {
                        if (assetTypeId != 0) {
                            asset.setAssetTypeId(assetTypeId);
                        }

                        asset.setDescription(standAloneImport.getAssetDescription());
                        asset.setLocationId(standAloneImport.getCreatedLocationId());
                        assetsToSave.add(asset);

                        // Delete additional fields
                        this.assetMetaRepository.deleteByAssetId(asset.getId());
                    }
                } else {
                    // New assets are not added to assetHashMap. Duplicate EPCs were already
                    // rejected, so each EPC reaches this branch at most once.
                    asset = new Asset();
                    asset.setId(assetNextId++);

                    if (assetTypeId != 0) {
                        asset.setAssetTypeId(assetTypeId);
                    }

                    asset.setDescription(standAloneImport.getAssetDescription());
                    asset.setLocationId(standAloneImport.getCreatedLocationId());
                    asset.setEpc1(standAloneImport.getEPC());
                    assetsToSave.add(asset);
                }

                // asset is null only when the cache holds a null value for the key, and then the
                // row adds nothing.
                if (asset != null) {
                    Map<String, String> additionalFields = standAloneImport.getAdditionalFields();
                    for (String field : additionalFields.keySet()) {
                        String value = additionalFields.get(field);
                        AssetMeta assetMeta = new AssetMeta(assetMetaNexId++, asset.getId(), field, value);
                        assetMetasToSave.add(assetMeta);
                    }
                }
            }
        }

        // Assets are saved before their extra fields, which reference their ids.
        saveAssets(assetsToSave);
        saveAssetMetas(assetMetasToSave);

        Log.d("OptimizeImport", "Fin de importación de activos");
    }

    private void importInitializeData() {
        Log.d("OptimizeImport", "Inicializar data");
        this.inventoryStateRepository.initializeData();
        this.inventoryDetailStateRepository.initializeData();
        Log.d("OptimizeImport", "Fin de inicializar data");
    }

    private void importCreateInventory(String name) {
        Log.d("OptimizeImport", "Creando inventario");
        Inventory inventory = new Inventory();
        inventory.setId(this.inventoryRepository.getNextInventoryId());
        inventory.setName(name);
        // A new inventory starts in state 1 with location 0 and is marked as planned.
        inventory.setInventoryStateId(1L);
        inventory.setLocationId(0L);
        inventory.setPlanned(true);
        this.inventoryRepository.save(inventory);
        Log.d("OptimizeImport", "Fin de creando inventario");
    }

    /**
     * Drops the inventory's details and resets its state to 1 and location to 0. Name and planned
     * flag are kept, and saveAssets then recreates its details.
     */
    private void importUpdateInventory(Inventory inventory) {
        this.inventoryDetailRepository.deleteByInventory(inventory.getId());
        inventory.setInventoryStateId(1L);
        inventory.setLocationId(0L);
        this.inventoryRepository.save(inventory);
    }

    /**
     * Looks only for the CSV named after the inventory, not the signature or hash files.
     */
    public boolean outputFileExists(long inventoryId) {
        Inventory inventory = this.inventoryRepository.findById(inventoryId);
        if (inventory != null) {
            File file = getAuditResultFile(inventory.getName());
            return file.exists();
        }
        return false;
    }

    /**
     * Writes one CSV line per detail: ten fixed columns, plus key:value extras when enabled. It
     * then copies the signature and writes the hash file. The asset and its location are assumed
     * to exist for each detail. When the CSV cannot be written, onSyncError is called with no
     * summaries and neither the signature nor the hash file is written.
     */
    public void exportFile(SyncListener syncListener, long inventoryId) {
        Inventory inventory = this.inventoryRepository.findById(inventoryId);
        List<InventoryDetail> inventoryDetails = this.inventoryDetailRepository.findByInventory(inventoryId);

        List<String> lines = new ArrayList<>();
        syncListener.onSyncProgressMax(inventoryDetails.size(), R.string.standalone_export);

        // Marks a detail when another detail for the same asset has a later date and is not in
        // state 5. Example: asset 10 has A dated t1 and B dated t2 > t1 in state 3, so A is
        // dropped. If B were in state 5, A would stay.
        List<InventoryDetail> toBeRemoved = new ArrayList<>();
        for (InventoryDetail item : inventoryDetails) {
            for (InventoryDetail check : inventoryDetails) {
                if (check.getId() == item.getId()) continue;
                if (check.getAssetId() != item.getAssetId()) continue;
                if (check.getDate().compareTo(item.getDate()) <= 0) continue;
                if (check.getInventoryDetailStateId() == 5L) continue;

                toBeRemoved.add(item);
            }
        }

        // An item can be marked more than once. Removing one that is already gone changes nothing.
        for (InventoryDetail item : toBeRemoved) {
            inventoryDetails.remove(item);
        }

        int processed = 0;
        for (InventoryDetail inventoryDetail : inventoryDetails) {

            processed++;

            if (processed % PROGRESS_SIZE == 0)
                syncListener.onSyncProgress(processed);

            StandAloneExport standAloneExport = new StandAloneExport();
            boolean isLocated = false;

            // The asset and its type are looked up before the state check, and the asset is
            // assumed to exist.
            Asset asset = this.assetRepository.findById(inventoryDetail.getAssetId());

            AssetType assetType = this.assetTypeRepository.findById(asset.getAssetTypeId());

            long inventoryDetailStateId = inventoryDetail.getInventoryDetailStateId();
            // State 5 rows are left out. States 2, 3, 4 and 7 count as located, and only located
            // rows fill the three inventory location columns.
            if (inventoryDetailStateId == 5L) {
                continue;
            } else if (inventoryDetailStateId == 2L
                    || inventoryDetailStateId == 3L
                    || inventoryDetailStateId == 4L
                    || inventoryDetailStateId == 7L) {
                isLocated = true;
            }

            InventoryDetailState inventoryDetailState = this.inventoryDetailStateRepository.findById(inventoryDetailStateId);

            String epc = asset.getEpc1();
            if (epc == null || epc.isEmpty())
                standAloneExport.setEpc("");
            else
                standAloneExport.setEpc(asset.getEpc1());

            // The first three location columns come from the asset's own location. The last three
            // come from where the detail was recorded.
            Long assetLocationId = asset.getLocationId();
            SparseArray<String> locations = exportGetLocations(assetLocationId);

            if (locations.get(1) != null) standAloneExport.setLocationOne(locations.get(1));
            else standAloneExport.setLocationOne("");

            if (locations.get(2) != null) standAloneExport.setLocationTwo(locations.get(2));
            else standAloneExport.setLocationTwo("");

            if (locations.get(3) != null) standAloneExport.setLocationThree(locations.get(3));
            else standAloneExport.setLocationThree("");

            String assetDesc = asset.getDescription();
            if (assetDesc == null || assetDesc.isEmpty()) standAloneExport.setDescription("");
            else standAloneExport.setDescription(assetDesc);

            if (assetType == null) standAloneExport.setAssetType("");
            else standAloneExport.setAssetType(assetType.getName());

            if (inventoryDetailState == null || inventoryDetailState.getName().isEmpty())
                standAloneExport.setResult("");
            else standAloneExport.setResult(inventoryDetailState.getName());

            locations = exportGetLocations(inventoryDetail.getLocationId());

            if (locations.get(1) != null && isLocated)
                standAloneExport.setInventoryLocationOne(locations.get(1));
            else standAloneExport.setInventoryLocationOne("");

            if (locations.get(2) != null && isLocated)
                standAloneExport.setInventoryLocationTwo(locations.get(2));
            else standAloneExport.setInventoryLocationTwo("");

            if (locations.get(3) != null && isLocated)
                standAloneExport.setInventoryLocationThree(locations.get(3));
            else standAloneExport.setInventoryLocationThree("");

            // The first six columns follow the order the import reads, so the file can be imported
            // again. Values are joined without quoting, and a value holding a comma adds columns.
            StringBuilder text = new StringBuilder();
            text.append(standAloneExport.getEpc()).append(SPLIT_CHARACTER);
            text.append(standAloneExport.getLocationOne()).append(SPLIT_CHARACTER);
            text.append(standAloneExport.getLocationTwo()).append(SPLIT_CHARACTER);
            text.append(standAloneExport.getLocationThree()).append(SPLIT_CHARACTER);
            text.append(standAloneExport.getDescription()).append(SPLIT_CHARACTER);
            text.append(standAloneExport.getAssetType()).append(SPLIT_CHARACTER);
            text.append(standAloneExport.getResult()).append(SPLIT_CHARACTER);
            text.append(standAloneExport.getInventoryLocationOne()).append(SPLIT_CHARACTER);
            text.append(standAloneExport.getInventoryLocationTwo()).append(SPLIT_CHARACTER);
            text.append(standAloneExport.getInventoryLocationThree());

            // Extra fields use the same key:value form the import accepts after the sixth column.
            if (GeneralConfiguration.getExportAssetMetas(context)) {
                // Additional Fields
                List<AssetMeta> assetMetas = this.assetMetaRepository.getByAssetId(inventoryDetail.getAssetId());
                for (AssetMeta assetMeta : assetMetas) {
                    text.append(SPLIT_CHARACTER).append(assetMeta.getKey())
                            .append(ASSET_META_SPLIT_CHAR).append(assetMeta.getValue());
                }
            }

            text.append(System.lineSeparator());
            lines.add(text.toString());
        }

        // The hash is computed from the written CSV, so it only runs after the CSV has been
        // written.
        if (!exportFile(lines, inventory.getName())) {
            syncListener.onSyncError(new ArrayList<>());
            return;
        }
        exportSignature(inventory.getSignatureFileName());
        exportHashFile(inventory);

        syncListener.onSyncFinished();
    }

    /**
     * Writes the lines as they are, each already ending in a line separator. It returns false if
     * writing or closing fails.
     */
    private boolean exportFile(List<String> lines, String inventoryName) {
        File outputFile = getAuditResultFile(inventoryName);

        FileWriter writer = null;
        BufferedWriter bufferedWriter = null;
        boolean written = true;

        try {
            // FileWriter without an append flag replaces any earlier file of the same name.
            writer = new FileWriter(outputFile);
            bufferedWriter = new BufferedWriter(writer);

            for (String line : lines) {
                bufferedWriter.write(line);
            }

        } catch (IOException exception) {
            exception.printStackTrace();
            written = false;
        } finally {
            try {
                if (bufferedWriter != null)
                    bufferedWriter.close();

                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            }
        }
        return written;
    }

    /**
     * Copies the named file from the app's private files folder to OUT. If the source is missing,
     * nothing is copied. Errors are only printed, so the export still reports success.
     */
    private void exportSignature(String signatureFileName) {
        File inputFile = new File(context.getFilesDir() + "/" + signatureFileName);
        File outputFile = getSignatureFile(signatureFileName);
        try {
            if (inputFile.exists()) {
                try (InputStream in = new FileInputStream(inputFile);
                     OutputStream out = new FileOutputStream(outputFile)) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hashes the CSV and, when present, the copied signature file, joins the digests, encrypts
     * them and writes <inventory name>.hash to OUT. No hash file is written when the CSV is
     * missing or encryption returns null.
     */
    private void exportHashFile(Inventory inventory) {
        byte[] auditResultBuff = null;
        byte[] arbitraryFileBuff = null;

        File auditResultFile = getAuditResultFile(inventory.getName());
        if(auditResultFile.exists()) {
            auditResultBuff = SecurityHelper.getMd5(auditResultFile);
        }

        File arbitraryFile = getSignatureFile(inventory.getSignatureFileName());
        if (arbitraryFile.exists()) {
            arbitraryFileBuff = SecurityHelper.getMd5(arbitraryFile);
        }

        //Compose bytes
        if (auditResultBuff == null)
            return;

        // With a signature the buffer is the CSV digest followed by the signature digest. With
        // 16-byte digests that is 32 bytes, and without a signature it is the CSV digest alone.
        byte[] buffer;
        if (arbitraryFileBuff != null) {
            buffer = new byte[auditResultBuff.length + arbitraryFileBuff.length];
            System.arraycopy(auditResultBuff, 0, buffer, 0, auditResultBuff.length);
            System.arraycopy(arbitraryFileBuff, 0, buffer, auditResultBuff.length, arbitraryFileBuff.length);
        } else {
            buffer = auditResultBuff;
        }

        byte[] encryptedBuffer = SecurityHelper.encrypt(context, buffer);

        if (encryptedBuffer == null)
            return;

        // Uses the same folder and base name as the CSV, with a .hash extension.
        String filePath = ASSET_TRACKING_DIRECTORY + File.separator + ASSET_TRACKING_OUT_DIRECTORY + "/" + inventory.getName() + ".hash";
        File outputFile = new File(Environment.getExternalStorageDirectory(), filePath);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
            bos.write(encryptedBuffer);
            bos.flush();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The inventory name is used as the file name as it is.
     */
    private File getAuditResultFile(String inventoryName) {
        String filePath = ASSET_TRACKING_DIRECTORY + File.separator + ASSET_TRACKING_OUT_DIRECTORY + "/" + inventoryName + ".csv";
        return new File(Environment.getExternalStorageDirectory(), filePath);
    }

    private File getSignatureFile(String signatureFileName) {
        String filePath = ASSET_TRACKING_DIRECTORY + File.separator + ASSET_TRACKING_OUT_DIRECTORY + "/" + signatureFileName;
        return new File(Environment.getExternalStorageDirectory(), filePath);
    }

    /**
     * Returns location names keyed by level 1 to 3, walking up parents from the given location.
     * Example: a level-3 room yields keys 3, 2 and 1 for room, its parent and that parent's
     * parent.
     */
    private SparseArray<String> exportGetLocations(Long locationId) {
        SparseArray<String> standAloneExportLocations = new SparseArray<>();

        Location location = this.locationRepository.findById(locationId);

        // Any other level returns an empty array, which the caller writes as blank columns. The
        // location and its parents are assumed to exist.
        switch (location.getLevel()) {
            case 1:
                standAloneExportLocations.put(1, location.getName());
                break;
            case 2:
                standAloneExportLocations.put(2, location.getName());

                Location firstLocation = this.locationRepository.findById(location.getParentId());
                standAloneExportLocations.put(1, firstLocation.getName());
                break;
            case 3:
                standAloneExportLocations.put(3, location.getName());

                Location secondLocation = this.locationRepository.findById(location.getParentId());
                standAloneExportLocations.put(2, secondLocation.getName());

                Location thirdLocation = this.locationRepository.findById(secondLocation.getParentId());
                standAloneExportLocations.put(1, thirdLocation.getName());
                break;
        }

        return standAloneExportLocations;
    }
}
