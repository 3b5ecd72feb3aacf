// Stand-in for the store's web backend (the HTTP API StoreAgent's ApiClient calls) and the Discord webhook sink.
package stubs.backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * In-memory store API under /api (see the protocol notes), plus POST /webhook (Discord sink) and
 * POST /admin/deliveries (queue a delivery by hand). Player names are matched ignoring case.
 */
public class StoreBackend {

    private final String token;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final JsonObject categories;
    private final Map<String, Integer> balances = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> linkCodes = new HashMap<>();
    private final Map<String, String> links = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<JsonObject> queue = new ArrayList<>();
    private final Set<String> knownIds = new HashSet<>();
    private final List<JsonObject> acks = new ArrayList<>();
    private final List<String> webhooks = new ArrayList<>();
    private int nextId = 1;
    private boolean down;
    private HttpServer server;

    public StoreBackend(JsonObject seed) {
        token = seed.get("token").getAsString();
        for (JsonElement p : seed.getAsJsonArray("products"))
            products.put(str(p.getAsJsonObject(), "id"), p.getAsJsonObject());
        categories = seed.getAsJsonObject("categories");
        seed.getAsJsonObject("balances").entrySet().forEach(e -> balances.put(e.getKey(), e.getValue().getAsInt()));
        seed.getAsJsonObject("linkCodes").entrySet().forEach(e -> linkCodes.put(e.getKey(), e.getValue().getAsString()));
    }

    public static StoreBackend load(Path file) throws IOException {
        return new StoreBackend(JsonParser.parseString(Files.readString(file)).getAsJsonObject());
    }

    /** Binds 127.0.0.1 on the port (0 = any free one) and returns the real port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a delivery; a missing deliveryId/orderId gets a fresh one. Returns the deliveryId. */
    public synchronized String queueDelivery(JsonObject delivery) {
        int n = nextId++;
        JsonObject d = new JsonObject();
        d.addProperty("deliveryId", delivery.has("deliveryId") ? str(delivery, "deliveryId") : "d-" + n);
        d.addProperty("orderId", delivery.has("orderId") ? str(delivery, "orderId") : "o-" + n);
        delivery.entrySet().forEach(e -> d.add(e.getKey(), e.getValue().deepCopy()));
        queue.add(d);
        knownIds.add(str(d, "deliveryId"));
        return str(d, "deliveryId");
    }

    public synchronized List<JsonObject> acks() {
        return new ArrayList<>(acks);
    }

    public synchronized List<String> webhooks() {
        return new ArrayList<>(webhooks);
    }

    public synchronized int balance(String player) {
        return balances.getOrDefault(player, 0);
    }

