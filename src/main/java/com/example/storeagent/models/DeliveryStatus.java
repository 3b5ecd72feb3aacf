package com.example.storeagent.models;

/**
 * Outcome of a delivery as acknowledged to the store backend.
 */
public enum DeliveryStatus {
    DELIVERED,
    FAILED,
    DEFERRED
}
