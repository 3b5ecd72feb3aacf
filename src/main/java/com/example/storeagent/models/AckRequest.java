package com.example.storeagent.models;

import com.google.gson.JsonObject;

/**
 * Body of an acknowledgement. Gson writes it to the backend and to pending_acks for a retry.
 */
public record AckRequest(String serverId, String deliveryId, DeliveryStatus status, Receipt receipt) {

    public record Receipt(String message, JsonObject details) {
    }
}