    /** While down, every /api call answers 503. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            synchronized (this) {
                answer = route(ex, body);
            }
        } catch (Refusal r) {
            status = r.status;
            answer = obj("error", r.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = obj("error", "Bad request: " + e.getMessage());
        }
        if (answer == null) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        byte[] out = answer.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject route(HttpExchange ex, String body) {
        String path = ex.getRequestURI().getPath(), call = ex.getRequestMethod() + " " + path;
        if (path.startsWith("/api/")) {
            if (down)
                throw new Refusal(503, "Backend unavailable");
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization")))
                throw new Refusal(401, "Invalid server token");
            call = ex.getRequestMethod() + " " + path.substring(4);
        }
        JsonObject req = body.isBlank() || path.equals("/webhook") ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        return switch (call) {
            // Unlike Discord, which rejects a webhook body that is not valid JSON or carries no
            // content, embeds or files with a 400 error, this sink stores any body, even an empty
            // one, and answers 204.
            case "POST /webhook" -> {
                webhooks.add(body);
                System.out.println("WEBHOOK " + body);
                yield null;
            }
            case "POST /admin/deliveries" -> {
                String id = queueDelivery(req);
                System.out.println("QUEUED " + id);
                yield obj("deliveryId", id);
            }
            case "GET /deliveries/pending" -> {
                JsonArray list = new JsonArray();
                queue.stream().limit(Integer.parseInt(query.getOrDefault("limit", "50"))).forEach(list::add);
                yield obj("deliveries", list);
            }
            case "POST /deliveries/ack" -> {
                String id = str(req, "deliveryId");
                if (!knownIds.contains(id))
                    throw new Refusal(404, "Unknown delivery: " + id);
                for (Iterator<JsonObject> it = queue.iterator(); it.hasNext();) {
                    if (id.equals(str(it.next(), "deliveryId"))) {
                        it.remove();
                        break;
                    }
                }
                acks.add(req);
                JsonObject receipt = req.getAsJsonObject("receipt");
                String message = receipt != null && receipt.has("message") ? str(receipt, "message") : "";
                System.out.println("ACK " + id + " " + str(req, "status") + " " + message);
                yield obj("ok", true);
            }
            case "GET /balance" -> obj("player", query.get("player"), "balance", balance(query.get("player")));
            case "POST /balance/set" -> {
                int amount = req.get("amount").getAsInt();
                if (amount < 0)
                    throw new Refusal(400, "Balance cannot be negative");
                yield setBalance(str(req, "player"), amount);
            }
            case "POST /balance/modify" -> {
                String player = str(req, "player"), type = str(req, "type");
                int amount = req.get("amount").getAsInt();
                int now = switch (type) {
                    case "add" -> balance(player) + amount;
                    case "remove" -> balance(player) - amount;
                    default -> throw new Refusal(400, "Unknown type: " + type);
                };
                if (now < 0)
                    throw new Refusal(400, "Insufficient balance");
                yield setBalance(player, now);
            }
            case "POST /link" -> {
                String user = linkCodes.remove(str(req, "code"));
                if (user == null)
                    throw new Refusal(404, "Invalid or expired link code");
                links.put(str(req, "name"), str(req, "uuid"));
                System.out.println("LINK " + str(req, "name") + " -> " + user);
                yield obj("username", user);
            }
            case "POST /unlink" -> obj("success", links.remove(str(req, "name")) != null);
            case "POST /purchase" -> purchase(str(req, "player"), str(req, "productId"));
            case "GET /products" -> {
                JsonArray list = new JsonArray();
                for (JsonObject p : products.values()) {
                    JsonObject copy = p.deepCopy();
                    copy.remove("payload");
                    list.add(copy);
                }
                yield obj("products", list);
            }
            case "GET /categories" -> obj("categories", categories);
            default -> throw new Refusal(404, "Not found: " + call);
        };
    }

    private JsonObject purchase(String player, String productId) {
        JsonObject product = products.get(productId);
        if (product == null)
            throw new Refusal(404, "Unknown product: " + productId);
        int price = product.get("price").getAsInt(), left = balance(player) - price;
        if (left < 0)
            throw new Refusal(400, "Insufficient balance");
        balances.put(player, left);
        JsonObject payload = product.has("payload") ? product.getAsJsonObject("payload").deepCopy() : new JsonObject();
        payload.addProperty("productName", str(product, "name"));
        payload.addProperty("price", price);
        String uuid = links.getOrDefault(player, UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(UTF_8)).toString());
        String id = queueDelivery(obj("type", str(product, "type"), "player", obj("uuid", uuid, "username", player), "payload", payload));
        System.out.println("PURCHASE " + player + " " + productId + " price " + price + " balance " + left + " delivery " + id);
        return obj("success", true, "balance", left, "deliveryId", id);
    }

    private JsonObject setBalance(String player, int amount) {
        balances.put(player, amount);
        return obj("player", player, "balance", amount);
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    /** Builds a JSON object from key/value pairs (String, Number, Boolean or JsonElement values). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else o.addProperty(k, (String) v);
        }
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        return m;
    }

    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Usage: StoreBackend <port> <data.json>. Reads "queue <json>" lines from stdin; EOF does not stop it. */
    public static void main(String[] args) throws IOException {
        StoreBackend backend = load(Path.of(args[1]));
        int port = backend.start(Integer.parseInt(args[0]));
        System.out.println("Store backend stand-in listening on http://127.0.0.1:" + port + "/api");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            try {
                if (line.startsWith("queue "))
                    System.out.println("QUEUED " + backend.queueDelivery(JsonParser.parseString(line.substring(6)).getAsJsonObject()));
                else if (!line.isEmpty())
                    System.out.println("Unknown command; use: queue <json>");
            } catch (RuntimeException e) {
                System.out.println("Bad delivery JSON: " + e.getMessage());
            }
        }
    }
}
