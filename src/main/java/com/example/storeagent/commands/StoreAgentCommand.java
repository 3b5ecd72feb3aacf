/*
 * Handles every /storeagent invocation and its tab completion. onCommand lowercases the first
 * argument and dispatches on it: store, balance, link and unlink need no permission, while give,
 * take, set, status, pullnow and pending need storeagent.admin. Balance and account operations
 * call ApiClient methods that return futures, so the command returns at once and the reply is sent
 * from the future's callback, with failures handled in exceptionally. Player-facing text comes
 * from LanguageService keys, filled by alternating placeholder name and value arguments.
 */
package com.example.storeagent.commands;

import com.example.storeagent.StoreAgentPlugin;
import com.example.storeagent.services.ApiClient;
import com.example.storeagent.services.LanguageService;
import com.example.storeagent.services.OfflineDeliveryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class StoreAgentCommand implements CommandExecutor, TabCompleter {

    private final StoreAgentPlugin plugin;
    private final OfflineDeliveryService offlineDeliveryService;
    private final StoreCommand storeCommand;
    private final ApiClient apiClient;
    private final LanguageService languageService;

    public StoreAgentCommand(StoreAgentPlugin plugin, OfflineDeliveryService offlineDeliveryService, StoreCommand storeCommand, ApiClient apiClient, LanguageService languageService) {
        this.plugin = plugin;
        this.offlineDeliveryService = offlineDeliveryService;
        this.storeCommand = storeCommand;
        this.apiClient = apiClient;
        this.languageService = languageService;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A bare /storeagent shows help and returns true, so Bukkit does not also print the
        // command's usage line.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so BALANCE and Balance both match; later
        // arguments keep their case.
        String subCommand = args[0].toLowerCase();

        if (subCommand.equals("store")) {
            if (sender instanceof Player) {
                // openStore sends the "store-open" message itself
                storeCommand.openStore((Player) sender);
            } else {
                sender.sendMessage(languageService.get("player-only"));
            }
            return true;
        }

        if (subCommand.equals("balance")) {
            String target = null;
            if (args.length > 1) {
                // Only players lacking storeagent.admin are restricted, and only to their own name
                // compared ignoring case: Steve may run balance steve but not balance Alex. The
                // console always passes this check.
                if (!sender.hasPermission("storeagent.admin") && sender instanceof Player) {
                    if (!((Player) sender).getName().equalsIgnoreCase(args[1])) {
                        sender.sendMessage(languageService.get("no-permission"));
                        return true;
                    }
                }
                target = args[1];
            } else {
                // Without a name, a player checks their own balance; the console has no balance of
                // its own and gets the usage text instead.
                if (sender instanceof Player) {
                    target = sender.getName();
                } else {
                    sender.sendMessage(languageService.get("balance-usage"));
                    return true;
                }
            }

            // target is assigned in several branches, so a final copy is needed for use inside the
            // lambdas.
            final String finalTarget = target;
            sender.sendMessage(languageService.get("balance-fetching"));
            apiClient.getBalance(finalTarget).thenAccept(balance -> {
                // The message is chosen by comparing the sender's name with the target ignoring
                // case, so an admin who names themselves gets the self wording.
                if (sender.getName().equalsIgnoreCase(finalTarget)) {
                    sender.sendMessage(languageService.get("balance-check-self", "balance", String.valueOf(balance)));
                } else {
                    sender.sendMessage(languageService.get("balance-check-other", "player", finalTarget, "balance", String.valueOf(balance)));
                }
            }).exceptionally(ex -> {
                // Because this exceptionally follows a dependent stage, the exception it receives
                // wraps the original failure, so the message shown is taken from its cause.
                sender.sendMessage(languageService.get("balance-failed", "error", ex.getCause().getMessage()));
                return null;
            });
            return true;
        }

        if (subCommand.equals("link")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(languageService.get("player-only"));
                return true;
            }
            // Only the second argument is used as the link code; anything after it is ignored.
            if (args.length < 2) {
                sender.sendMessage(languageService.get("link-usage"));
                return true;
            }
            String code = args[1];
            Player player = (Player) sender;

            sender.sendMessage(languageService.get("link-connecting"));
            // The player's UUID string and current name are sent with the code; on success the
            // username the API returns is shown through link-success.
            apiClient.linkAccount(code, player.getUniqueId().toString(), player.getName())
                    .thenAccept(username -> player.sendMessage(languageService.get("link-success", "user", username)))
                    .exceptionally(ex -> {
                        player.sendMessage(languageService.get("link-failed", "error", ex.getCause().getMessage()));
                        return null;
                    });
            return true;
        }

        if (subCommand.equals("unlink")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(languageService.get("player-only"));
                return true;
            }
            Player player = (Player) sender;
            sender.sendMessage(languageService.get("unlink-connecting"));
            apiClient.unlinkAccount(player.getName())
                    .thenAccept(success -> {
                        // A false result carries no reason, so a fixed English explanation fills
                        // the error placeholder.
                        if (success) {
                            player.sendMessage(languageService.get("unlink-success"));
                        } else {
                            player.sendMessage(languageService.get("unlink-failed", "error", "Account not linked or error."));
                        }
                    })
                    .exceptionally(ex -> {
                        player.sendMessage(languageService.get("unlink-failed", "error", ex.getCause().getMessage()));
                        return null;
                    });
            return true;
        }

        // --- Admin Commands ---
        if (sender.hasPermission("storeagent.admin")) {
            if (subCommand.equals("give") || subCommand.equals("take") || subCommand.equals("set")) {
                // All three need a player name and an amount: give Steve 50 gets past this check,
                // while give Steve is answered with the usage text.
                if (args.length < 3) {
                    sender.sendMessage(languageService.get("admin-usage", "command", subCommand));
                    return true;
                }
                String target = args[1];
                int amount;
                try {
                    // The amount must parse as a Java int; text such as ten, or a number beyond
                    // the int range, is answered with invalid-amount before any API call.
                    amount = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    sender.sendMessage(languageService.get("invalid-amount"));
                    return true;
                }

                if (subCommand.equals("set")) {
                    apiClient.setBalance(target, amount)
                            .thenAccept(newBal -> sender.sendMessage(languageService.get("balance-set", "player", target, "amount", String.valueOf(newBal))))
                            .exceptionally(ex -> {
                                sender.sendMessage(languageService.get("internal-error"));
                                return null;
                            });
                } else {
                    // give maps to the add operation and take to remove; the reply chosen in the
                    // callback follows the same type.
                    String type = subCommand.equals("give") ? "add" : "remove";
                    apiClient.modifyBalance(target, amount, type).thenAccept(newBal -> {
                        if (type.equals("add")) {
                            sender.sendMessage(languageService.get("balance-add", "amount", String.valueOf(amount), "player", target, "new_balance", String.valueOf(newBal)));
                        } else {
                            sender.sendMessage(languageService.get("balance-remove", "amount", String.valueOf(amount), "player", target, "new_balance", String.valueOf(newBal)));
                        }
                    }).exceptionally(ex -> {
                        // Admin failures show only the generic internal-error message; the
                        // exception's detail is not passed on.
                        sender.sendMessage(languageService.get("internal-error"));
                        return null;
                    });
                }
                return true;
            }

            // Reached only by admins whose subcommand is none of give, take or set; anything
            // unrecognised falls back to the help text.
            switch (subCommand) {
                case "status":
                    sendStatus(sender);
                    break;
                case "pullnow":
                    sender.sendMessage(Component.text("Manual pull is not implemented yet. The poller runs automatically.", NamedTextColor.YELLOW));
                    break;
                case "pending":
                    sendPendingStatus(sender);
                    break;
                default:
                    sendHelp(sender);
                    break;
            }
        } else {
            sender.sendMessage(languageService.get("no-permission"));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Only the first argument is completed; admins see their subcommands ahead of the public
        // ones, and every later position gets an empty list.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            if (sender.hasPermission("storeagent.admin")) {
                completions.add("status");
                completions.add("pending");
                completions.add("give");
                completions.add("take");
                completions.add("set");
            }
            completions.add("store");
            completions.add("link");
            completions.add("unlink");
            return completions;
        }
        return Collections.emptyList();
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Component.text("--- StoreAgent Help ---", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/storeagent store", NamedTextColor.YELLOW).append(Component.text(" - Open the store GUI.", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/storeagent link ", NamedTextColor.YELLOW).append(Component.text(" - Link your account.", NamedTextColor.GRAY)));
        // Admin lines appear only for senders holding storeagent.admin, the same permission that
        // guards those subcommands.
        if (sender.hasPermission("storeagent.admin")) {
            sender.sendMessage(Component.text("/storeagent status", NamedTextColor.YELLOW).append(Component.text(" - View plugin status.", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/storeagent pending", NamedTextColor.YELLOW).append(Component.text(" - View offline queue size.", NamedTextColor.GRAY)));
        }
    }

    private void sendStatus(CommandSender sender) {
        sender.sendMessage(Component.text("--- StoreAgent Status ---", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Plugin Version: ", NamedTextColor.GRAY).append(Component.text(plugin.getDescription().getVersion(), NamedTextColor.WHITE)));
        // Values are read through the plugin's PluginConfig getter on each call, so they reflect
        // the config object built at enable.
        sender.sendMessage(Component.text("Backend URL: ", NamedTextColor.GRAY).append(Component.text(plugin.getPluginConfig().getBaseUrl(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("Server ID: ", NamedTextColor.GRAY).append(Component.text(plugin.getPluginConfig().getServerId(), NamedTextColor.WHITE)));
        sender.sendMessage(Component.text("Debug Logging: ", NamedTextColor.GRAY).append(Component.text(plugin.getPluginConfig().isDebugLogging() ? "Enabled" : "Disabled", NamedTextColor.WHITE)));
        // Status ends with the same pending line that the pending subcommand prints on its own.
        sendPendingStatus(sender);
    }

    private void sendPendingStatus(CommandSender sender) {
        // The count is fetched from OfflineDeliveryService each time this line is sent.
        sender.sendMessage(Component.text("Pending Offline Deliveries: ", NamedTextColor.GRAY).append(Component.text(offlineDeliveryService.getPendingCount(), NamedTextColor.AQUA)));
    }
}
