package com.example.storeagent.models;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * One delivery pulled from the store backend. Gson reads it from the pull response and writes it
 * to the offline queue, so it keeps the backend's field names.
 */
public record Delivery(String deliveryId, String orderId, String type, Player player, JsonObject payload) {

    /**
     * The buyer as the backend names them. uuid is kept as the backend sent it.
     */
    public record Player(String uuid, String username) {

        /**
         * Returns null when the uuid is missing or not a UUID.
         */
        public UUID getUUID() {
            if (uuid == null) {
                return null;
            }
            try {
                return UUID.fromString(uuid);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
