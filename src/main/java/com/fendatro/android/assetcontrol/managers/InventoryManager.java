package com.fendatro.android.assetcontrol.managers;

import android.content.Context;
import android.os.Handler;

import com.fendatro.android.assetcontrol.core.Application;
import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.entities.Asset;
import com.fendatro.android.assetcontrol.entities.Inventory;
import com.fendatro.android.assetcontrol.entities.InventoryDetail;
import com.fendatro.android.assetcontrol.entities.Location;
import com.fendatro.android.assetcontrol.listitems.InventoryDetailItem;
import com.fendatro.android.assetcontrol.listitems.InventoryItem;
import com.fendatro.android.assetcontrol.services.AudioService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Tracks one audit of one inventory at one location. It loads detail lists by state, turns RFID
 * and barcode reads into detail state changes, and drives the feedback sounds. Detail states used
 * here: 1 pending, 2 well-located, 3 wrong-located, 4 new, 5 not found, 6 in process, 7 ignored.
 */
public class InventoryManager
{
    private Context context;

    private long inventoryId;
    private long locationId;

    private Inventory inventory;

    private final UnitOfWork unitOfWork;

    private List<InventoryDetailItem> inventoryPending;
    private List<InventoryDetailItem> inventoryWellLocated;
    private List<InventoryDetailItem> inventoryWrongLocated;
    private List<InventoryDetailItem> inventoryNew;

    /**
     * Holds the EPCs already handled since the last clearRfidList. Repeated reads of the same tag
     * are dropped before any database lookup.
     */
    private HashSet<String> rfidList = new HashSet<>();

    private HashMap<Integer, Integer> inventoryCounters = new HashMap<>();

    /**
     * These flags are set by read processing and cleared by the sound loops when they play, so at
     * most one sound of each kind plays per 100 ms however many tags matched.
     */
    private volatile boolean newTagsFound = false;
    private volatile boolean wrongTagsFound = false;
    private volatile boolean wellTagsFound = false;
    private boolean canActivateSound;

    /**
     * An id of 0 means none: the inventory stays null and queries run with 0 as the inventory or
     * location id.
     */
    public InventoryManager(Context context) { this(context, 0, 0); }
    public InventoryManager(Context context, long inventoryId) { this(context, inventoryId, 0); }
    public InventoryManager(Context context, long inventoryId, long locationId)
    {
        this.unitOfWork = new UnitOfWork(context);

        this.context = context;
        this.inventoryId = inventoryId;
        this.locationId = locationId;

        // Only a positive id loads the entity; otherwise getInventory returns null.
        if (inventoryId > 0)
        {
            this.inventory = unitOfWork.getInventoryRepository().findById(inventoryId);
        }
    }

    public void loadInventoryItems()
    {
        // Pending, not found and in process are shown together as one pending list.
        inventoryPending = getInventoryDetailItems(1);//PENDING
        inventoryPending.addAll(getInventoryDetailItems(5));//NOT FOUND
        inventoryPending.addAll(getInventoryDetailItems(6));//IN PROCESS

        inventoryWellLocated = getInventoryDetailItems(2);//WELL-LOCATED
        inventoryWrongLocated = getInventoryDetailItems(3);//WRONG-LOCATED
        inventoryNew = getInventoryDetailItems(4);//NEW

        // Key 1 counts all three merged pending states, and states 5 and 6 have no key of their
        // own. Each call replaces the map, so a reference taken earlier keeps the old counts.
        inventoryCounters = new HashMap<Integer, Integer>()
        {{
            put(1, inventoryPending.size());
            put(2, inventoryWellLocated.size());
            put(3, inventoryWrongLocated.size());
            put(4, inventoryNew.size());
        }};
    }

    public HashMap<Integer, Integer> getInventoryCounters() { return inventoryCounters; }
    public List<InventoryDetailItem> getInventoryPending() { return inventoryPending; }
    public List<InventoryDetailItem> getInventoryWellLocated() { return inventoryWellLocated; }
    /**
     * This getter re-queries on every call, unlike the others, so wrong-located reads made after
     * loadInventoryItems show up. The counters map is not updated.
     */
    public List<InventoryDetailItem> getInventoryWrongLocated()
    {
        inventoryWrongLocated = getInventoryDetailItems(3);

        return inventoryWrongLocated;
    }
    public List<InventoryDetailItem> getInventoryNew() { return inventoryNew; }

