/*
 * Runs the console commands listed in a delivery's payload for a player who must be online. The
 * calling thread resolves the player, checks the payload and copies the command strings. It then
 * schedules the dispatch on the main server thread and blocks on a future until that task reports
 * a result. Placeholders in each command are filled by PlaceholderService before it is dispatched
 * as the console.
 */
package com.example.storeagent.deliveryhandlers;

import com.example.storeagent.StoreAgentPlugin;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.example.storeagent.models.Delivery;
import com.example.storeagent.services.PlaceholderService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

public class CommandsHandler implements DeliveryHandler {

    private final StoreAgentPlugin plugin;
    private final PlaceholderService placeholderService;

    public CommandsHandler(StoreAgentPlugin plugin, PlaceholderService placeholderService) {
        this.plugin = plugin;
        this.placeholderService = placeholderService;
    }

    @Override
    public HandlerResult execute(Delivery delivery) {
        UUID playerUUID = delivery.player().getUUID();
        Player player = plugin.getServer().getPlayer(playerUUID);

        if (player == null) {
            // The UUID lookup runs first. The exact-username lookup is the fallback, so a player
            // with that name is still found when the UUID matches no one online.
            player = plugin.getServer().getPlayerExact(delivery.player().username());
        }

        if (player == null || !player.isOnline()) {
            // An offline player yields RETRY_REQUIRED, not FAILURE.
            return HandlerResult.retry("Player is not online. Commands deferred.");
        }

        if (!delivery.payload().has("commands") || !delivery.payload().get("commands").isJsonArray()) {
            return HandlerResult.failure("Payload is missing 'commands' array.");
        }

        JsonArray commandsArray = delivery.payload().getAsJsonArray("commands");
        // The strings are copied on the calling thread. getAsString throws on an object element
        // before any command has been dispatched.
        final List<String> commandsToRun = new ArrayList<>();
        for (JsonElement commandElement : commandsArray) {
            commandsToRun.add(commandElement.getAsString());
        }

        // join below waits until the scheduled task runs on the main server thread. That cannot
        // happen if the caller is that thread.
        CompletableFuture<HandlerResult> future = new CompletableFuture<>();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            int successCount = 0;
            final List<String> failedCommands = new ArrayList<>();

            try {
                for (String rawCommand : commandsToRun) {
                    String command = this.placeholderService.replace(rawCommand, delivery);
                    plugin.getLogger().info(String.format("Dispatching command for delivery %s: %s", delivery.deliveryId(), command));
                    // A false return means the command was not handled. The loop goes on, so later
                    // commands still run after one fails.
                    boolean success = plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
                    if (success) {
                        successCount++;
                    } else {
                        failedCommands.add(command);
                        plugin.getLogger().warning("Command failed (unknown command?): " + command);
                    }
                }
            } catch (RuntimeException e) {
                // The waiting thread gets the exception from join instead of waiting forever.
                future.completeExceptionally(e);
                // Returning here skips building a result for a future that is already completed.
                return;
            }

            // One failed command makes the whole delivery FAILURE. For example, 3 commands with 1
            // unknown report "Failed to dispatch 1/3", although the other 2 already ran.
            if (failedCommands.isEmpty()) {
                future.complete(HandlerResult.success(String.format("Dispatched %d commands.", successCount)));
            } else {
                future.complete(HandlerResult.failure(String.format("Failed to dispatch %d/%d commands (plugins missing?). Failed: %s", failedCommands.size(), commandsToRun.size(), String.join(", ", failedCommands))));
            }
        });

        try {
            return future.join();
        } catch (Exception e) {
            // join wraps a task exception in CompletionException. The same FAILURE message is used
            // whatever the cause.
            return HandlerResult.failure("Interrupted while waiting for commands to execute.");
        }
    }
}
