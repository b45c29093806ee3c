/*
 * Keeps all state in memory for the life of the process, in project, file-metadata and
 * file-content maps keyed by ids from one counter that starts at 1000 and is shared by projects,
 * bids, bid items, tasks and files. Each request is routed under the instance's lock: route checks
 * the token, strips the version segment and .json suffix, turns numeric segments into # and
 * trailing status or language segments into *, then switches on the method plus that pattern. An
 * HttpError gives its own status and any other RuntimeException gives 400, both with a JSON error
 * body, while byte arrays are sent as application/zip.
 */
package com.tortato.stubs.marketplace;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * STAND-IN for the Garlevel translation marketplace server, which can't be had here. A small
 * in-memory replacement of the REST paths the customer and vendor clients call: projects, bids,
 * tasks and files, JSON in and out, under a version segment (e.g. /1/project/open.json). Requests
 * must carry "Authorization: UserToken &lt;token&gt;" with the customer or the vendor token it was
 * started with (401 otherwise). Languages, intended uses and preferred vendors come from
 * marketplace.json; the one vendor bidding is the first preferred vendor the bid request names,
 * or the first of marketplace.json when it names none.
 *
 * Start: MarketplaceServer &lt;address&gt; &lt;port&gt; &lt;customerToken&gt; &lt;vendorToken&gt; [&lt;httpsPort&gt;]; with an
 * HTTPS port it also serves HTTPS there, with the stand-in certificate (made in ./target/stand-in).
 */
public class MarketplaceServer {

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final Pattern MULTIPART_BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");

    private final ObjectMapper mapper = new ObjectMapper();
    private final String customerToken;
    private final String vendorToken;
    private final Map<String, Object> data;
    private final Map<Integer, Map<String, Object>> projects = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> fileInfos = new LinkedHashMap<>();
    private final Map<Integer, byte[]> fileContents = new LinkedHashMap<>();
    private int nextId = 1000;