    /**
     * Obtiene una locación específica.
     *
     * @param locationId el id de la locación
     * @return el objeto de la locación
     */
    public Location getLocation(long locationId)
    {
        return unitOfWork.getLocationRepository().findById(locationId);
    }

    /**
     * Obtiene un listado de los elementos de inventario
     * y sus respectivas locaciones según el estado de
     * inventario.
     *
     * @param stateId el id del estado de inventario a buscar
     * @return el listado de detalles de inventario
     */
    private List<InventoryDetailItem> getInventoryDetailItems(int stateId)
    {
        // Detail rows are fetched first, then enriched with asset metadata.
        List<InventoryDetailItem> inventoryDetails = unitOfWork.getInventoryDetailRepository()
                .getInventoryDetailItems(stateId, this.inventoryId, this.locationId);

        return unitOfWork.getAssetMetaRepository()
                .getInventoryDetailItems(inventoryDetails);
    }

    /**
     * Me trae un listado de los inventarios que no finalizaron.
     * @return lista de inventarios no finalizados
     */
    public List<InventoryItem> getPendingOrInProcessInventories()
    {
        return unitOfWork.getInventoryRepository().findPendingsOrInProcess();
    }

    public List<Location> findByLevel(int level)
    {
        return unitOfWork.getLocationRepository().findByLevel(level);
    }

    /**
     * The client ids with this behavior are listed here by hand.
     */
    private boolean canAuditNegativeLocations()
    {
        return Application.CLIENT_ID == 18 ||
                Application.CLIENT_ID == 25 ||
                Application.CLIENT_ID == 28 ||
                Application.CLIENT_ID == 32 ||
                Application.CLIENT_ID == 34;
    }


    public List<Location> findByParent(long id)
    {
        // findByParent gets false for the clients listed above and true for all others.
        if (canAuditNegativeLocations())
        {
            return unitOfWork.getLocationRepository().findByParent(id, false);
        }
        else
        {
            return unitOfWork.getLocationRepository().findByParent(id, true);
        }
    }

    /**
     * Me devuelve el id del estado de inventario.
     *
     * @param id el id del inventario
     * @return el id del estado de inventario
     */
    private long getInventoryState(long id)
    {
        return unitOfWork.getInventoryRepository().getInventoryState(id);
    }

    /**
     * Obtiene el nombre del estado del inventario.
     * Por ejemplo: en proceso, pendiente
     *
     * @param id el id del estado del inventario
     * @return el nombre del estado del inventario
     */
    public String getInventoryStateName(long id)
    {
        return unitOfWork.getInventoryStateRepository().findById(id).getName();
    }

    /**
     * Cambiar el estado del inventario.
     *
     * @param stateId id el nuevo estado de inventario
     */
    public void changeInventoryState(int stateId)
    {
        // The stored state is read first so that an unchanged state causes no write.
        if (getInventoryState(this.inventoryId) == stateId)
        {
            return;
        }

        unitOfWork.getInventoryRepository().setInventoryState(this.inventoryId, stateId);
    }

    /**
     * Prepara o inicializa un inventario al iniciar el auditaje, si aún no tiene
     * detalles para la ubicación actual.
     */
    public void createInventoryDetail()
    {
        InventoryDetail inventoryDetail = unitOfWork.getInventoryDetailRepository()
                .findByInventoryAndLocation(this.inventoryId, this.locationId);

        // An existing detail for this inventory and location means the audit already started here,
        // so pending rows are not created twice.
        if (inventoryDetail != null) return;

        List<Asset> assets = unitOfWork.getAssetRepository()
                .findByLocation(this.locationId);

        // A location without assets gets no rows, so a later call checks again.
        if (assets != null && assets.size() > 0)
        {
            unitOfWork.getInventoryDetailRepository()
                .createPendingInventoryDetail(this.inventoryId, this.locationId, assets);
        }
    }

