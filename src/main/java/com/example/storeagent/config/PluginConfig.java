/*
 * Reads the plugin's settings once from a Bukkit FileConfiguration into final fields and exposes
 * them through plain getters. The constructor checks the three connection values first and throws
 * before reading anything else if one is missing, empty, left as the change-me token, or, for the
 * base URL, not parseable as a URL. Every other setting falls back to a built-in default, so a
 * config holding only those three keys still constructs.
 */
package com.example.storeagent.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;

public class PluginConfig {

    private final String baseUrl;
    private final String serverId;
    private final String serverToken;
    private final int pollIntervalSeconds;
    private final int batchLimit;
    private final int requestTimeoutMs;
    private final int backoffMaxSeconds;
    private final boolean debugLogging;
    private final boolean ipWhitelistEnabled;
    private final List<String> allowedIps;
    private final boolean discordEnabled;
    private final String discordWebhookUrl;
    private final String guiTitle;
    private final int guiRows;
    private final String dbType;
    private final String dbHost;
    private final int dbPort;
    private final String dbName;
    private final String dbUser;
    private final String dbPass;
    private final int dbPoolSize;

    public PluginConfig(FileConfiguration config) {
        // Without a default, getString yields null for an absent key unless config defaults supply
        // one. requireNonNull turns that into a NullPointerException that names the key, so the
        // empty checks below can call isEmpty safely.
        this.baseUrl = Objects.requireNonNull(config.getString("baseUrl"), "baseUrl cannot be null");
        this.serverId = Objects.requireNonNull(config.getString("serverId"), "serverId cannot be null");
        this.serverToken = Objects.requireNonNull(config.getString("serverToken"), "serverToken cannot be null");

        // A token still equal to the literal change-me is rejected just like an empty one, so the
        // token must be edited before construction succeeds.
        if (baseUrl.isEmpty() || serverId.isEmpty() || serverToken.isEmpty() || serverToken.equals("change-me")) {
            throw new IllegalStateException("Configuration for baseUrl, serverId, and serverToken must be set in config.yml");
        }

        try {
            // The URL object is built only to test the syntax and is then discarded. No connection
            // is made, so an unreachable host still passes.
            new URL(this.baseUrl);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("The configured baseUrl is not a valid URL", e);
        }

        // getInt returns the default when the key is absent or not a number. No range is enforced,
        // so zero or negative values are kept as written.
        this.pollIntervalSeconds = config.getInt("pollIntervalSeconds", 5);
        this.batchLimit = config.getInt("batchLimit", 20);
        this.requestTimeoutMs = config.getInt("requestTimeoutMs", 5000);
        this.backoffMaxSeconds = config.getInt("backoffMaxSeconds", 120);

        this.debugLogging = config.getBoolean("debugLogging", false);

        this.ipWhitelistEnabled = config.getBoolean("security.ipWhitelist.enabled", false);
        // An absent key gives an empty list, not null.
        this.allowedIps = config.getStringList("security.ipWhitelist.allowedIps");

        this.discordEnabled = config.getBoolean("discord.enabled", false);
        // With the default, discord can be enabled while the webhook URL is still an empty string.
        this.discordWebhookUrl = config.getString("discord.webhookUrl", "");

        this.guiTitle = config.getString("gui.title", "Server Store");
        this.guiRows = config.getInt("gui.rows", 3);

        // Every database setting has its own default, so a config without a database section still
        // constructs.
        this.dbType = config.getString("database.type", "sqlite");
        this.dbHost = config.getString("database.host", "localhost");
        this.dbPort = config.getInt("database.port", 3306);
        this.dbName = config.getString("database.database", "storeagent");
        this.dbUser = config.getString("database.username", "root");
        this.dbPass = config.getString("database.password", "password");
        // This key is spelled pool-size with a hyphen, unlike the camel-case keys above.
        this.dbPoolSize = config.getInt("database.pool-size", 10);
    }

    public boolean isIpWhitelistEnabled() { return ipWhitelistEnabled; }
    public List<String> getAllowedIps() { return allowedIps; }
    public boolean isDiscordEnabled() { return discordEnabled; }
    public String getDiscordWebhookUrl() { return discordWebhookUrl; }
    public String getGuiTitle() { return guiTitle; }
    public int getGuiRows() { return guiRows; }
    public String getDbType() { return dbType; }
    public String getDbHost() { return dbHost; }
    public int getDbPort() { return dbPort; }
    public String getDbName() { return dbName; }
    public String getDbUser() { return dbUser; }
    public String getDbPass() { return dbPass; }
    public int getDbPoolSize() { return dbPoolSize; }

    public String getBaseUrl() { return baseUrl; }
    public String getServerId() { return serverId; }
    public String getServerToken() { return serverToken; }
    public int getPollIntervalSeconds() { return pollIntervalSeconds; }
    public int getBatchLimit() { return batchLimit; }
    public int getRequestTimeoutMs() { return requestTimeoutMs; }
    public int getBackoffMaxSeconds() { return backoffMaxSeconds; }
    public boolean isDebugLogging() { return debugLogging; }
}
