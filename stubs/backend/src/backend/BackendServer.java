// Stand-in for the app's backend server, which cannot be had: a JDK HttpServer that answers the app's sync calls from stubs/backend/seed.json and keeps what the app uploads.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the calls of DownloadManager, UploadManager and LicenseManager on a port of this machine.
 * Paths are {base}/{service}/{token}/..., where base is http://127.0.0.1:port/api; the licence
 * path is http://127.0.0.1:port/license and always refuses with 401. Every answer is computed from
 * the data loaded from the seed file and from the uploads received since start.
 */
public class BackendServer {

    public static final Path DEFAULT_SEED = Paths.get("stubs", "backend", "seed.json");

    private static final List<String> ASSET_KEYS = Arrays.asList("Id", "Code", "Description", "Epc1",
            "Epc2", "Remarks", "AssetStateId", "AssetTypeId", "ResponsibleId", "LocationId", "CategoryId",
            "BrandId", "ConditionId", "CostCenterId");
    /** Paged downloads: the service name is also the name of the seed table it serves. */
    private static final List<String> PAGED = Arrays.asList("AssetTypes", "AssetStates", "Locations",
            "Assets", "AssetMetas", "Inventories", "Brands", "Categories", "Conditions", "CostCenters",
            "Responsibles", "StockConfigs");
    private static final List<String> STATE_TABLES = Arrays.asList("InventoryResults", "StockCounts",
            "PickingResults", "BatchResults");
    /** Server-side change stamp of an asset or asset meta, compared with the app's dateLimit. */
    private static final String MODIFIED = "Modified";
    private static final long INVENTORY_FINISHED = 3;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final Path seed;
    private final Map<String, Object> data = new LinkedHashMap<>();
    private final Map<String, List<Object>> uploads = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    /** Per token, the stamp its last sync info reported, so the pages that follow use the same cut. */
    private final Map<String, Long> snapshots = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastStamp;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() {
        this(DEFAULT_SEED);
    }

    public BackendServer(Path seed) {
        this.seed = seed;
    }

