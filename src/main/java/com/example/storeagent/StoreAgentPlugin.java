/*
 * Wires the store agent together when the server enables the plugin and tears it down on disable.
 * onEnable loads the config and hooks optional Vault economy and LuckPerms. It then builds
 * services that share one Gson and one DatabaseManager, and assembles a map of delivery handlers
 * keyed by delivery type for the DeliveryProcessor. That processor is handed both to the
 * player-join listener and to the periodic pull task. onDisable stops the pull task before closing
 * the database connection, and the isDisabling flag lets holders of the plugin see that shutdown
 * has begun.
 */
package com.example.storeagent;

import com.example.storeagent.commands.StoreAgentCommand;
import com.example.storeagent.commands.StoreCommand;
import com.example.storeagent.config.PluginConfig;
import com.example.storeagent.deliveryhandlers.CommandsHandler;
import com.example.storeagent.deliveryhandlers.DeliveryHandler;
import com.example.storeagent.deliveryhandlers.EconomyHandler;
import com.example.storeagent.deliveryhandlers.ItemsHandler;
import com.example.storeagent.deliveryhandlers.PermissionsHandler;
import com.example.storeagent.gui.GuiListener;
import com.example.storeagent.gui.StoreGuiManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.example.storeagent.listeners.PlayerJoinListener;
import com.example.storeagent.services.AckService;
import com.example.storeagent.services.ApiClient;
import com.example.storeagent.services.DatabaseManager;
import com.example.storeagent.services.DeliveryProcessor;
import com.example.storeagent.services.DiscordService;
import com.example.storeagent.services.IdempotencyService;
import com.example.storeagent.services.LanguageService;
import com.example.storeagent.services.OfflineDeliveryService;
import com.example.storeagent.services.PlaceholderService;
import com.example.storeagent.services.SecurityService;
import com.example.storeagent.services.StoreAgentExpansion;
import com.example.storeagent.tasks.DeliveryPullTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.economy.Economy;