    /**
     * Prepara o inicializa un inventario standalone para la ubicación seleccionada.
     * A diferencia del método anterior, no verifica si ya existen detalles.
     */
    public void createInventoryDetailStandAlone()
    {
        List<Asset> assets = unitOfWork.getAssetRepository().findByLocation(this.locationId);

        if(assets != null && assets.size() > 0)
        {
            unitOfWork.getInventoryDetailRepository()
                    .createPendingInventoryDetailStandAlone(inventoryId, locationId, assets);
        }
    }

    /**
     * @return inventarios que finalizaron
     */
    public List<Inventory> getFinishedInventories()
    {
        return unitOfWork.getInventoryRepository().getFinishedInventories();
    }

    public void clearRfidList() { rfidList = new HashSet<>(); }

    /**
     * Me finaliza el inventario.
     */
    public void finishInventory()
    {
        unitOfWork.getInventoryRepository().finalizeInventory(this.inventoryId);
    }

    /**
     * Finaliza el inventario y le añade las observaciones correspondientes.
     * @param note observación a añadir
     */
    public void finishInventory(String note)
    {
        unitOfWork.getInventoryRepository().finalizeInventory(this.inventoryId, note);
    }

    /**
     * Me cancela un inventario. Cancelar implica que se eliminen los dettales de inventario
     * generados hasta este momento. Si el inventario era PLANIFICADO y la aplicaicón no es
     * standalone, simplemente cambio el estado de vuelta a pendiente. En caso contrario, lo
     * borro.
     *
     * Incluye el borrado de los activos de creación reciente.
     */
    public void cancelInventory()
    {
        // Created assets and all details are removed before the inventory is reset or deleted. The
        // inventory row is looked up afterwards and must still exist.
        unitOfWork.getAssetRepository().deleteCreatedInInventory(this.inventoryId);
        unitOfWork.getInventoryDetailRepository().deleteByInventory(this.inventoryId);

        if(unitOfWork.getInventoryRepository().findById(this.inventoryId).isPlanned()
                && !Application.IS_STANDALONE)
        {
            // The state goes back to 1 (pending) so a planned inventory can be audited again.
            unitOfWork.getInventoryRepository().setInventoryState(this.inventoryId, 1);
        }
        else
        {
            unitOfWork.getInventoryRepository().delete(this.inventoryId);
        }
    }

    public Inventory getInventory()
    {
        return this.inventory;
    }

    /**
     * Crear un nuevo inventario. Devuelvo el id del nuevo iventario creado
     *
     * @param name nombre del nuevo inventario
     * @return id del inventario creado
     */
    public long saveNewInventory(String name, boolean isStockControl)
    {
        // The id comes from the repository and is set before saving.
        long id = unitOfWork.getInventoryRepository().getNextInventoryId();

        Inventory inventory = new Inventory();
        inventory.setId(id);
        inventory.setName(name);
        // New inventories start as pending (1) with location 0.
        inventory.setInventoryStateId(1);
        inventory.setLocationId(0);
        inventory.setStockControl(isStockControl);
        unitOfWork.getInventoryRepository().save(inventory);

        return id;
    }


    public void processRfid(String code)
    {
        // Invalid EPCs are dropped before they are recorded in rfidList.
        if (!Application.EPC_INFO.isValidEpc(code)) return;

        // The check and the insert share one lock, so two reader threads cannot both process the
        // same tag.
        synchronized (this)
        {
            if (rfidList.contains(code))
            {
                return;
            }

            rfidList.add(code);
        }

        // The lookup removes the header, as a created asset stores its EPC without it.
        Asset asset = unitOfWork.getAssetRepository().findByEpc(code);

        asset = processNewInventoryAssetByRfid(asset, code);

        processInventory(asset);
    }

    /**
     * Barcodes are not deduplicated: every scan is looked up and processed.
     */
    public void processBarcode(String code)
    {
        Asset asset = unitOfWork.getAssetRepository().findByBarcode(code);

        asset = processNewInventoryAssetByBarcode(asset, code);

        processInventory(asset);
    }

