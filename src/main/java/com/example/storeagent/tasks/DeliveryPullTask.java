/*
 * Polls the backend for pending deliveries on Bukkit's asynchronous scheduler and passes each one
 * to the delivery processor. Each run starts one pull, and its completion callback logs the
 * result, updates the backoff and schedules a fresh task instance, so the pulls form a chain
 * rather than a fixed-rate timer. The backoff value is carried from one instance to the next by
 * copying the field. start() begins the chain, and the plugin's disabling flag ends it.
 */
package com.example.storeagent.tasks;

import com.example.storeagent.StoreAgentPlugin;
import com.example.storeagent.config.PluginConfig;
import com.example.storeagent.services.ApiClient;
import com.example.storeagent.services.DeliveryProcessor;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.scheduler.BukkitRunnable;

public class DeliveryPullTask extends BukkitRunnable {

    private final StoreAgentPlugin plugin;
    private final ApiClient apiClient;
    private final DeliveryProcessor deliveryProcessor;
    private final PluginConfig config;
    /**
     * Zero means no backoff is active; any positive value replaces the poll interval as the next
     * delay.
     */
    private long currentBackoffSeconds = 0;

    public DeliveryPullTask(StoreAgentPlugin plugin, ApiClient apiClient, DeliveryProcessor deliveryProcessor, PluginConfig config) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.deliveryProcessor = deliveryProcessor;
        this.config = config;
    }

    @Override
    public void run() {
        if (plugin.isDisabling()) {
            cancel();
            return;
        }

        // Every branch of this callback ends by scheduling the next run, which is what keeps the
        // chain going.
        apiClient.pullDeliveries().whenComplete((deliveries, throwable) -> {
            if (throwable != null) {
                plugin.getLogger().log(Level.SEVERE, "Failed to pull deliveries from backend.", throwable.getCause());
                applyBackoff();
                scheduleNextRun();
                return;
            }

            resetBackoff(); // Connection was successful, reset backoff

            if (deliveries == null || deliveries.isEmpty()) {
                if (config.isDebugLogging()) {
                    plugin.getLogger().info("No pending deliveries found.");
                }
            } else {
                if (config.isDebugLogging()) {
                    plugin.getLogger().info("Pulled " + deliveries.size() + " deliveries from the backend.");
                }
                deliveries.forEach(deliveryProcessor::processDelivery);
            }
            
            scheduleNextRun();
        });
    }

    private void applyBackoff() {
        // The first failure waits one poll interval and each later failure doubles that, capped at
        // the maximum: an interval of 30 and a maximum of 300 give 30, 60, 120, 240, 300.
        if (currentBackoffSeconds == 0) {
            currentBackoffSeconds = config.getPollIntervalSeconds();
        } else {
            currentBackoffSeconds = Math.min(currentBackoffSeconds * 2, config.getBackoffMaxSeconds());
        }
        plugin.getLogger().warning("Applying backoff. Next pull in " + currentBackoffSeconds + " seconds.");
    }

    private void resetBackoff() {
        if (currentBackoffSeconds > 0) {
            plugin.getLogger().info("Backend connection successful. Resetting backoff.");
            currentBackoffSeconds = 0;
        }
    }

    private void scheduleNextRun() {
        if (plugin.isDisabling()) return;

        long delaySeconds = (currentBackoffSeconds > 0) ? currentBackoffSeconds : config.getPollIntervalSeconds();
        // A tick is 50 ms, so 30 seconds become 30000 / 50 = 600 ticks.
        long delayTicks = TimeUnit.SECONDS.toMillis(delaySeconds) / 50;
        // A Bukkit runnable can be scheduled only once, so each run creates a new instance and
        // copies the backoff into it.
        DeliveryPullTask nextTask = new DeliveryPullTask(plugin, apiClient, deliveryProcessor, config);
        nextTask.currentBackoffSeconds = currentBackoffSeconds;
        nextTask.runTaskLaterAsynchronously(plugin, delayTicks);
    }

    public void start() {
        // This assumes 20 ticks per second, which matches the 50 ms conversion used when later
        // runs are scheduled.
        long initialDelay = config.getPollIntervalSeconds() * 20; // Initial delay in ticks
        this.runTaskLaterAsynchronously(plugin, initialDelay);
        plugin.getLogger().info("Delivery pull task started. First pull in " + config.getPollIntervalSeconds() + " seconds.");
    }
}
