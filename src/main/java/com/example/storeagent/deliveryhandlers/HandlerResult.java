/*
 * Immutable outcome of a delivery handler: a status, a readable message and a JSON details object.
 * The factories without a details argument each attach a new empty JsonObject, so their results
 * never carry null details. Retries can only be built without details.
 */
package com.example.storeagent.deliveryhandlers;

import com.google.gson.JsonObject;

public record HandlerResult(Status status, String message, JsonObject details) {

    public enum Status {
        SUCCESS,
        FAILURE,
        RETRY_REQUIRED
    }

    public static HandlerResult success(String message) {
        return new HandlerResult(Status.SUCCESS, message, new JsonObject());
    }

    public static HandlerResult success(String message, JsonObject details) {
        return new HandlerResult(Status.SUCCESS, message, details);
    }

    public static HandlerResult failure(String message) {
        return new HandlerResult(Status.FAILURE, message, new JsonObject());
    }

    public static HandlerResult failure(String message, JsonObject details) {
        return new HandlerResult(Status.FAILURE, message, details);
    }

    public static HandlerResult retry(String message) {
        return new HandlerResult(Status.RETRY_REQUIRED, message, new JsonObject());
    }
}
