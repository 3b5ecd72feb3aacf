package com.example.storeagent.listeners;

import com.example.storeagent.StoreAgentPlugin;
import com.example.storeagent.models.Delivery;
import com.example.storeagent.services.DeliveryProcessor;
import com.example.storeagent.services.OfflineDeliveryService;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Applies the deliveries queued for a player while they were offline, once they join.
 */
public class PlayerJoinListener implements Listener {

    private final OfflineDeliveryService offlineDeliveryService;
    private final DeliveryProcessor deliveryProcessor;
    private final StoreAgentPlugin plugin;
    private final Logger logger;

    public PlayerJoinListener(OfflineDeliveryService offlineDeliveryService, DeliveryProcessor deliveryProcessor, StoreAgentPlugin plugin, Logger logger) {
        this.offlineDeliveryService = offlineDeliveryService;
        this.deliveryProcessor = deliveryProcessor;
        this.plugin = plugin;
        this.logger = logger;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID playerUUID = event.getPlayer().getUniqueId();
        // The handlers wait for tasks on the main thread, so the queue is worked off it.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            for (Delivery delivery : offlineDeliveryService.getPendingDeliveries(playerUUID)) {
                try {
                    deliveryProcessor.processOfflineDelivery(delivery);
                } catch (Exception e) {
                    // The row stays queued and is tried again on the next join.
                    logger.log(Level.SEVERE, "Error applying offline delivery " + delivery.deliveryId(), e);
                }
            }
        });
    }
}
