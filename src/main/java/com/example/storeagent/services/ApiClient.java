package com.example.storeagent.services;

import com.example.storeagent.config.PluginConfig;
import com.example.storeagent.models.AckRequest;
import com.example.storeagent.models.Delivery;
import com.example.storeagent.models.Product;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * HTTP/JSON client of the store backend. Every request carries the server id and token and is
 * bounded by requestTimeoutMs. A refused request completes the future exceptionally with an
 * ApiException holding the backend's error text; a transport failure keeps its own exception.
 */
public class ApiClient {

    private final PluginConfig config;
    private final Gson gson;
    private final Logger logger;
    private final HttpClient httpClient;

    public ApiClient(PluginConfig config, Gson gson, Logger logger) {
        this.config = config;
        this.gson = gson;
        this.logger = logger;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(config.getRequestTimeoutMs()))
                .build();
    }

    public CompletableFuture<List<Delivery>> pullDeliveries() {
        return send("/deliveries/pending?limit=" + config.getBatchLimit(), null)
                .thenApply(json -> Arrays.asList(gson.fromJson(json.get("deliveries"), Delivery[].class)));
    }

    public CompletableFuture<Void> ackDelivery(AckRequest ack) {
        return send("/deliveries/ack", gson.toJsonTree(ack)).thenApply(json -> null);
    }

    public CompletableFuture<Integer> getBalance(String player) {
        return send("/balance?player=" + URLEncoder.encode(player, StandardCharsets.UTF_8), null)
                .thenApply(json -> json.get("balance").getAsInt());
    }

    public CompletableFuture<Integer> setBalance(String player, int amount) {
        JsonObject body = new JsonObject();
        body.addProperty("player", player);
        body.addProperty("amount", amount);
        return send("/balance/set", body).thenApply(json -> json.get("balance").getAsInt());
    }

    /**
     * type is "add" or "remove". The future gives the new balance.
     */
    public CompletableFuture<Integer> modifyBalance(String player, int amount, String type) {
        JsonObject body = new JsonObject();
        body.addProperty("player", player);
        body.addProperty("amount", amount);
        body.addProperty("type", type);
        return send("/balance/modify", body).thenApply(json -> json.get("balance").getAsInt());
    }

    /**
     * The future gives the store user name the account is now linked to.
     */
    public CompletableFuture<String> linkAccount(String code, String uuid, String name) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("uuid", uuid);
        body.addProperty("name", name);
        return send("/link", body).thenApply(json -> json.get("username").getAsString());
    }

    public CompletableFuture<Boolean> unlinkAccount(String name) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        return send("/unlink", body).thenApply(json -> json.get("success").getAsBoolean());
    }

    public CompletableFuture<Void> purchase(String player, String productId, String type, Map<String, Object> payload, int price) {
        JsonObject body = new JsonObject();
        body.addProperty("player", player);
        body.addProperty("productId", productId);
        body.addProperty("type", type);
        body.add("payload", gson.toJsonTree(payload));
        body.addProperty("price", price);
        return send("/purchase", body).thenApply(json -> null);
    }

    public CompletableFuture<List<Product>> getProducts() {
        return send("/products", null)
                .thenApply(json -> Arrays.asList(gson.fromJson(json.get("products"), Product[].class)));
    }

    /**
     * The future maps each category name to the material name of its icon.
     */
    public CompletableFuture<Map<String, String>> getCategories() {
        return send("/categories", null)
                .thenApply(json -> gson.fromJson(json.get("categories"), new TypeToken<Map<String, String>>() {}.getType()));
    }

    /**
     * GET when body is null, else POST of the body. The future gives the answer's JSON object.
     */
    private CompletableFuture<JsonObject> send(String path, JsonElement body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(config.getBaseUrl() + path))
                .timeout(Duration.ofMillis(config.getRequestTimeoutMs()))
                .header("X-Server-Id", config.getServerId())
                .header("Authorization", "Bearer " + config.getServerToken());
        if (body == null) {
            request.GET();
        } else {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
        }
        if (config.isDebugLogging()) {
            logger.info("Backend request: " + (body == null ? "GET " : "POST ") + path);
        }
        return httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() >= 400) {
                throw new ApiException(errorText(response));
            }
            return response.body().isBlank() ? new JsonObject() : JsonParser.parseString(response.body()).getAsJsonObject();
        });
    }

    /**
     * The backend's {"error": "..."} text, or the HTTP status when the body holds none.
     */
    private String errorText(HttpResponse<String> response) {
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (json.has("error")) {
                return json.get("error").getAsString();
            }
        } catch (RuntimeException e) {
            // Not a JSON object: fall through to the status.
        }
        return "HTTP " + response.statusCode();
    }

    /**
     * A request the backend refused; the message is the backend's error text.
     */
    public static class ApiException extends RuntimeException {
        public ApiException(String message) {
            super(message);
        }
    }
}
