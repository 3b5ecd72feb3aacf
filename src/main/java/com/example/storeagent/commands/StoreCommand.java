/*
 * Opens the store GUI for a player after sending the store-open message. openStore is the entry
 * point StoreAgentCommand uses for its store subcommand, while onCommand handles only /storeagent
 * store itself and answers non-players with player-only.
 */
package com.example.storeagent.commands;

import com.example.storeagent.StoreAgentPlugin;
import com.example.storeagent.gui.StoreGuiManager;
import com.example.storeagent.services.LanguageService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StoreCommand implements CommandExecutor {

    private final StoreAgentPlugin plugin;
    private final StoreGuiManager guiManager;
    private final LanguageService lang;

    public StoreCommand(StoreAgentPlugin plugin, StoreGuiManager guiManager, LanguageService lang) {
        this.plugin = plugin;
        this.guiManager = guiManager;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("storeagent") && args.length > 0 && args[0].equalsIgnoreCase("store")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
                openStore(player);
                return true;
            }
            sender.sendMessage(lang.get("player-only"));
            return true;
        }
        // Returning false for any other input lets Bukkit show the command's usage message.
        return false;
    }

    public void openStore(Player player) {
        player.sendMessage(lang.get("store-open"));
        guiManager.openMainMenu(player);
    }
}
