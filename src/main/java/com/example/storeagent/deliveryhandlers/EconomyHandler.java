/*
 * Deposits a payload's positive amount into the delivery player's account through a Vault Economy.
 * It works on an OfflinePlayer, so the recipient need not be online. A missing economy, UUID or
 * amount, a non-positive amount and a refused transaction all yield FAILURE. This handler never
 * returns RETRY_REQUIRED.
 */
package com.example.storeagent.deliveryhandlers;

import com.example.storeagent.StoreAgentPlugin;
import com.example.storeagent.models.Delivery;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public class EconomyHandler implements DeliveryHandler {

    private final StoreAgentPlugin plugin;
    private final Economy economy;

    public EconomyHandler(StoreAgentPlugin plugin, Economy economy) {
        this.plugin = plugin;
        this.economy = economy;
    }

    @Override
    public HandlerResult execute(Delivery delivery) {
        if (this.economy == null) {
            return HandlerResult.failure("Vault economy not found on the server.");
        }

        UUID playerUUID = delivery.player().getUUID();
        if (playerUUID == null) {
            return HandlerResult.failure("Cannot process economy delivery without a player UUID.");
        }

        // isJsonPrimitive also admits strings, so "12.5" passes this check and getAsDouble reads
        // it as 12.5.
        if (!delivery.payload().has("amount") || !delivery.payload().get("amount").isJsonPrimitive()) {
            return HandlerResult.failure("Payload is missing 'amount' field.");
        }

        double amount = delivery.payload().get("amount").getAsDouble();
        // Rejects zero and negatives, for example 0 or -5.
        if (amount <= 0) {
            return HandlerResult.failure("Economy amount must be positive.");
        }

        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerUUID);
        // A refused deposit comes back as an unsuccessful response rather than an exception, and
        // its errorMessage goes into the failure text.
        EconomyResponse response = this.economy.depositPlayer(offlinePlayer, amount);

        if (response.transactionSuccess()) {
            String message = String.format("Deposited %s to %s's account.", this.economy.format(amount), offlinePlayer.getName());
            return HandlerResult.success(message);
        } else {
            return HandlerResult.failure("Vault economy transaction failed: " + response.errorMessage);
        }
    }
}
