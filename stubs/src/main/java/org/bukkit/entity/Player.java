// Stand-in for the Paper API's org.bukkit.entity.Player (only what StoreAgent and the host use).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();
}
