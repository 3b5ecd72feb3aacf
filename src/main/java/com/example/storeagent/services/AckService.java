/*
 * Sends delivery acknowledgements to the store API and keeps failed ones for a later resend.
 * queueAck sends at once and, if the send future fails, stores the whole request as Gson JSON in
 * the pending_acks table. After startRetryTask is called, a timer reads up to ten stored rows per
 * run, resends each one and deletes a row only after its send succeeds. That table is the only
 * state the two paths share.
 */
package com.example.storeagent.services;

import com.example.storeagent.StoreAgentPlugin;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.example.storeagent.models.AckRequest;
import com.example.storeagent.models.DeliveryStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Service responsible for reliably acknowledging deliveries to the store.
 * Handles retrying failed ACKs by persisting them to the local database.
 */
public class AckService {

    private final StoreAgentPlugin plugin;
    private final ApiClient apiClient;
    private final DatabaseManager dbManager;
    private final Gson gson;
    private final String serverId;

    public AckService(StoreAgentPlugin plugin, ApiClient apiClient, DatabaseManager dbManager, Gson gson, String serverId) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.dbManager = dbManager;
        this.gson = gson;
        this.serverId = serverId;
    }

    /**
     * Starts the periodic retry task.
     */
    public void startRetryTask() {
        // Both the first delay and the period are 20 * 60 * 1 = 1200 ticks, which is 60 seconds at
        // 20 ticks per second; running asynchronously keeps the blocking join calls in
        // retryPendingAcks off the main server thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                retryPendingAcks();
            }
        }.runTaskTimerAsynchronously(plugin, 20L * 60 * 1, 20L * 60 * 1); // 1 minute
    }

    /**
     * Queues an ACK for immediate send, with fallback to local persistence on failure.
     *
     * @param deliveryId The ID of the delivery being acknowledged.
     * @param status     The final status (DELIVERED, FAILED, DEFERRED).
     * @param message    A human-readable message (e.g., error reason, success summary).
     * @param details    Structured JSON details about the execution result.
     */
    public void queueAck(String deliveryId, DeliveryStatus status, String message, JsonObject details) {
        // The request is built once, so the same object is sent now and, if the send fails,
        // serialized for retry.
        AckRequest ack = new AckRequest(
                serverId,
                deliveryId,
                status,
                new AckRequest.Receipt(message, details)
        );

        // Try to send immediately
        apiClient.ackDelivery(ack).exceptionally(ex -> {
            // Runs only when the send completes exceptionally, so a successful send writes nothing
            // to the database.
            plugin.getLogger().warning("Failed to send ACK for " + deliveryId + ". Queueing for retry. Error: " + ex.getMessage());
            saveToPending(deliveryId, status, gson.toJson(ack));
            // Returning null turns the failure into a normal completion, so it goes no further
            // than this log line and the stored row.
            return null;
        });
    }

    private void saveToPending(String deliveryId, DeliveryStatus status, String payload) {
        String sql = "INSERT INTO pending_acks (delivery_id, status, payload, created_at) VALUES (?, ?, ?, ?)";
        try (Connection conn = dbManager.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, deliveryId);
            pstmt.setString(2, status.name());
            pstmt.setString(3, payload);
            pstmt.setLong(4, System.currentTimeMillis());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            // The error is logged and not rethrown, so queueAck's caller is never told whether the
            // ACK was stored.
            plugin.getLogger().log(Level.SEVERE, "Failed to save pending ACK for delivery " + deliveryId, e);
        }
    }

    private void retryPendingAcks() {
        // With ten rows per run, a backlog of 25 pending ACKs needs three runs (10, 10, 5) if
        // every send succeeds.
        String selectSql = "SELECT id, delivery_id, payload FROM pending_acks LIMIT 10";

        try (Connection conn = dbManager.getConnection();
             PreparedStatement stmt = conn.prepareStatement(selectSql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                int id = rs.getInt("id");
                String deliveryId = rs.getString("delivery_id");
                String payload = rs.getString("payload");

                try {
                    AckRequest ack = gson.fromJson(payload, AckRequest.class);
                    // join blocks this timer thread until the send finishes and rethrows a failure
                    // as an unchecked CompletionException, which the catch below handles.
                    apiClient.ackDelivery(ack).join();

                    // If we get here, success! Delete from pending.
                    deletePending(id);
                    plugin.getLogger().info("Successfully resent pending ACK for delivery " + deliveryId);

                } catch (Exception e) {
                    // Any exception, including a stored payload that cannot be read, leaves the
                    // row in place for the next run.
                    plugin.getLogger().warning("Retry failed for ACK " + deliveryId + ": " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error retrying pending ACKs", e);
        }
    }

    /**
     * Deletes by the row's own id, not by delivery_id, so only the row just resent is removed even
     * when several rows hold the same delivery.
     */
    private void deletePending(int id) {
        String sql = "DELETE FROM pending_acks WHERE id = ?";
        try (Connection conn = dbManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to delete pending ACK id " + id, e);
        }
    }
}