    /**
     * Obtiene el id de la locación de un inventario.
     *
     * @param inventoryId id del inventario
     * @return id de la locación del inventario
     */
    public long findLocationForInventory(long inventoryId)
    {
        return unitOfWork.getInventoryRepository()
                .findById(inventoryId)
                .getLocationId();
    }

    /**
     * Me cambia el estado de un detalle de inventario a ignorado.
     * @param inventoryDetailId identificador del detalle de inventario
     */
    public void setIgnored(long inventoryDetailId)
    {
        unitOfWork.getInventoryDetailRepository()
                .changeAssetState(inventoryDetailId, 7);
    }

    /**
     * Si el activo reconocido por un código de barras existe, entonces me devuevlo dicho activo.
     * En caso contrario, lo creo en la base de datos y lo devuelvo.
     * @param asset el activo que supuestamente coincide con el código
     * @param code código con que se buscó el activo
     * @return objeto del tipo de activo
     */
    private Asset processNewInventoryAssetByBarcode(Asset asset, String code)
    {
        return (asset == null) ? createNewInventoryDetail(code) : asset;
    }

    /**
     * Si el activo reconocido por un EPC existe, entonces me devuevlo dicho activo.
     * En caso contrario, lo creo en la base de datos y lo devuelvo.
     * @param asset el activo que supuestamente coincide con el EPC
     * @param code código con que se buscó el activo
     * @return objeto del tipo de activo
     */
    private Asset processNewInventoryAssetByRfid(Asset asset, String code)
    {
        // The header is used as a regular expression, and only its first match is removed.
        return (asset == null) ? createNewInventoryDetail(code.replaceFirst(Application.EPC_INFO.getEpcHeader(), "")) : asset;
    }

    /**
     * Crea un activo no reconocido por código y me lo devuelve.
     * @param code código con que se buscó el activo
     * @return objeto del tipo activo
     */
    private Asset createNewInventoryDetail(String code)
    {
        // An unknown code becomes a new asset in the current location. It is flagged for sync and
        // as created in this inventory, so cancelInventory can remove it.
        Asset asset = new Asset();
        asset.setEpc1(code);
        asset.setCreatedInInventory(true);// new
        asset.setPendingSynchronization(true);
        asset.setLocationId(this.locationId);

        synchronized (this)
        {
            // Reading max id plus one and saving happen under the lock so concurrent reads on this
            // manager cannot take the same id. The lock does not cover other writers.
            asset.setId(unitOfWork.getAssetRepository().getMaxId() + 1);
            unitOfWork.getAssetRepository().save(asset);
        }

        // The detail is created as new (4).
        unitOfWork.getInventoryDetailRepository()
                .createInventoryDetail(this.inventoryId, this.locationId, asset.getId(), 4);

        newTagsFound = true;

        return asset;
    }

