/*
 * Posts a purchase notice for a delivery to a Discord webhook as one embed with three inline
 * fields: player name, package and price. sendDeliveryAlert returns at once when the service is
 * disabled or the URL is null or empty. Otherwise it builds the JSON body with Gson and sends it
 * on one shared HttpClient without waiting for the response.
 */
package com.example.storeagent.services;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.example.storeagent.models.Delivery;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service for sending delivery alerts to a Discord channel via Webhook.
 */
public class DiscordService {

    private final String webhookUrl;
    private final boolean enabled;
    private final HttpClient httpClient;
    private final Logger logger;

    public DiscordService(boolean enabled, String webhookUrl, Logger logger) {
        this.enabled = enabled;
        this.webhookUrl = webhookUrl;
        this.logger = logger;
        // One client is built per service and reused for every alert; the 5-second limit covers
        // only opening the connection, not the whole exchange.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    /**
     * Sends a formatted message to the configured Discord webhook.
     *
     * @param delivery The delivery data to format into a message.
     */
    public void sendDeliveryAlert(Delivery delivery) {
        // A null or empty URL counts as disabled, so URI.create below never receives either.
        if (!enabled || webhookUrl == null || webhookUrl.isEmpty()) {
            return;
        }

        JsonObject embed = new JsonObject();
        embed.addProperty("title", "New Purchase! \uD83D\uDED2");
        embed.addProperty("color", 5763719); // A nice green

        JsonArray fields = new JsonArray();

        // Player Field
        JsonObject playerField = new JsonObject();
        playerField.addProperty("name", "Player");
        playerField.addProperty("value", delivery.player().username());
        playerField.addProperty("inline", true);
        fields.add(playerField);

        // Package Name Field
        JsonObject packageField = new JsonObject();
        packageField.addProperty("name", "Package");
        // Precedence is payload productName, then payload name, then the delivery type: a payload
        // of {"name":"VIP"} shows VIP, and a payload with neither key shows the type.
        String packageName = delivery.type(); // Default to type
        if (delivery.payload().has("productName")) {
            packageName = delivery.payload().get("productName").getAsString();
        } else if (delivery.payload().has("name")) {
            packageName = delivery.payload().get("name").getAsString();
        }
        packageField.addProperty("value", packageName);
        packageField.addProperty("inline", true);
        fields.add(packageField);

        // Price Field
        JsonObject priceField = new JsonObject();
        priceField.addProperty("name", "Price");
        String price = "N/A";
        if (delivery.payload().has("price")) {
            // The price is shown as given, so 9.99 and "4.50" show as 9.99 and 4.50.
            price = delivery.payload().get("price").getAsString();
        }
        priceField.addProperty("value", price);
        priceField.addProperty("inline", true);
        fields.add(priceField);

        embed.add("fields", fields);

        // The webhook body is an object whose embeds array holds the single embed built above.
        JsonObject json = new JsonObject();
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        json.add("embeds", embeds);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                .build();

        // The returned future is not kept, so the caller never waits; only failures that complete
        // it exceptionally, such as a connection error or timeout, reach the log, and a response
        // with any HTTP status completes normally without being checked.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .exceptionally(ex -> {
                    logger.log(Level.WARNING, "Failed to send Discord webhook.", ex);
                    return null;
                });
    }
}
