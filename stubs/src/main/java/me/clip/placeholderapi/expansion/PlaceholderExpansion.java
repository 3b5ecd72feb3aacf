// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion (only what StoreAgent uses).
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import stubs.server.StubServer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Registers with the host's PlaceholderAPI; false when that plug-in is not enabled. */
    public boolean register() {
        return Bukkit.getServer() instanceof StubServer s && s.registerExpansion(this);
    }
}
