/*
 * Adds LuckPerms group memberships and permission nodes from a delivery's payload to a player, who
 * may be offline. It first settles on a UUID: an online player with the exact username wins, then
 * a known offline player of that name, then the delivery's own UUID. The user is then loaded,
 * given every listed group and node, and saved, with each LuckPerms future joined on the calling
 * thread. Any exception during that work becomes FAILURE carrying its message.
 */
package com.example.storeagent.deliveryhandlers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.example.storeagent.models.Delivery;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PermissionsHandler implements DeliveryHandler {

    private final LuckPerms luckPerms;
    private final Logger logger;

    public PermissionsHandler(LuckPerms luckPerms, Logger logger) {
        this.luckPerms = luckPerms;
        this.logger = logger;
    }

    @Override
    public HandlerResult execute(Delivery delivery) {
        if (this.luckPerms == null) {
            return HandlerResult.failure("LuckPerms API not found on the server.");
        }

        UUID playerUUID = delivery.player().getUUID();
        // A name match overrides the delivery's UUID, so the username decides which account is
        // changed.
        Player onlinePlayer = Bukkit.getPlayerExact(delivery.player().username());
        if (onlinePlayer != null) {
            playerUUID = onlinePlayer.getUniqueId();
        } else {
            // getOfflinePlayer by name always returns an object. hasPlayedBefore rules out names
            // this server has never seen, which leaves the delivery's UUID in place.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(delivery.player().username());
            if (offline.hasPlayedBefore()) {
                playerUUID = offline.getUniqueId();
            }
        }
        if (playerUUID == null) {
            return HandlerResult.failure("Cannot process permissions delivery without a valid player UUID.");
        }

        try {
            // This blocks until LuckPerms finishes loading. A failed load surfaces as a
            // CompletionException and is caught below.
            User user = loadUser(playerUUID).join();
            if (user == null) {
                return HandlerResult.failure("Could not load user from LuckPerms: " + playerUUID);
            }

            boolean needsSave = false;

            if (delivery.payload().has("groups")) {
                // If groups is not an array, getAsJsonArray throws ClassCastException, which the
                // catch reports as FAILURE.
                JsonArray groups = delivery.payload().getAsJsonArray("groups");
                for (JsonElement groupElement : groups) {
                    String groupName = groupElement.getAsString();
                    InheritanceNode node = InheritanceNode.builder(groupName).build();
                    // needsSave is set for every listed entry, whether or not the user already had
                    // it.
                    user.data().add(node);
                    needsSave = true;
                    this.logger.info(String.format("Added player %s to group %s.", user.getUsername(), groupName));
                }
            }

            if (delivery.payload().has("nodes")) {
                JsonArray nodes = delivery.payload().getAsJsonArray("nodes");
                for (JsonElement nodeElement : nodes) {
                    String permission = nodeElement.getAsString();
                    Node node = Node.builder(permission).build();
                    user.data().add(node);
                    needsSave = true;
                    this.logger.info(String.format("Added permission '%s' to player %s.", permission, user.getUsername()));
                }
            }

            // A save happens only when something was listed. A payload with neither key, or with
            // empty arrays, returns SUCCESS without writing to storage.
            if (needsSave) {
                this.luckPerms.getUserManager().saveUser(user).join();
                return HandlerResult.success("Successfully applied permissions.");
            } else {
                return HandlerResult.success("No new permissions to apply.");
            }

        } catch (Exception e) {
            this.logger.severe("An error occurred while applying permissions for " + playerUUID + ": " + e.getMessage());
            return HandlerResult.failure("Error during LuckPerms operation: " + e.getMessage());
        }
    }

    /**
     * Returns the LuckPerms future for the user, which execute joins.
     */
    private CompletableFuture<User> loadUser(UUID uuid) {
        return this.luckPerms.getUserManager().loadUser(uuid);
    }
}
