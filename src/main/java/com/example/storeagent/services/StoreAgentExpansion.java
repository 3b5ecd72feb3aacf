package com.example.storeagent.services;

import com.example.storeagent.StoreAgentPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * Provides PlaceholderAPI placeholders related to the StoreAgent plugin.
 */
public class StoreAgentExpansion extends PlaceholderExpansion {

    private final StoreAgentPlugin plugin;
    private final ApiClient apiClient;
    /**
     * The cache is keyed by player name, not UUID, and entries are never removed.
     */
    private final Map<String, CachedBalance> balanceCache = new ConcurrentHashMap<>();
    private static final long CACHE_TTL_MS = 60000; // 60 Seconds

    private record CachedBalance(double amount, long timestamp) {}

    public StoreAgentExpansion(StoreAgentPlugin plugin, ApiClient apiClient) {
        this.plugin = plugin;
        this.apiClient = apiClient;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "storeagent";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // This is required or else PlaceholderAPI will unregister the expansion on reload
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player yields an empty string rather than "unknown placeholder".
        if (player == null) {
            return "";
        }

        if (params.equalsIgnoreCase("balance")) {
            String playerName = player.getName();
            // The name can be null for a player the server has never seen.
            if (playerName == null) return "Unknown";

            // Check Cache
            CachedBalance cached = balanceCache.get(playerName);
            // Within 60000 ms, inclusive, the cached amount is returned with no request.
            if (cached != null && (System.currentTimeMillis() - cached.timestamp) <= CACHE_TTL_MS) {
                return String.valueOf(cached.amount);
            }

            // Fetch from API
            apiClient.getBalance(playerName).thenAccept(balance -> {
                balanceCache.put(playerName, new CachedBalance(balance, System.currentTimeMillis()));
            }).exceptionally(ex -> {
                // Failures are ignored; the cached value stays in use
                return null;
            });

            // Return cached value if available (even if old), or "..." while loading
            return cached != null ? String.valueOf(cached.amount) : "...";
        }

        // Returning null tells PlaceholderAPI that the placeholder is not handled.
        return null;
    }
}
