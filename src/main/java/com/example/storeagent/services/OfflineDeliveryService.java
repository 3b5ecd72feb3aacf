package com.example.storeagent.services;

import com.google.gson.Gson;
import com.example.storeagent.models.Delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service to manage storing and retrieving deliveries for players who are offline.
 */
public class OfflineDeliveryService {

    private final DatabaseManager dbManager;
    private final Logger logger;
    private final Gson gson;

    public OfflineDeliveryService(DatabaseManager dbManager, Logger logger, Gson gson) {
        this.dbManager = dbManager;
        this.logger = logger;
        this.gson = gson;
    }

    /**
     * Saves a delivery to the offline queue for a player who is not online.
     *
     * @param delivery The delivery to save.
     */
    public void saveForOffline(Delivery delivery) {
        // INSERT OR IGNORE prevents errors if the same delivery is received again.
        String sql = "INSERT OR IGNORE INTO offline_queue (delivery_id, player_uuid, delivery_payload, added_at) VALUES (?, ?, ?, ?)";
        // The log line below runs even when the insert is ignored and no row is written.
        try (Connection conn = dbManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, delivery.deliveryId());
            pstmt.setString(2, delivery.player().uuid());
            // The whole delivery is stored as JSON so getPendingDeliveries can rebuild it without
            // calling the API.
            pstmt.setString(3, gson.toJson(delivery));
            pstmt.setLong(4, System.currentTimeMillis());
            pstmt.executeUpdate();
            logger.info(String.format("Saved delivery %s for offline player %s.", delivery.deliveryId(), delivery.player().username()));
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Could not save offline delivery " + delivery.deliveryId(), e);
        }
    }

    /**
     * Retrieves all pending deliveries for a given player.
     *
     * @param playerUUID The UUID of the player.
     * @return A list of pending deliveries.
     */
    public List<Delivery> getPendingDeliveries(UUID playerUUID) {
        // An empty list means either no rows or a database error; callers cannot tell the two
        // apart.
        List<Delivery> deliveries = new ArrayList<>();
        String sql = "SELECT delivery_payload FROM offline_queue WHERE player_uuid = ?";
        try (Connection conn = dbManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, playerUUID.toString());
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String payload = rs.getString("delivery_payload");
                    // Gson returns null for a null column, and that row is skipped. Malformed JSON
                    // throws JsonSyntaxException, which is not caught here.
                    Delivery delivery = gson.fromJson(payload, Delivery.class);
                    if (delivery != null) {
                        deliveries.add(delivery);
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Could not retrieve pending deliveries for " + playerUUID, e);
        }
        return deliveries;
    }

    /**
     * Removes a delivery from the offline queue after it has been processed.
     *
     * @param deliveryId The ID of the delivery to remove.
     */
    public void removeOfflineDelivery(String deliveryId) {
        // Deleting an ID that is not queued affects no rows and is not an error.
        String sql = "DELETE FROM offline_queue WHERE delivery_id = ?";
        try (Connection conn = dbManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, deliveryId);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Could not remove offline delivery " + deliveryId, e);
        }
    }

    /**
     * Returns the total number of deliveries currently waiting in the offline queue.
     *
     * @return The total count of pending deliveries.
     */
    public int getPendingCount() {
        String sql = "SELECT COUNT(*) FROM offline_queue";
        try (Connection conn = dbManager.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Could not get pending offline delivery count.", e);
        }
        // Zero is also returned when the query fails.
        return 0;
    }
}
