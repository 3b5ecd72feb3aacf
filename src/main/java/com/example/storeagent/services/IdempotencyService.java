package com.example.storeagent.services;

import com.example.storeagent.models.Delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the idempotency of deliveries to ensure that each is applied only once.
 * It uses both an in-memory lock for concurrent processing and a database table to track applied deliveries.
 */
public class IdempotencyService {

    private final DatabaseManager dbManager;
    private final Logger logger;
    /**
     * Maps a delivery ID to the time in milliseconds its lock was taken. clearStaleLocks reads
     * that time.
     */
    private final Map<String, Long> activeLocks = new ConcurrentHashMap<>();

    // A safety valve: if a lock is held for longer than this, it's considered stale.
    private static final long STALE_LOCK_THRESHOLD_MS = 5 * 60 * 1000;

    public IdempotencyService(DatabaseManager dbManager, Logger logger) {
        this.dbManager = dbManager;
        this.logger = logger;
    }

    /**
     * Drops locks held longer than 300000 ms (5 × 60 × 1000). A lock aged exactly 300000 ms is
     * kept. A delivery still running past that can be locked and run again by another caller.
     */
    public void clearStaleLocks() {
        long now = System.currentTimeMillis();
        int before = activeLocks.size();
        activeLocks.entrySet().removeIf(entry -> (now - entry.getValue()) > STALE_LOCK_THRESHOLD_MS);
        int cleared = before - activeLocks.size();
        if (cleared > 0) {
            logger.info("Cleared " + cleared + " stale in-memory delivery locks.");
        }
    }

    /**
     * Checks if a delivery has already been successfully applied.
     *
     * @param deliveryId The unique ID of the delivery.
     * @return true if the delivery has been applied, false otherwise.
     */
    public boolean isApplied(String deliveryId) {
        // Only the existence of a row matters; the selected column is never read.
        String sql = "SELECT delivery_id FROM applied_deliveries WHERE delivery_id = ?";
        try (Connection conn = dbManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, deliveryId);
            try (ResultSet rs = pstmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Could not check if delivery is applied.", e);
            // Assume not applied on error to avoid losing items, although this risks duplication.
            return false;
        }
    }

    /**
     * Tries to acquire a lock for a given delivery ID to prevent concurrent processing.
     *
     * @param deliveryId The ID of the delivery to lock.
     * @return true if the lock was acquired, false if it's already locked.
     */
    public boolean tryLock(String deliveryId) {
        // putIfAbsent is atomic, so only one concurrent caller for the same ID gets true.
        Long existing = activeLocks.putIfAbsent(deliveryId, System.currentTimeMillis());
        return existing == null;
    }

    /**
     * Releases the lock for a given delivery ID.
     *
     * @param deliveryId The ID of the delivery to unlock.
     */
    public void unlock(String deliveryId) {
        // The caller's ownership is not checked, so any caller can release any ID. Removing an
        // absent ID does nothing.
        activeLocks.remove(deliveryId);
    }

    /**
     * Marks a delivery as successfully applied in the database.
     *
     * @param delivery The delivery object that was applied.
     * @param summary  A summary of the actions taken.
     */
    public void markAsApplied(Delivery delivery, String summary) {
        String sql = "INSERT INTO applied_deliveries (delivery_id, order_id, player_uuid, player_name, applied_at, summary) VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection conn = dbManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, delivery.deliveryId());
            pstmt.setString(2, delivery.orderId());
            pstmt.setString(3, delivery.player().uuid());
            pstmt.setString(4, delivery.player().username());
            pstmt.setLong(5, System.currentTimeMillis());
            pstmt.setString(6, summary);
            // A SQLException is only logged. Callers go on to send a DELIVERED ACK even if no row
            // was written.
            pstmt.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to mark delivery as applied: " + delivery.deliveryId(), e);
            // This is a critical error. The delivery was applied but not marked.
            // This means it could be re-processed if polled again. The in-memory lock will release.
        }
        // The lock is released whether or not the insert succeeded.
        unlock(delivery.deliveryId());
    }
}