import org.bstats.bukkit.Metrics;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class StoreAgentPlugin extends JavaPlugin {

    /**
     * Set true as the first step of onDisable and never cleared, so once shutdown starts it stays
     * true.
     */
    private boolean isDisabling = false;
    private PluginConfig pluginConfig;
    private DatabaseManager databaseManager;
    private DeliveryPullTask deliveryPullTask;
    /**
     * Stays null unless setupVault finds both the Vault plugin and a registered Economy provider;
     * while null, the ECONOMY handler is left out of the handler map.
     */
    private Economy vaultEconomy = null;
    /**
     * Null unless setupLuckPerms obtains the LuckPerms service; while null, the PERMISSIONS
     * handler is not registered.
     */
    private LuckPerms luckPermsApi = null;

    @Override
    public void onEnable() {
        // --- Configuration Loading ---
        saveDefaultConfig();
        // PluginConfig signals bad settings with IllegalStateException; on that the plugin
        // disables itself and returns before any service or task exists, which is why onDisable
        // null-checks its fields.
        try {
            pluginConfig = new PluginConfig(getConfig());
        } catch (IllegalStateException e) {
            getLogger().log(Level.SEVERE, "Configuration error: " + e.getMessage(), e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // These hooks must run before the handler map is built, because the ECONOMY and
        // PERMISSIONS entries depend on the fields they set.
        setupVault();
        setupLuckPerms();

        // --- Service Initialization (Dependency Injection) ---
        Gson gson = new GsonBuilder().create();
        // The database is initialized before any service that is given this manager is
        // constructed, including the stale-lock cleanup just below.
        this.databaseManager = new DatabaseManager(this, pluginConfig);
        databaseManager.initializeDatabase();

        LanguageService languageService = new LanguageService(this);
        new SecurityService(pluginConfig.isIpWhitelistEnabled(), pluginConfig.getAllowedIps(), getLogger());
        DiscordService discordService = new DiscordService(pluginConfig.isDiscordEnabled(), pluginConfig.getDiscordWebhookUrl(), getLogger());
        IdempotencyService idempotencyService = new IdempotencyService(databaseManager, getLogger());
        idempotencyService.clearStaleLocks();

        OfflineDeliveryService offlineDeliveryService = new OfflineDeliveryService(databaseManager, getLogger(), gson);
        ApiClient apiClient = new ApiClient(pluginConfig, gson, getLogger());
        PlaceholderService placeholderService = new PlaceholderService();
        AckService ackService = new AckService(this, apiClient, databaseManager, gson, pluginConfig.getServerId());
        ackService.startRetryTask();

        // --- Delivery Handler Registration ---
        Map<String, DeliveryHandler> handlers = new HashMap<>();
        handlers.put("COMMANDS", new CommandsHandler(this, placeholderService));
        handlers.put("ITEMS", new ItemsHandler(this));
        if (vaultEconomy != null) {
            handlers.put("ECONOMY", new EconomyHandler(this, vaultEconomy));
        }
        if (luckPermsApi != null) {
            handlers.put("PERMISSIONS", new PermissionsHandler(luckPermsApi, getLogger()));
        }

        // --- Core Logic & Task Initialization ---
        DeliveryProcessor deliveryProcessor = new DeliveryProcessor(this, apiClient, idempotencyService, offlineDeliveryService, discordService, ackService, handlers, pluginConfig.getServerId());

        // --- Event Listener and Command Registration ---
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(offlineDeliveryService, deliveryProcessor, this, getLogger()), this);

        StoreGuiManager storeGuiManager = new StoreGuiManager(this, apiClient, languageService);
        getServer().getPluginManager().registerEvents(new GuiListener(this, storeGuiManager, apiClient, languageService), this);

        StoreCommand storeCommand = new StoreCommand(this, storeGuiManager, languageService);
        // requireNonNull turns a missing storeagent command entry into a NullPointerException that
        // aborts enabling here, rather than a failure when the executor is set.
        PluginCommand command = Objects.requireNonNull(getCommand("storeagent"));
        StoreAgentCommand storeAgentCommand = new StoreAgentCommand(this, offlineDeliveryService, storeCommand, apiClient, languageService);
        // StoreAgentCommand is both executor and tab completer; StoreCommand is not registered
        // itself and is reached through StoreAgentCommand's store subcommand.
        command.setExecutor(storeAgentCommand);
        command.setTabCompleter(storeAgentCommand);


        // --- Task Startup ---
        deliveryPullTask = new DeliveryPullTask(this, apiClient, deliveryProcessor, pluginConfig);
        // The pull task is started only after the processor, join listener and commands have been
        // set up.
        deliveryPullTask.start();

        // --- PlaceholderAPI Integration ---
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new StoreAgentExpansion(this, apiClient).register();
            getLogger().info("PlaceholderAPI expansion registered.");
        }

        // --- bStats Integration ---
        new Metrics(this, 12345);

        getLogger().info("StoreAgent has been enabled successfully.");
    }

    @Override
    public void onDisable() {
        this.isDisabling = true;
        getLogger().info("Disabling StoreAgent...");

        // Null when onEnable returned early, for example after a configuration error; a failure to
        // cancel is logged and swallowed so the database below is still closed.
        if (deliveryPullTask != null) {
            try {
                deliveryPullTask.cancel();
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Error while cancelling delivery pull task.", e);
            }
        }

        if (databaseManager != null) {
            databaseManager.closeConnection();
        }

        getLogger().info("StoreAgent has been disabled.");
    }

    /**
     * Returns without setting vaultEconomy when Vault is absent or no plugin has registered an
     * Economy provider, so economy support needs both.
     */
    private void setupVault() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().info("Vault not found. Economy features will be disabled.");
            return;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            getLogger().warning("No Vault economy provider found. Economy features will be disabled.");
            return;
        }
        vaultEconomy = rsp.getProvider();
        getLogger().info("Successfully hooked into Vault for economy features.");
    }

    private void setupLuckPerms() {
        if (getServer().getPluginManager().getPlugin("LuckPerms") == null) {
            getLogger().info("LuckPerms not found. Permissions features will be disabled.");
            return;
        }
        RegisteredServiceProvider<LuckPerms> provider = getServer().getServicesManager().getRegistration(LuckPerms.class);
        if (provider != null) {
            luckPermsApi = provider.getProvider();
            getLogger().info("Successfully hooked into LuckPerms for permissions features.");
        } else {
            getLogger().warning("Could not hook into LuckPerms. Permissions features will be disabled.");
        }
    }

    public boolean isDisabling() {
        return isDisabling;
    }

    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }
}
