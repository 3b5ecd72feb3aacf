/*
 * Takes one delivery through a database duplicate check, an in-memory lock per delivery ID, the
 * handler registered for its type and an acknowledgement. processDelivery handles deliveries as
 * they arrive: it reports each handled outcome through AckService and moves player-offline results
 * to the offline queue as DEFERRED. processOfflineDelivery handles entries already in that queue:
 * it removes an entry once the entry is applied or has no handler, and otherwise leaves it queued
 * with no ACK. Both methods check isApplied before tryLock and release the lock in a finally
 * block.
 */
package com.example.storeagent.services;

import com.example.storeagent.StoreAgentPlugin;
import com.example.storeagent.deliveryhandlers.DeliveryHandler;
import com.example.storeagent.deliveryhandlers.HandlerResult;
import com.google.gson.JsonObject;
import com.example.storeagent.models.Delivery;
import com.example.storeagent.models.DeliveryStatus;

import java.util.Map;
import java.util.logging.Level;

/**
 * Central service for processing and applying game deliveries.
 * It manages the lifecycle of a delivery from receiving it to sending the final acknowledgement.
 */
public class DeliveryProcessor {

    private final StoreAgentPlugin plugin;
    private final ApiClient apiClient;
    private final IdempotencyService idempotencyService;
    private final OfflineDeliveryService offlineDeliveryService;
    private final DiscordService discordService;
    private final AckService ackService;
    /**
     * Keys must be upper case, because lookups upper-case the delivery type first, so a type of
     * rank finds the handler stored under RANK.
     */
    private final Map<String, DeliveryHandler> handlers;
    private final String serverId;

