package com.example.storeagent.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.example.storeagent.models.Delivery;

import java.util.Map;

/**
 * Service for replacing placeholders in strings with delivery data.
 * Supports standard placeholders ({player}, {uuid}, etc.) and custom placeholders from payload.
 */
public class PlaceholderService {

    /**
     * Replaces placeholders in a string with values from the delivery object.
     *
     * @param text     The original string containing placeholders.
     * @param delivery The delivery data to pull values from.
     * @return The replaced string.
     */
    public String replace(String text, Delivery delivery) {
        // Null or empty input gives "", never null.
        if (text == null || text.isEmpty()) {
            return "";
        }

        // Standard Placeholders
        text = text.replace("{player}", delivery.player().username());
        text = text.replace("{uuid}", delivery.player().uuid());
        text = text.replace("{orderId}", delivery.orderId());
        text = text.replace("{deliveryId}", delivery.deliveryId());

        // Custom Placeholders from Payload
        if (delivery.payload() != null && delivery.payload().has("placeholders")) {
            // A "placeholders" value that is not a JSON object throws ClassCastException.
            JsonObject customPlaceholders = delivery.payload().getAsJsonObject("placeholders");
            for (Map.Entry<String, JsonElement> entry : customPlaceholders.entrySet()) {
                // Objects, arrays and JSON null are skipped. Only strings, numbers and booleans
                // are substituted.
                if (entry.getValue().isJsonPrimitive()) {
                    String key = "{" + entry.getKey() + "}";
                    String value = entry.getValue().getAsString();
                    text = text.replace(key, value);
                }
            }
        }

        return text;
    }

    /**
     * Replaces placeholders in an array of strings.
     *
     * @param texts    The original strings.
     * @param delivery The delivery data.
     * @return The replaced strings array.
     */
    public String[] replace(String[] texts, Delivery delivery) {
        // A null array gives an empty array, and null elements become "".
        if (texts == null) return new String[0];
        String[] replaced = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            replaced[i] = replace(texts[i], delivery);
        }
        return replaced;
    }
}
