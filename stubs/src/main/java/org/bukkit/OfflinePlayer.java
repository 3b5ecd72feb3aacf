// Stand-in for the Paper API's org.bukkit.OfflinePlayer (only what StoreAgent and the host use).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
}