    public MarketplaceServer(String customerToken, String vendorToken) throws IOException {
        this.customerToken = customerToken;
        this.vendorToken = vendorToken;
        try (InputStream in = MarketplaceServer.class.getResourceAsStream("/marketplace.json")) {
            data = read(in);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: MarketplaceServer <address> <port> <customerToken> <vendorToken> [<httpsPort>]");
            System.exit(2);
        }
        MarketplaceServer marketplace = new MarketplaceServer(args[2], args[3]);
        HttpServer server = marketplace.start(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
        System.out.println("Marketplace stand-in listening on " + server.getAddress());
        if (args.length > 4) {
            SSLContext tls = StandInCertificate.serverContext(StandInCertificate.keyStore(new File("target/stand-in")));
            server = marketplace.startHttps(new InetSocketAddress(args[0], Integer.parseInt(args[4])), tls);
            System.out.println("Marketplace stand-in listening on https://" + args[0] + ":" + args[4]);
        }
    }

    /**
     * Serves all paths on a new HTTP server bound to the address (port 0 picks a free one).
     */
    public HttpServer start(InetSocketAddress address) throws IOException {
        return serve(HttpServer.create(address, 0));
    }

    /**
     * Serves all paths on a new HTTPS server with the given TLS context.
     */
    public HttpsServer startHttps(InetSocketAddress address, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(server);
        return server;
    }

    private <S extends HttpServer> S serve(S server) {
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    // === Request dispatch ===================================================================

    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            synchronized (this) {
                answer = route(exchange);
            }
        } catch (HttpError e) {
            status = e.status;
            answer = Map.of("error", e.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = Map.of("error", String.valueOf(e));
        }
        byte[] body;
        if (answer instanceof byte[]) {
            body = (byte[]) answer;
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
        } else {
            body = mapper.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(HttpExchange exchange) throws IOException, HttpError {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean customer = ("UserToken " + customerToken).equals(auth);
        boolean vendor = ("UserToken " + vendorToken).equals(auth);
        if (!customer && !vendor) {
            throw new HttpError(401, "Unknown or missing UserToken");
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/\\d+/", "/").replaceFirst("\\.json$", "");
        String[] p = path.substring(1).split("/");
        String route = method + " " + path.replaceAll("/\\d+(?=/|$)", "/#").replaceAll("/status/[^/]+$", "/status/*")
                .replaceAll("/translated/language/[^/]+$", "/translated/language/*");
        switch (route) {
            case "GET /files/#":
                return content(Integer.parseInt(p[1]));
            case "GET /language/source":
                return data.get("sourceLanguages");
            case "GET /language/target":
                return data.get("targetLanguages");
            case "GET /intended_use":
                return data.get("intendedUses");
            case "GET /vendor/preferred":
                return data.get("preferredVendors");
            case "GET /vendor/#":
                return find(list(data, "preferredVendors"), "id", Integer.parseInt(p[1]), "vendor");
            case "GET /project/open":
                return projectsByState(false);
            case "GET /project/closed":
                return projectsByState(true);
            case "GET /task":
                return allTasks(null);
            case "GET /task/status/*":
                return allTasks(p[2]);
            default:
        }
        if (p.length < 2 || !"project".equals(p[0])) {
            return createProject(exchange, route, customer);
        }
        Map<String, Object> project = project(Integer.parseInt(p[1]));
        switch (route) {
            case "GET /project/#":
                return project;
            case "PUT /project/#":
                return updateProject(project, body(exchange), customer);
            case "POST /project/#/bid_request":
                return requestBids(project, body(exchange), customer);
            case "PUT /project/#/bid_request":
                return selectBid(project, body(exchange), customer);
            case "GET /project/#/bids":
                return customerBids(project);
            case "GET /project/#/bids/#":
                return find(customerBids(project), "id", Integer.parseInt(p[3]), "bid");
            case "GET /project/#/bid":
                return vendorBid(project, vendor);
            case "POST /project/#/bid":
                return answerBid(project, body(exchange), vendor);
            case "PUT /project/#/bid":
                return submitBid(project, body(exchange), vendor);
            case "GET /project/#/task":
                return list(project, "tasks");
            case "GET /project/#/task/status/*":
                return tasksWithStatus(list(project, "tasks"), p[4]);
            case "GET /project/#/task/#":
                return task(project, p[3]);
            case "PUT /project/#/task/#":
                return updateTask(task(project, p[3]), body(exchange));
            case "GET /project/#/task/#/file/attachment":
                return fileInfo(task(project, p[3]).get("attachmentId"), "attachment");
            case "PUT /project/#/file/source":
                return uploadSource(project, exchange, customer);
            case "GET /project/#/file/source":
                return fileInfo(project.get("sourceFileId"), "source file");
            case "GET /project/#/file/reference":
                return new ArrayList<Object>();
            case "GET /project/#/file/reference/#":
                throw new HttpError(404, "No reference document " + p[4]);
            case "PUT /project/#/file/translated/language/*":
                return uploadTranslation(project, p[5], exchange, vendor);
            case "GET /project/#/file/translated/language/*":
                Map<String, Object> translated = map(project, "translatedFileIds");
                return fileInfo(translated == null ? null : translated.get(p[5]), "translated file for " + p[5]);
            case "GET /project/#/file/translated/language":
                return translatedFiles(project);
            case "GET /project/#/file/translated":
                return fileInfo(project.get("lastTranslatedFileId"), "translated file");
            case "PUT /project/#/file/tm":
                requireRole(vendor, "vendor");
                project.put("tmFileId", storeUpload(exchange, null));
                return fileInfo(project.get("tmFileId"), "translation memory");
            case "GET /project/#/file/tm":
                return fileInfo(project.get("tmFileId"), "translation memory");
            default:
                throw new HttpError(404, "No such path: " + method + " " + exchange.getRequestURI().getPath());
        }
    }

    // === Projects ===========================================================================

    private Object createProject(HttpExchange exchange, String route, boolean customer) throws IOException, HttpError {
        if (!"POST /project".equals(route)) {
            throw new HttpError(404, "No such path: " + route);
        }
        requireRole(customer, "customer");
        Map<String, Object> project = new LinkedHashMap<>();
        project.put("id", nextId++);
        project.put("status", status("created"));
        applyProjectFields(project, body(exchange));
        if (project.get("name") == null || project.get("sourceLanguage") == null) {
            throw new HttpError(400, "A project needs a name and a source language");
        }
        projects.put((Integer) project.get("id"), project);
        return project;
    }

    private Object updateProject(Map<String, Object> project, Map<String, Object> changes, boolean customer)
            throws HttpError {
        requireRole(customer, "customer");
        applyProjectFields(project, changes);
        if (changes.get("status") != null) {
            project.put("status", status((String) changes.get("status")));
        }
        return project;
    }

    /**
     * Languages, the intended use and vendors arrive as bare codes, names or ids and are stored
     * whole, as the clients read them back.
     */
    private void applyProjectFields(Map<String, Object> project, Map<String, Object> fields) throws HttpError {
        for (String key : new String[] { "name", "description", "bidDueDate", "deliveryDueDate" }) {
            if (fields.containsKey(key)) {
                project.put(key, fields.get(key));
            }
        }
        if (fields.get("sourceLanguage") != null) {
            project.put("sourceLanguage", language(fields.get("sourceLanguage"), "sourceLanguages"));
        }
        if (fields.get("targetLanguages") != null) {
            List<Object> languages = new ArrayList<>();
            for (Object code : (List<?>) fields.get("targetLanguages")) {
                languages.add(language(code, "targetLanguages"));
            }
            project.put("targetLanguages", languages);
        }
        if (fields.get("intendedUse") != null) {
            Object use = fields.get("intendedUse");
            project.put("intendedUse", find(list(data, "intendedUses"), use instanceof String ? "name" : "id", use,
                    "intended use"));
        }
    }

    private Map<String, Object> language(Object code, String listName) throws HttpError {
        return find(list(data, listName), "languageCode", code, "language");
    }

    private List<Object> projectsByState(boolean closed) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> project : projects.values()) {
            String code = (String) ((Map<?, ?>) project.get("status")).get("code");
            if (closed == ("all_languages_approved".equals(code) || "cancelled".equals(code))) {
                result.add(project);
            }
        }
        return result;
    }

    private Map<String, Object> project(int id) throws HttpError {
        Map<String, Object> project = projects.get(id);
        if (project == null) {
            throw new HttpError(404, "No project " + id);
        }
        return project;
    }

    private static Map<String, Object> status(String code) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("code", code);
        String display = code.replace('_', ' ');
        status.put("display", display.isEmpty() ? display : Character.toUpperCase(display.charAt(0)) + display.substring(1));
        return status;
    }

    private static String statusOf(Map<String, Object> resource) {
        return (String) ((Map<?, ?>) resource.get("status")).get("code");
    }

    // === Bids ===============================================================================

    /**
     * Opens the bid of the vendor with one bid item per target language, each with a translation
     * and a review task, and moves the project to submitted_for_bids.
     */
    private Object requestBids(Map<String, Object> project, Map<String, Object> request, boolean customer)
            throws HttpError {
        requireRole(customer, "customer");
        List<Object> items = new ArrayList<>();
        Map<String, Object> source = map(project, "sourceLanguage");
        for (Object language : list(project, "targetLanguages")) {
            Map<String, Object> item = new LinkedHashMap<>();
            int itemId = nextId++;
            item.put("path", "/project/" + project.get("id") + "/bid/item/" + itemId);
            item.put("id", itemId);
            item.put("language", language);
            List<Object> tasks = new ArrayList<>();
            for (String[] type : new String[][] { { "translation", "Translation" }, { "review", "Review" } }) {
                Map<String, Object> task = new LinkedHashMap<>();
                int taskId = nextId++;
                task.put("path", item.get("path") + "/task/" + taskId);
                task.put("id", taskId);
                task.put("projectTaskType", Map.of("type", type[0], "display", type[1]));
                task.put("attributes", Map.of("sourceLanguage", source.get("languageCode"),
                        "targetLanguage", ((Map<?, ?>) language).get("languageCode")));
                tasks.add(task);
            }
            item.put("bidItemTasks", tasks);
            items.add(item);
        }
        Map<String, Object> bid = new LinkedHashMap<>();
        bid.put("id", nextId++);
        bid.put("status", status("requested"));
        bid.put("bidItems", items);
        project.put("vendorBid", bid);
        project.put("status", status("submitted_for_bids"));
        List<Object> vendors = new ArrayList<>();
        for (Object id : list(request, "preferredVendors")) {
            vendors.add(find(list(data, "preferredVendors"), "id", id, "vendor"));
        }
        bid.put("vendor", vendors.isEmpty() ? list(data, "preferredVendors").get(0) : vendors.get(0));
        request.put("preferredVendors", vendors);
        request.put("projectId", project.get("id"));
        return request;
    }

    private Object vendorBid(Map<String, Object> project, boolean vendor) throws HttpError {
        requireRole(vendor, "vendor");
        if (project.get("vendorBid") == null) {
            throw new HttpError(404, "No bids were requested for project " + project.get("id"));
        }
        return project.get("vendorBid");
    }

    private Object answerBid(Map<String, Object> project, Map<String, Object> answer, boolean vendor) throws HttpError {
        Map<String, Object> bid = map(project, "vendorBid");
        vendorBid(project, vendor);
        bid.put("status", status((String) answer.get("status")));
        return bid;
    }

    private Object submitBid(Map<String, Object> project, Map<String, Object> submitted, boolean vendor)
            throws HttpError {
        Map<String, Object> bid = map(project, "vendorBid");
        vendorBid(project, vendor);
        if (submitted.get("bidItems") == null) {
            throw new HttpError(400, "A bid needs its bid items");
        }
        bid.put("bidItems", submitted.get("bidItems"));
        bid.put("status", status("submitted"));
        project.put("status", status("waiting_for_bid_selection"));
        return bid;
    }

    private List<Object> customerBids(Map<String, Object> project) {
        List<Object> bids = new ArrayList<>();
        Map<String, Object> bid = map(project, "vendorBid");
        if (bid != null && "submitted".equals(statusOf(bid))) {
            double amount = 0;
            for (Object item : (List<?>) bid.get("bidItems")) {
                for (Object task : (List<?>) ((Map<?, ?>) item).get("bidItemTasks")) {
                    Object cost = ((Map<?, ?>) task).get("cost");
                    amount += cost == null ? 0 : ((Number) cost).doubleValue();
                }
            }
            Map<String, Object> customerBid = new LinkedHashMap<>();
            customerBid.put("id", bid.get("id"));
            customerBid.put("vendor", bid.get("vendor"));
            customerBid.put("amount", amount);
            bids.add(customerBid);
        }
        return bids;
    }

    /**
     * Selecting the submitted bid starts the translation: one open translate task per language.
     */
    private Object selectBid(Map<String, Object> project, Map<String, Object> request, boolean customer)
            throws HttpError {
        requireRole(customer, "customer");
        find(customerBids(project), "id", request.get("winningBidId"), "submitted bid");
        project.put("status", status("in_translation"));
        List<Object> tasks = new ArrayList<>();
        for (Object language : list(project, "targetLanguages")) {
            tasks.add(newTask(project, "translate_language", language, project.get("sourceFileId")));
        }
        project.put("tasks", tasks);
        request.put("projectId", project.get("id"));
        return request;
    }

    // === Tasks ==============================================================================

    private Map<String, Object> newTask(Map<String, Object> project, String type, Object language, Object attachment) {
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", nextId++);
        task.put("name", type.replace('_', ' ') + " " + ((Map<?, ?>) language).get("languageCode"));
        task.put("type", status(type));
        task.put("status", status("open"));
        task.put("project", Map.of("id", project.get("id"), "name", project.get("name")));
        task.put("attachmentId", attachment);
        return task;
    }

    private Map<String, Object> task(Map<String, Object> project, String id) throws HttpError {
        return find(list(project, "tasks"), "id", Integer.parseInt(id), "task");
    }

    private Object updateTask(Map<String, Object> task, Map<String, Object> changes) {
        for (String key : new String[] { "type", "status" }) {
            if (changes.get(key) != null) {
                task.put(key, status((String) changes.get(key)));
            }
        }
        if (changes.get("name") != null) {
            task.put("name", changes.get("name"));
        }
        return task;
    }

    private List<Object> allTasks(String status) {
        List<Object> tasks = new ArrayList<>();
        for (Map<String, Object> project : projects.values()) {
            tasks.addAll(list(project, "tasks"));
        }
        return status == null ? tasks : tasksWithStatus(tasks, status);
    }

    private static List<Object> tasksWithStatus(List<Object> tasks, String status) {
        List<Object> result = new ArrayList<>();
        for (Object task : tasks) {
            if (status.equals(statusOf(cast(task)))) {
                result.add(task);
            }
        }
        return result;
    }

    // === Files ==============================================================================

    private Object uploadSource(Map<String, Object> project, HttpExchange exchange, boolean customer)
            throws IOException, HttpError {
        requireRole(customer, "customer");
        project.put("sourceFileId", storeUpload(exchange, null));
        if ("created".equals(statusOf(project))) {
            project.put("status", status("uploaded_source_materials"));
        }
        return fileInfo(project.get("sourceFileId"), "source file");
    }

    /**
     * Stores the translation of one language; the translate task of that language completes and a
     * review task opens. Once every target language has one, the project is in review.
     */
    private Object uploadTranslation(Map<String, Object> project, String code, HttpExchange exchange, boolean vendor)
            throws IOException, HttpError {
        requireRole(vendor, "vendor");
        Map<String, Object> language = find(list(project, "targetLanguages"), "languageCode", code, "target language");
        int fileId = storeUpload(exchange, language);
        Map<String, Object> translated = map(project, "translatedFileIds");
        if (translated == null) {
            translated = new LinkedHashMap<>();
            project.put("translatedFileIds", translated);
        }
        translated.put(code, fileId);
        project.put("lastTranslatedFileId", fileId);
        List<Object> tasks = list(project, "tasks");
        for (Object task : new ArrayList<>(tasks)) {
            Map<String, Object> t = cast(task);
            if ("translate_language".equals(((Map<?, ?>) t.get("type")).get("code"))
                    && ((String) t.get("name")).endsWith(" " + code)) {
                t.put("status", status("completed"));
                tasks.add(newTask(project, "review_language", language, fileId));
            }
        }
        if (translated.size() == list(project, "targetLanguages").size()) {
            project.put("status", status("in_review"));
        }
        return fileInfo(fileId, "translated file");
    }

    private List<Object> translatedFiles(Map<String, Object> project) throws HttpError {
        List<Object> files = new ArrayList<>();
        Map<String, Object> translated = map(project, "translatedFileIds");
        if (translated != null) {
            for (Object id : translated.values()) {
                files.add(fileInfo(id, "translated file"));
            }
        }
        return files;
    }

    /**
     * Reads the "file" part of a multipart body and keeps it; the metadata gets the address the
     * file is downloaded from on the host and scheme the request came in on.
     */
    private int storeUpload(HttpExchange exchange, Map<String, Object> language) throws IOException, HttpError {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher m = MULTIPART_BOUNDARY.matcher(type == null ? "" : type);
        if (!m.find()) {
            throw new HttpError(400, "A file upload must be multipart/form-data");
        }
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + m.group(1);
        int partStart = text.indexOf(delimiter);
        int headersEnd = text.indexOf("\r\n\r\n", partStart);
        int partEnd = text.indexOf("\r\n" + delimiter, headersEnd);
        if (partStart < 0 || headersEnd < 0 || partEnd < 0) {
            throw new HttpError(400, "Malformed multipart body");
        }
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(partStart, headersEnd));
        int id = nextId++;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", id);
        info.put("name", name.find() ? name.group(1) : "file-" + id + ".zip");
        String scheme = exchange.getHttpContext().getServer() instanceof HttpsServer ? "https" : "http";
        info.put("url", scheme + "://" + exchange.getRequestHeaders().getFirst("Host") + "/1/files/" + id);
        info.put("createdDate", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
        if (language != null) {
            info.put("language", language);
        }
        fileInfos.put(id, info);
        byte[] content = new byte[partEnd - headersEnd - 4];
        System.arraycopy(body, headersEnd + 4, content, 0, content.length);
        fileContents.put(id, content);
        return id;
    }

    private Object fileInfo(Object id, String what) throws HttpError {
        if (id == null || !fileInfos.containsKey(id)) {
            throw new HttpError(404, "No " + what);
        }
        return fileInfos.get(id);
    }

    private byte[] content(int id) throws HttpError {
        fileInfo(id, "file " + id);
        return fileContents.get(id);
    }

    // === Helpers ============================================================================

    private static void requireRole(boolean has, String role) throws HttpError {
        if (!has) {
            throw new HttpError(403, "Only the " + role + " may do this");
        }
    }

    private Map<String, Object> body(HttpExchange exchange) throws IOException {
        return read(exchange.getRequestBody());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> read(InputStream in) throws IOException {
        byte[] bytes = readAll(in);
        return bytes.length == 0 ? new LinkedHashMap<>() : mapper.readValue(bytes, LinkedHashMap.class);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> map(Map<String, Object> owner, String key) {
        return cast(owner.get(key));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> owner, String key) {
        List<Object> list = (List<Object>) owner.get(key);
        if (list == null) {
            list = new ArrayList<>();
            owner.put(key, list);
        }
        return list;
    }

    private static Map<String, Object> find(List<Object> items, String key, Object value, String what) throws HttpError {
        for (Object item : items) {
            Object v = ((Map<?, ?>) item).get(key);
            if (v != null && value != null && v.toString().equals(value.toString())) {
                return cast(item);
            }
        }
        throw new HttpError(404, "No " + what + " '" + value + "'");
    }
}