    public DeliveryProcessor(StoreAgentPlugin plugin, ApiClient apiClient, IdempotencyService idempotencyService, OfflineDeliveryService offlineDeliveryService, DiscordService discordService, AckService ackService, Map<String, DeliveryHandler> handlers, String serverId) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.idempotencyService = idempotencyService;
        this.offlineDeliveryService = offlineDeliveryService;
        this.discordService = discordService;
        this.ackService = ackService;
        this.handlers = handlers;
        this.serverId = serverId;
    }

    /**
     * Processes a delivery and sends the resulting acknowledgement.
     *
     * @param delivery The delivery object to process.
     */
    public void processDelivery(Delivery delivery) {
        String deliveryId = delivery.deliveryId();

        // Deduplication Check
        if (idempotencyService.isApplied(deliveryId)) {
            // The database check runs before the lock, so a delivery already in applied_deliveries
            // gets its ACK without any handler running.
            plugin.getLogger().info("Skipping already applied delivery: " + deliveryId);
            // Even if already applied, we send ACK to ensure platform knows
            ackService.queueAck(deliveryId, DeliveryStatus.DELIVERED, "Idempotent replay: Already delivered.", new JsonObject());
            return;
        }

        // Concurrency Lock
        if (!idempotencyService.tryLock(deliveryId)) {
            // A failed tryLock means another call holds this ID and will send its ACK, so this
            // call returns with no ACK; the message is logged only when debug logging is on.
            if (plugin.getPluginConfig().isDebugLogging()) {
                plugin.getLogger().info("Skipping delivery currently in progress: " + deliveryId);
            }
            return;
        }

        // Everything after the lock sits inside this try, so the finally block releases the lock
        // on each exit path, including the early return for a missing handler.
        try {
            // Find and Execute Handler
            DeliveryHandler handler = handlers.get(delivery.type().toUpperCase());

            // An unknown type is acknowledged as FAILED at once, and nothing is saved for a later
            // attempt.
            if (handler == null) {
                String errorMsg = "No handler found for delivery type: " + delivery.type();
                plugin.getLogger().severe(errorMsg);
                ackService.queueAck(deliveryId, DeliveryStatus.FAILED, errorMsg, new JsonObject());
                return;
            }

            // An exception from the handler or from any step in the switch reaches the catch below
            // and is acknowledged as FAILED.
            HandlerResult result = handler.execute(delivery);

            // Process Handler Result
            switch (result.status()) {
                case SUCCESS:
                    plugin.getLogger().info("Successfully processed delivery " + deliveryId + ": " + result.message());
                    // The applied record is written before the ACK, so the same delivery arriving
                    // again meets the isApplied check and is answered as a replay instead of
                    // running twice; markAsApplied also removes the lock, so the later unlock
                    // finds nothing to remove.
                    idempotencyService.markAsApplied(delivery, result.message());
                    discordService.sendDeliveryAlert(delivery);
                    ackService.queueAck(deliveryId, DeliveryStatus.DELIVERED, result.message(), result.details());
                    break;

                case FAILURE:
                    plugin.getLogger().severe("Failed to process delivery " + deliveryId + ": " + result.message());
                    ackService.queueAck(deliveryId, DeliveryStatus.FAILED, result.message(), result.details());
                    break;

                case RETRY_REQUIRED:
                    plugin.getLogger().info("Player offline for delivery " + deliveryId + ". Deferring. Reason: " + result.message());
                    offlineDeliveryService.saveForOffline(delivery);
                    ackService.queueAck(deliveryId, DeliveryStatus.DEFERRED, result.message(), result.details());
                    break;
            }

        } catch (Exception e) {
            // The exception detail goes only to the log; the platform gets a fixed message and
            // empty details.
            plugin.getLogger().log(Level.SEVERE, "An unexpected error occurred while processing delivery " + deliveryId, e);
            // Notify platform of internal failure
            ackService.queueAck(deliveryId, DeliveryStatus.FAILED, "Internal server error during processing.", new JsonObject());
        } finally {
            idempotencyService.unlock(deliveryId);
        }
    }

    /**
     * Processes a delivery specifically from the offline queue.
     */
    public void processOfflineDelivery(Delivery delivery) {
        String deliveryId = delivery.deliveryId();

        // Deduplication Check
        if (idempotencyService.isApplied(deliveryId)) {
            // Unlike processDelivery, an already applied queue entry is only removed here, and no
            // ACK is queued.
            plugin.getLogger().info("Offline queue: Skipping already applied delivery: " + deliveryId);
            offlineDeliveryService.removeOfflineDelivery(deliveryId);
            return;
        }

        // Concurrency Lock
        if (!idempotencyService.tryLock(deliveryId)) {
            if (plugin.getPluginConfig().isDebugLogging()) {
                plugin.getLogger().info("Offline queue: Skipping delivery currently in progress: " + deliveryId);
            }
            return;
        }

        // This try has no catch, so a handler exception reaches the caller after the finally block
        // unlocks, and the queue entry stays.
        try {
            // Find and Execute Handler
            DeliveryHandler handler = handlers.get(delivery.type().toUpperCase());
            // The entry is removed before FAILED is sent, so a type with no handler is not picked
            // up from the queue again.
            if (handler == null) {
                offlineDeliveryService.removeOfflineDelivery(deliveryId);
                ackService.queueAck(deliveryId, DeliveryStatus.FAILED, "No handler for type: " + delivery.type(), new JsonObject());
                return;
            }

            HandlerResult result = handler.execute(delivery);

            // Only SUCCESS changes any state; every other status just logs a warning, keeps the
            // queue entry and sends no ACK.
            if (result.status() == HandlerResult.Status.SUCCESS) {
                plugin.getLogger().info("Successfully processed offline delivery " + deliveryId + " for player " + delivery.player().username());
                // Marking applied before removing the queue row means that if the removal fails,
                // the next attempt meets isApplied and removes the row without running the handler
                // again.
                idempotencyService.markAsApplied(delivery, result.message());
                offlineDeliveryService.removeOfflineDelivery(deliveryId);
                discordService.sendDeliveryAlert(delivery);
                ackService.queueAck(deliveryId, DeliveryStatus.DELIVERED, result.message(), result.details());
            } else {
                plugin.getLogger().warning("Failed to process offline delivery for " + delivery.player().username() + ": " + result.message());
            }
        } finally {
            idempotencyService.unlock(deliveryId);
        }
    }
}