    /**
     * Me crea o modifica un detalle de inventario, según exista o no en el inventario actual.
     * de existir, cambia el estado del inventario y la locación.
     * @param asset el objeto de tipo activo
     */
    private void processInventory(Asset asset)
    {
        // A freshly created asset already has a new detail here, so it takes this branch and stays
        // at state 4.
        InventoryDetail inventoryDetail = unitOfWork.getInventoryDetailRepository()
                .findIfAssetExistsForInventoryAndLocation(this.inventoryId, this.locationId, asset.getId());

        // El activo SI existe en el inventario.
        if(inventoryDetail != null)
        {
            long previousState = inventoryDetail.getInventoryDetailStateId();
            long actualLocation = asset.getLocationId();

            // Only pending, not found or in-process details change. Details that are well-located,
            // wrong-located, new or ignored stay as they are and play no sound, as does an asset
            // whose stored location differs.
            if ((actualLocation == this.locationId) && (previousState == 1 //Pendiente
                    || previousState == 5 //No encontrado
                    || previousState == 6)//En proceso
            )
            {
                //ActualState == WELL-LOCATED
                unitOfWork.getInventoryDetailRepository()
                    .changeAssetState(inventoryDetail.getId(), 2);
                    wellTagsFound = true;
            }
        }
        else // El activo NO existe en el inventario.
        {
            // Here the asset belongs to this inventory but under another location.
            InventoryDetail inventoryDetailPending = unitOfWork.getInventoryDetailRepository()
                    .findIfAssetExistsForInventory(this.inventoryId, asset.getId());

            if (inventoryDetailPending != null)
            {
                long actualLocation = asset.getLocationId();

                // In standalone mode, a wrong-located asset whose own location is the current one
                // becomes well-located; every other case marks it wrong-located. Both cases move
                // the detail to the current location.
                if (Application.IS_STANDALONE && (actualLocation == this.locationId)
                        && (inventoryDetailPending.getInventoryDetailStateId() == 3))
                {
                    unitOfWork.getInventoryDetailRepository()
                        .setStateAndLocation(inventoryDetailPending.getId(), 2, this.locationId);
                }
                else
                {
                    unitOfWork.getInventoryDetailRepository()
                        .setStateAndLocation(inventoryDetailPending.getId(), 3, this.locationId);
                }
            }
            else
            {
                // The asset exists but was never part of this inventory, so it is recorded as
                // wrong-located here.
                unitOfWork.getInventoryDetailRepository()
                    .createInventoryDetail(this.inventoryId, this.locationId, asset.getId(), 3);
            }

            // This flag is raised in every branch above, including the standalone well-located
            // case.
            wrongTagsFound = true;
        }
    }

    /**
     * @return cantidad de inventarios terminados
     */
    public long getFinishedQty()
    {
        return unitOfWork.getInventoryRepository().getFinishedQty();
    }


    /**
     * @return cantidad de inventarios pendientes
     */
    public long getPendingQty()
    {
        return unitOfWork.getInventoryRepository().getPendingQty();
    }


    /**
     * @return Cantidad de inventarios en proceso
     */
    public long getInProcessQty()
    {
        return unitOfWork.getInventoryRepository().getInProcessQty();
    }

    /**
     * @return último inventario
     */
    public Inventory getLastInventory()
    {
        return unitOfWork.getInventoryRepository().getLastInventory();
    }

    public void deleteInventoryDetail(long inventoryDetailId)
    {
        unitOfWork.getInventoryDetailRepository().delete(inventoryDetailId);
    }

    /**
     * Me marca como extraviados todos los activos pendientes en el inventario de
     * este momento.
     */
    public void setPendingAsLost()
    {
        unitOfWork.getInventoryDetailRepository().setPendingAsLost(this.inventoryId, this.locationId);
    }

    public boolean isThereAnyDetail()
    {
        return unitOfWork.getInventoryDetailRepository().inventoryHasDetail(this.inventoryId);
    }

    public void enableSound()
    {
        canActivateSound = true;
    }

    public void disableSound()
    {
        canActivateSound = false;
    }

    public void activateSoundForNew()
    {
        // The check runs again on each tick, so disableSound ends the loop at the next tick.
        if (!canActivateSound) return;

        // The Handler binds to the calling thread's Looper, which that thread must have. Each call
        // starts its own loop that re-arms every 100 ms, so calling twice gives two loops.
        new Handler().postDelayed(() ->
        {
            if (newTagsFound)
            {
                newTagsFound = false;
                AudioService.playNewTag(context);
            }

            //reccurent
            activateSoundForNew();

        }, 100);
    }

    /**
     * Same loop as activateSoundForNew, for wrong-located reads.
     */
    public void activateSoundForWrongLocated()
    {
        if(!canActivateSound) return;

        new Handler().postDelayed(() ->
        {
            if (wrongTagsFound)
            {
                wrongTagsFound = false;
                AudioService.playWrongLocatedTag(context);
            }

            //reccurent
            activateSoundForWrongLocated();

        }, 100);
    }

    /**
     * Same loop as activateSoundForNew, for well-located reads.
     */
    public void activateSoundForWellLocated()
    {
        if (!canActivateSound) return;

        new Handler().postDelayed(() ->
        {
            if (wellTagsFound)
            {
                wellTagsFound = false;
                AudioService.playWellLocatedTag(context);
            }

            //reccurent
            activateSoundForWellLocated();

        }, 100);
    }
}