    /**
     * Loads the seed afresh and listens on 127.0.0.1. Port 0 takes a free one.
     *
     * @return the port listened on
     */
    public synchronized int start(int port) throws IOException {
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** What LICENSE_PREFS' base URL holds for this server; it has no trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    /** What R.string.license_url points at for this server. */
    public String getLicenseUrl() {
        return "http://127.0.0.1:" + getPort() + "/license";
    }

    /** Copies of the accepted POST bodies of one service (e.g. "SaveShipping"), oldest first. */
    @SuppressWarnings("unchecked")
    public synchronized List<Object> getUploads(String service) {
        return (List<Object>) copy(uploads.getOrDefault(service, new ArrayList<>()));
    }

    /**
     * A copy of one table as held now: the seed tables (e.g. "Assets", "Shippings", "Rolls") or
     * the upload results "InventoryResults", "StockCounts", "PickingResults", "BatchResults".
     */
    @SuppressWarnings("unchecked")
    public synchronized List<Object> getTable(String name) {
        return (List<Object>) copy(data.getOrDefault(name, new ArrayList<>()));
    }

    /** Start command: {@code java stubs/backend/src/backend/BackendServer.java [port] [seed]}. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = args.length > 1 ? new BackendServer(Paths.get(args[1])) : new BackendServer();
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("base URL " + backend.getBaseUrl());
        System.out.println("licence URL " + backend.getLicenseUrl());
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private static final class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply status(int status) {
        // A body on errors too: Volley on the JVM loses the status of an empty error answer.
        return new Reply(status, "text/plain", "Error " + status);
    }

    private static Reply json(Object value) {
        return new Reply(200, JSON, write(value));
    }

    private static Reply success(boolean success) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("Success", success);
        return json(result);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            try {
                reply = answer(exchange.getRequestMethod(), exchange.getRequestURI(), body);
            } catch (IllegalArgumentException e) {
                // A number or an escape in the path or query that does not parse.
                reply = status(400);
            }
            byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            if (reply.type != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.type);
            }
            // Volley would otherwise cache the GETs, whose answers change with the uploads.
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized Reply answer(String method, URI uri, String body) {
        List<String> segments = new ArrayList<>();
        for (String segment : uri.getRawPath().split("/", -1)) {
            segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
        }
        segments.remove(0);
        if (segments.size() > 1 && segments.get(segments.size() - 1).isEmpty()) {
            segments.remove(segments.size() - 1);
        }
        if (!segments.isEmpty() && segments.get(0).equals("api")) {
            segments.remove(0);
        }
        Map<String, String> query = query(uri.getRawQuery());
        String service = segments.isEmpty() ? "" : segments.get(0);

        if (service.equals("license")) {
            return status(401);
        }
        if (service.equals("Login")) {
            return method.equals("POST") ? login(segments) : status(405);
        }
        String token = segments.size() > 1 ? segments.get(1) : "";
        if (!tokens.containsKey(token)) {
            return status(401);
        }
        String argument = segments.size() > 4 ? segments.get(4) : "";

        if (method.equals("GET")) {
            if (PAGED.contains(service)) {
                return json(page(sorted(downloadRows(service, token, query)), segments));
            }
            switch (service) {
                case "SyncInfo":
                    return json(syncInfo(token, query));
                case "Shippings":
                    return json(page(shippingsOut(), segments));
                case "Pickings":
                    // The app opens an order's screen on any answer, so an order with no rolls to
                    // prepare (unknown, empty or already picked) is not found.
                    List<Object> rolls = pickings(argument);
                    return rolls.isEmpty() ? status(404) : json(rolls);
                case "RollAvailability":
                    return json(rollAvailability(argument));
                case "BatchWriteControls":
                    return json(batchWriteControls(argument));
                case "LocationStock":
                    return json(locationStock(argument));
                case "StatisticsSent":
                    return json(statistics(true, segments));
                case "StatisticsReceived":
                    return json(statistics(false, segments));
                default:
                    return status(404);
            }
        }
        if (method.equals("POST")) {
            Object parsed;
            try {
                parsed = new Parser(body).document();
            } catch (IllegalArgumentException e) {
                return success(false);
            }
            if (!(parsed instanceof Map)) {
                return success(false);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> request = (Map<String, Object>) parsed;
            boolean accepted;
            switch (service) {
                case "UpdateAssets":
                    accepted = updateAssets(request);
                    break;
                case "SaveInventory":
                    accepted = request.containsKey("Inventory") ? saveStockCount(request) : saveInventory(request);
                    break;
                case "SaveInventoryDetails":
                    accepted = saveInventoryDetails(query, request);
                    break;
                case "FinalizeInventory":
                    accepted = finalizeInventory(request);
                    break;
                case "SavePicking":
                    accepted = savePicking(request);
                    break;
                case "SaveBatchWriteControl":
                    accepted = saveBatchWriteControl(request);
                    break;
                case "SaveShipping":
                    accepted = saveShipping(request);
                    break;
                default:
                    return status(404);
            }
            if (accepted) {
                uploads.computeIfAbsent(service, k -> new ArrayList<>()).add(copy(request));
            }
            return success(accepted);
        }
        return status(405);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** Rows of a 1-based page: /{service}/{token}/{page}/{size}. */
    private static List<Object> page(List<? extends Object> rows, List<String> segments) {
        if (segments.size() < 4) {
            throw new NumberFormatException("page and size missing");
        }
        int page = Integer.parseInt(segments.get(2));
        int size = Integer.parseInt(segments.get(3));
        if (page < 1 || size < 1) {
            throw new NumberFormatException("page and size start at 1");
        }
        long from = (long) (page - 1) * size;
        List<Object> result = new ArrayList<>();
        for (long i = from; i < rows.size() && i < from + size; i++) {
            result.add(rows.get((int) i));
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Login and downloads

    private Reply login(List<String> segments) {
        if (segments.size() < 3) {
            return status(401);
        }
        for (Map<String, Object> user : rows("Users")) {
            if (segments.get(1).equals(user.get("User"))
                    && segments.get(2).equalsIgnoreCase(String.valueOf(user.get("Md5")))) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) {
                    token.append(String.format("%02x", b));
                }
                tokens.put(token.toString(), user);
                StringBuilder roles = new StringBuilder();
                for (Object role : list(user.get("Roles"))) {
                    roles.append(roles.length() == 0 ? "" : ",").append(role);
                }
                return new Reply(200, TEXT, roles.length() == 0 ? token.toString() : token + "$" + roles);
            }
        }
        return status(401);
    }

    private Map<String, Object> syncInfo(String token, Map<String, String> query) {
        long snapshot = stamp();
        snapshots.put(token, snapshot);
        List<Map<String, Object>> shippings = pendingShippings();
        int details = 0;
        for (Map<String, Object> shipping : shippings) {
            details += list(shipping.get("Details")).size();
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("AssetCount", downloadRows("Assets", token, query).size());
        info.put("AssetMetaCount", downloadRows("AssetMetas", token, query).size());
        info.put("AssetStateCount", rows("AssetStates").size());
        info.put("AssetTypeCount", rows("AssetTypes").size());
        info.put("BrandCount", rows("Brands").size());
        info.put("CategoryCount", rows("Categories").size());
        info.put("ConditionCount", rows("Conditions").size());
        info.put("CostCenterCount", rows("CostCenters").size());
        info.put("InventoryCount", downloadRows("Inventories", token, query).size());
        info.put("LocationCount", rows("Locations").size());
        info.put("ResponsibleCount", rows("Responsibles").size());
        info.put("StockConfigCount", rows("StockConfigs").size());
        info.put("ShippingCount", shippings.size());
        info.put("ShippingDetailCount", details);
        info.put("ShippingDownloadVersion", num(data.get("ShippingDownloadVersion")) == 2 ? 2 : 1);
        info.put("AssetDownloadDate", formatStamp(snapshot));
        return info;
    }

    /**
     * Assets and asset metas changed after the dateLimit the app sent and no later than the token's
     * last sync info; open inventories; any other table whole.
     */
    private List<Map<String, Object>> downloadRows(String table, String token, Map<String, String> query) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (table.equals("Assets") || table.equals("AssetMetas")) {
            Long after = parseStamp(query.get("dateLimit"));
            Long until = snapshots.get(token);
            for (Map<String, Object> row : rows(table)) {
                long modified = num(row.get(MODIFIED));
                if ((after == null || modified > after) && (until == null || modified <= until)) {
                    Map<String, Object> out = new LinkedHashMap<>(row);
                    out.remove(MODIFIED);
                    result.add(out);
                }
            }
        } else if (table.equals("Inventories")) {
            for (Map<String, Object> row : rows(table)) {
                if (num(row.get("InventoryStateId")) != INVENTORY_FINISHED) {
                    result.add(row);
                }
            }
        } else {
            result.addAll(rows(table));
        }
        return result;
    }

    private List<Map<String, Object>> pendingShippings() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> shipping : sorted(rows("Shippings"))) {
            if (shipping.get("ReceivedDate") == null) {
                result.add(shipping);
            }
        }
        return result;
    }

    /** Pending shippings as the app reads them: each detail with its asset nested. */
    private List<Object> shippingsOut() {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> shipping : pendingShippings()) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : Arrays.asList("Id", "Name", "CreatedDate", "OriginLocationId", "DestinationLocationId")) {
                out.put(key, shipping.get(key));
            }
            List<Object> details = new ArrayList<>();
            for (Map<String, Object> detail : maps(shipping.get("Details"))) {
                Map<String, Object> detailOut = new LinkedHashMap<>();
                detailOut.put("Id", detail.get("Id"));
                detailOut.put("AssetId", detail.get("AssetId"));
                Map<String, Object> asset = find("Assets", num(detail.get("AssetId")));
                if (asset != null) {
                    Map<String, Object> assetOut = new LinkedHashMap<>(asset);
                    assetOut.remove(MODIFIED);
                    detailOut.put("Asset", assetOut);
                }
                details.add(detailOut);
            }
            out.put("Details", details);
            result.add(out);
        }
        return result;
    }

    /** Rolls of an order not yet prepared. */
    private List<Object> pickings(String orderNumber) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> order : rows("PickingOrders")) {
            if (!orderNumber.isEmpty() && orderNumber.equals(order.get("OrderNumber"))) {
                for (Object serial : list(order.get("SerialNumbers"))) {
                    Map<String, Object> roll = roll(String.valueOf(serial));
                    result.add(picking(String.valueOf(serial),
                            roll == null ? "" : String.valueOf(roll.get("Article")), orderNumber));
                }
            }
        }
        return result;
    }

    /** A roll in stock, not prepared and in no order, comes back unplanned (OrderNumber ""). */
    private List<Object> rollAvailability(String serialNumber) {
        List<Object> result = new ArrayList<>();
        Map<String, Object> roll = roll(serialNumber);
        if (roll == null || bool(roll.get("Picked"))) {
            return result;
        }
        for (Map<String, Object> order : rows("PickingOrders")) {
            if (list(order.get("SerialNumbers")).contains(serialNumber)) {
                return result;
            }
        }
        result.add(picking(serialNumber, String.valueOf(roll.get("Article")), ""));
        return result;
    }

    /** Items of a batch whose write has not been controlled yet. */
    private List<Object> batchWriteControls(String batch) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> row : rows("Batches")) {
            if (!batch.isEmpty() && batch.equals(row.get("Batch"))) {
                for (Map<String, Object> item : maps(row.get("Items"))) {
                    if (!bool(item.get("Controlled"))) {
                        result.add(picking(String.valueOf(item.get("SerialNumber")),
                                String.valueOf(item.get("Article")), batch));
                    }
                }
            }
        }
        return result;
    }

    private static Map<String, Object> picking(String serialNumber, String article, String orderNumber) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("SerialNumber", serialNumber);
        out.put("Article", article);
        out.put("OrderNumber", orderNumber);
        return out;
    }

    /** Rolls held at a location. The app sends the location id in the segment it names inventoryId. */
    private List<Object> locationStock(String locationId) {
        List<Object> result = new ArrayList<>();
        if (locationId.isEmpty()) {
            return result;
        }
        long location = Long.parseLong(locationId);
        for (Map<String, Object> roll : rows("Rolls")) {
            if (!bool(roll.get("Picked")) && num(roll.get("LocationId")) == location) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("SerialNumber", roll.get("SerialNumber"));
                out.put("TheoreticalLocationId", location);
                result.add(out);
            }
        }
        return result;
    }

    /**
     * Sent: assets sent in shippings from the location. Received: assets read on receipt of
     * shippings to the location, only shipping {id} when id is not 0. Both are counted per asset
     * code and description, filtered by the text the app sent ("|" stands for "/").
     * /{service}/{token}/{locationId}/{id}/{filter}
     */
    private List<Object> statistics(boolean sent, List<String> segments) {
        if (segments.size() < 4) {
            throw new NumberFormatException("location and id missing");
        }
        long location = Long.parseLong(segments.get(2));
        long id = Long.parseLong(segments.get(3));
        String filter = (segments.size() > 4 ? segments.get(4) : "").replace('|', '/').toLowerCase(Locale.ROOT);
        Map<String, Map<String, Object>> groups = new TreeMap<>();
        for (Map<String, Object> shipping : rows("Shippings")) {
            boolean matches = sent
                    ? num(shipping.get("OriginLocationId")) == location && shipping.get("SentDate") != null
                    : num(shipping.get("DestinationLocationId")) == location && shipping.get("ReceivedDate") != null
                    && (id == 0 || num(shipping.get("Id")) == id);
            if (!matches) {
                continue;
            }
            for (Map<String, Object> detail : maps(shipping.get("Details"))) {
                Map<String, Object> asset = find("Assets", num(detail.get("AssetId")));
                if (asset == null || !bool(detail.get(sent ? "Sent" : "Read"))) {
                    continue;
                }
                String code = asset.get("Code") == null ? "" : String.valueOf(asset.get("Code"));
                String description = asset.get("Description") == null ? "" : String.valueOf(asset.get("Description"));
                if (!code.toLowerCase(Locale.ROOT).contains(filter)
                        && !description.toLowerCase(Locale.ROOT).contains(filter)) {
                    continue;
                }
                Map<String, Object> group = groups.computeIfAbsent(code + "\u0000" + description, k -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("Code", code);
                    item.put("Description", description);
                    item.put("Quantity", 0L);
                    return item;
                });
                group.put("Quantity", num(group.get("Quantity")) + 1);
            }
        }
        return new ArrayList<>(groups.values());
    }

    // ------------------------------------------------------------------------------------------
    // Uploads. Each is idempotent: the app and Volley may send the same body again.

    /** {Assets:[{Id, Code, ...}]}: each asset replaces the one with its Id; a missing key is null. */
    private boolean updateAssets(Map<String, Object> request) {
        if (!(request.get("Assets") instanceof List)) {
            return false;
        }
        for (Map<String, Object> sent : maps(request.get("Assets"))) {
            Map<String, Object> asset = new LinkedHashMap<>();
            for (String key : ASSET_KEYS) {
                if (sent.get(key) != null) {
                    asset.put(key, sent.get(key));
                }
            }
            asset.put("Id", num(sent.get("Id")));
            asset.put(MODIFIED, stamp());
            List<Map<String, Object>> assets = rows("Assets");
            Map<String, Object> old = find("Assets", num(sent.get("Id")));
            if (old == null) {
                assets.add(asset);
            } else {
                assets.set(assets.indexOf(old), asset);
            }
        }
        return true;
    }

    /** Header {Id, Name, InventoryUserId, InventoryDate, Planned}: opens (or reopens) its result. */
    private boolean saveInventory(Map<String, Object> header) {
        if (header.get("Id") == null) {
            return false;
        }
        Map<String, Object> result = inventoryResult(num(header.get("Id")), header.get("Name"));
        if (result == null) {
            result = new LinkedHashMap<>();
            result.put("Id", num(header.get("Id")));
            result.put("Name", header.get("Name"));
            result.put("Pages", new LinkedHashMap<String, Object>());
            result.put("Finalized", false);
            rows("InventoryResults").add(result);
        }
        if (!bool(result.get("Finalized"))) {
            result.put("Header", header);
        }
        return true;
    }

    /** ?audit={inventoryId}&page={p} with {InventoryId, ..., Details:[...]}: stores page p. */
    @SuppressWarnings("unchecked")
    private boolean saveInventoryDetails(Map<String, String> query, Map<String, Object> request) {
        if (query.get("audit") == null || query.get("page") == null) {
            return false;
        }
        long id = Long.parseLong(query.get("audit"));
        Map<String, Object> open = null;
        for (Map<String, Object> result : rows("InventoryResults")) {
            if (num(result.get("Id")) == id && !bool(result.get("Finalized"))) {
                open = result;
            }
        }
        if (open == null) {
            return false;
        }
        ((Map<String, Object>) open.get("Pages")).put(String.valueOf(Integer.parseInt(query.get("page"))),
                request.get("Details") == null ? new ArrayList<>() : request.get("Details"));
        return true;
    }

    /**
     * Header again: closes the result, marks the same server inventory finished (it leaves the
     * downloads) and applies the details: a wrongly located or new asset moves to where it was
     * read, and a new one unknown here is created.
     */
    @SuppressWarnings("unchecked")
    private boolean finalizeInventory(Map<String, Object> header) {
        Map<String, Object> result = inventoryResult(num(header.get("Id")), header.get("Name"));
        if (result == null) {
            return false;
        }
        if (bool(result.get("Finalized"))) {
            return true;
        }
        Map<String, Object> pages = (Map<String, Object>) result.get("Pages");
        List<String> order = new ArrayList<>(pages.keySet());
        order.sort((a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
        for (String page : order) {
            for (Map<String, Object> detail : maps(pages.get(page))) {
                applyDetail(detail);
            }
        }
        result.put("Finalized", true);
        for (Map<String, Object> inventory : rows("Inventories")) {
            if (num(inventory.get("Id")) == num(header.get("Id")) && Objects.equals(inventory.get("Name"), header.get("Name"))) {
                inventory.put("InventoryStateId", INVENTORY_FINISHED);
            }
        }
        return true;
    }

    /** ResultId: 2 well located, 3 wrongly located, 4 new (created in the inventory). */
    private void applyDetail(Map<String, Object> detail) {
        long resultId = num(detail.get("ResultId"));
        long location = num(detail.get("LocationId"));
        if (resultId < 2 || resultId > 4 || location <= 0) {
            return;
        }
        Map<String, Object> asset = find("Assets", num(detail.get("AssetId")));
        if (resultId == 4 && (asset == null || !Objects.equals(asset.get("Epc1"), detail.get("Epc")))) {
            Map<String, Object> created = new LinkedHashMap<>();
            created.put("Id", asset == null ? num(detail.get("AssetId")) : nextId(rows("Assets")));
            created.put("Epc1", detail.get("Epc"));
            if (detail.get("Remarks") != null) {
                created.put("Remarks", detail.get("Remarks"));
            }
            created.put("LocationId", location);
            created.put(MODIFIED, stamp());
            rows("Assets").add(created);
        } else if (asset != null && num(asset.get("LocationId")) != location) {
            asset.put("LocationId", location);
            asset.put(MODIFIED, stamp());
        }
    }

    private Map<String, Object> inventoryResult(long id, Object name) {
        for (Map<String, Object> result : rows("InventoryResults")) {
            if (num(result.get("Id")) == id && Objects.equals(result.get("Name"), name)) {
                return result;
            }
        }
        return null;
    }

    /**
     * The location stock count {Id, Name, InventoryUserId, Inventory:[{SerialNumber,
     * TheoreticalLocationId?, ActualLocationId?}]}: kept, and every roll read moves to where it
     * was read (an unknown one is added there).
     */
    private boolean saveStockCount(Map<String, Object> count) {
        if (!(count.get("Inventory") instanceof List)) {
            return false;
        }
        List<Map<String, Object>> counts = rows("StockCounts");
        counts.removeIf(old -> Objects.equals(old.get("Id"), count.get("Id")) && Objects.equals(old.get("Name"), count.get("Name")));
        counts.add(count);
        for (Map<String, Object> row : maps(count.get("Inventory"))) {
            if (row.get("ActualLocationId") == null || row.get("SerialNumber") == null) {
                continue;
            }
            Map<String, Object> roll = roll(String.valueOf(row.get("SerialNumber")));
            if (roll == null) {
                roll = new LinkedHashMap<>();
                roll.put("SerialNumber", row.get("SerialNumber"));
                roll.put("Article", "");
                rows("Rolls").add(roll);
            }
            roll.put("LocationId", num(row.get("ActualLocationId")));
        }
        return true;
    }

    /** {OrderNumber, Pickings:[{SerialNumber, Prepared, Planned}]}: prepared rolls leave orders and stock. */
    private boolean savePicking(Map<String, Object> request) {
        if (!(request.get("Pickings") instanceof List)) {
            return false;
        }
        List<Map<String, Object>> results = rows("PickingResults");
        results.removeIf(old -> Objects.equals(old.get("OrderNumber"), request.get("OrderNumber")));
        results.add(request);
        for (Map<String, Object> row : maps(request.get("Pickings"))) {
            if (bool(row.get("Prepared"))) {
                String serial = String.valueOf(row.get("SerialNumber"));
                Map<String, Object> roll = roll(serial);
                if (roll != null) {
                    roll.put("Picked", true);
                }
                for (Map<String, Object> order : rows("PickingOrders")) {
                    list(order.get("SerialNumbers")).remove(serial);
                }
            }
        }
        return true;
    }

    /** {OrderNumber (the batch), Pickings:[{SerialNumber, Prepared, Planned}]}: prepared items count as controlled. */
    private boolean saveBatchWriteControl(Map<String, Object> request) {
        if (!(request.get("Pickings") instanceof List)) {
            return false;
        }
        List<Map<String, Object>> results = rows("BatchResults");
        results.removeIf(old -> Objects.equals(old.get("OrderNumber"), request.get("OrderNumber")));
        results.add(request);
        for (Map<String, Object> row : maps(request.get("Pickings"))) {
            if (bool(row.get("Prepared"))) {
                for (Map<String, Object> batch : rows("Batches")) {
                    for (Map<String, Object> item : maps(batch.get("Items"))) {
                        if (Objects.equals(item.get("SerialNumber"), row.get("SerialNumber"))) {
                            item.put("Controlled", true);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * {Id, Name, OriginLocationId, DestinationLocationId, Date, Details:[{AssetId}]}. An Id not
     * held here (the app's own shippings have negative ids) creates a sent shipping; a held one
     * not yet sent is sent with the assets listed; a sent one is received: the listed assets are
     * marked read and move to its destination.
     */
    private boolean saveShipping(Map<String, Object> request) {
        List<Long> assetIds = new ArrayList<>();
        for (Map<String, Object> detail : maps(request.get("Details"))) {
            assetIds.add(num(detail.get("AssetId")));
        }
        String now = formatDate(new Date());
        long id = num(request.get("Id"));
        Map<String, Object> shipping = id > 0 ? find("Shippings", id) : null;
        if (shipping == null) {
            String key = id + "|" + request.get("Name") + "|" + request.get("Date") + "|"
                    + request.get("OriginLocationId") + "|" + request.get("DestinationLocationId");
            for (Map<String, Object> row : rows("Shippings")) {
                if (key.equals(row.get("ClientKey"))) {
                    return true;
                }
            }
            shipping = new LinkedHashMap<>();
            shipping.put("Id", nextId(rows("Shippings")));
            shipping.put("Name", request.get("Name"));
            shipping.put("CreatedDate", request.get("Date"));
            shipping.put("OriginLocationId", num(request.get("OriginLocationId")));
            shipping.put("DestinationLocationId", num(request.get("DestinationLocationId")));
            shipping.put("SentDate", now);
            shipping.put("ClientKey", key);
            shipping.put("Details", new ArrayList<>());
            rows("Shippings").add(shipping);
            for (long assetId : assetIds) {
                shippingDetail(shipping, assetId).put("Sent", true);
            }
        } else if (shipping.get("SentDate") == null) {
            shipping.put("SentDate", now);
            for (long assetId : assetIds) {
                shippingDetail(shipping, assetId).put("Sent", true);
            }
        } else if (shipping.get("ReceivedDate") == null) {
            shipping.put("ReceivedDate", now);
            for (long assetId : assetIds) {
                shippingDetail(shipping, assetId).put("Read", true);
                Map<String, Object> asset = find("Assets", assetId);
                if (asset != null && num(asset.get("LocationId")) != num(shipping.get("DestinationLocationId"))) {
                    asset.put("LocationId", num(shipping.get("DestinationLocationId")));
                    asset.put(MODIFIED, stamp());
                }
            }
        }
        return true;
    }

    private Map<String, Object> shippingDetail(Map<String, Object> shipping, long assetId) {
        for (Map<String, Object> detail : maps(shipping.get("Details"))) {
            if (num(detail.get("AssetId")) == assetId) {
                return detail;
            }
        }
        long next = 1;
        for (Map<String, Object> row : rows("Shippings")) {
            next = Math.max(next, nextId(maps(row.get("Details"))));
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("Id", next);
        detail.put("AssetId", assetId);
        list(shipping.get("Details")).add(detail);
        return detail;
    }

    // ------------------------------------------------------------------------------------------
    // Data

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        Object parsed = new Parser(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).document();
        data.clear();
        data.putAll((Map<String, Object>) parsed);
        for (String table : STATE_TABLES) {
            data.put(table, new ArrayList<>());
        }
        uploads.clear();
        tokens.clear();
        snapshots.clear();
        long loaded = stamp();
        for (String table : Arrays.asList("Assets", "AssetMetas")) {
            for (Map<String, Object> row : rows(table)) {
                row.put(MODIFIED, loaded);
            }
        }
    }

    /** A table of the data, created empty when the seed lacks it. */
    private List<Map<String, Object>> rows(String table) {
        Object rows = data.get(table);
        if (!(rows instanceof List)) {
            rows = new ArrayList<>();
            data.put(table, rows);
        }
        return maps(rows);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object value) {
        return value instanceof List ? (List<Map<String, Object>>) value : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    private static List<Map<String, Object>> sorted(List<Map<String, Object>> rows) {
        List<Map<String, Object>> result = new ArrayList<>(rows);
        result.sort((a, b) -> Long.compare(num(a.get("Id")), num(b.get("Id"))));
        return result;
    }

    private Map<String, Object> find(String table, long id) {
        for (Map<String, Object> row : rows(table)) {
            if (num(row.get("Id")) == id) {
                return row;
            }
        }
        return null;
    }

    private Map<String, Object> roll(String serialNumber) {
        for (Map<String, Object> roll : rows("Rolls")) {
            if (serialNumber.equals(roll.get("SerialNumber"))) {
                return roll;
            }
        }
        return null;
    }

    private static long nextId(List<Map<String, Object>> rows) {
        long max = 0;
        for (Map<String, Object> row : rows) {
            max = Math.max(max, num(row.get("Id")));
        }
        return max + 1;
    }

    private static long num(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return Long.parseLong((String) value);
        }
        return 0;
    }

    private static boolean bool(Object value) {
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    /** A change stamp in ms, strictly rising, so a change after a sync info is always after its cut. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private static SimpleDateFormat stampFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The AssetDownloadDate the app stores and sends back as dateLimit: yyyyMMddHHmmssSSS (UTC). */
    private static String formatStamp(long stamp) {
        return stampFormat("yyyyMMddHHmmssSSS").format(new Date(stamp));
    }

    /** dateLimit as a stamp; a 14-digit date counts from its second's start. Anything else is no limit. */
    private static Long parseStamp(String dateLimit) {
        if (dateLimit == null || !dateLimit.matches("\\d{14}(\\d{3})?")) {
            return null;
        }
        try {
            return stampFormat("yyyyMMddHHmmssSSS").parse(dateLimit.length() == 14 ? dateLimit + "000" : dateLimit).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return format.format(date);
    }

    private static Object copy(Object value) {
        return new Parser(write(value)).document();
    }

    // ------------------------------------------------------------------------------------------
    // JSON: objects are LinkedHashMap, arrays ArrayList, integers Long. A null member is left out,
    // as the app's org.json does with put(key, null).

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                out.append(first ? "" : ",");
                first = false;
                write(String.valueOf(entry.getKey()), out);
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                out.append(first ? "" : ",");
                first = false;
                write(item, out);
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }

    static final class Parser {
        private final String text;
        private int at;

        Parser(String text) {
            this.text = text;
        }

        Object document() {
            Object value = value();
            skip();
            if (at != text.length()) {
                throw new IllegalArgumentException("text after JSON at " + at);
            }
            return value;
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private char next() {
            skip();
            if (at >= text.length()) {
                throw new IllegalArgumentException("JSON ends early");
            }
            return text.charAt(at);
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + at);
            }
            at++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                at++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (next() == '}') {
                    at++;
                    return map;
                }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (comma());
                expect('}');
                return map;
            }
            if (c == '[') {
                at++;
                List<Object> list = new ArrayList<>();
                if (next() == ']') {
                    at++;
                    return list;
                }
                do {
                    list.add(value());
                } while (comma());
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : Arrays.asList("true", "false", "null")) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad value at " + start);
            }
        }

        private boolean comma() {
            if (next() == ',') {
                at++;
                return true;
            }
            return false;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (at >= text.length()) {
                    throw new IllegalArgumentException("string not closed");
                }
                char c = text.charAt(at++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (at >= text.length()) {
                    throw new IllegalArgumentException("string not closed");
                }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (at + 4 > text.length()) {
                            throw new IllegalArgumentException("bad escape");
                        }
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                        break;
                    default: out.append(e);
                }
            }
        }
    }
}
