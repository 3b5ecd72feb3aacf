/*
 * Builds one Hikari pool from PluginConfig, pointing it at MySQL when the configured type is mysql
 * in any letter case and at a SQLite file otherwise, then creates three tables using each
 * dialect's own key syntax. initializeDatabase must run before getConnection, because the pool
 * field stays null until then. closeConnection shuts the pool and does nothing when it was never
 * opened.
 */
package com.example.storeagent.services;

import com.example.storeagent.StoreAgentPlugin;
import com.example.storeagent.config.PluginConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

/**
 * Pooled access to the plugin's database: a SQLite file in the data folder by default, or
 * MySQL/MariaDB when database.type is mysql. Callers close the connections they get.
 */
public class DatabaseManager {

    private final StoreAgentPlugin plugin;
    private final PluginConfig config;
    private HikariDataSource dataSource;

    public DatabaseManager(StoreAgentPlugin plugin, PluginConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Opens the pool and creates the tables the services use, when they are missing.
     */
    public void initializeDatabase() {
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("StoreAgent");
        hikari.setMaximumPoolSize(config.getDbPoolSize());
        boolean mysql = config.getDbType().equalsIgnoreCase("mysql");
        if (mysql) {
            hikari.setJdbcUrl("jdbc:mysql://" + config.getDbHost() + ":" + config.getDbPort() + "/" + config.getDbName());
            hikari.setUsername(config.getDbUser());
            hikari.setPassword(config.getDbPass());
        } else {
            // Creates the data folder first so that SQLite can create storeagent.db inside it.
            plugin.getDataFolder().mkdirs();
            hikari.setJdbcUrl("jdbc:sqlite:" + new File(plugin.getDataFolder(), "storeagent.db").getAbsolutePath());
            // WAL lets one connection write while another still reads, as AckService's retry does.
            hikari.addDataSourceProperty("journal_mode", "WAL");
            // A connection that meets a lock waits up to 5000 ms before SQLite gives up with a
            // busy error.
            hikari.addDataSourceProperty("busy_timeout", "5000");
        }
        dataSource = new HikariDataSource(hikari);

        // SQLite and MySQL spell an auto-increment key differently. IF NOT EXISTS keeps a rerun on
        // an existing database harmless.
        String autoId = mysql ? "INT AUTO_INCREMENT PRIMARY KEY" : "INTEGER PRIMARY KEY AUTOINCREMENT";
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            // delivery_id is the primary key, so a second row for the same delivery is refused.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS applied_deliveries (delivery_id VARCHAR(64) PRIMARY KEY, order_id VARCHAR(64), player_uuid VARCHAR(36), player_name VARCHAR(64), applied_at BIGINT, summary TEXT)");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS offline_queue (delivery_id VARCHAR(64) PRIMARY KEY, player_uuid VARCHAR(36), delivery_payload TEXT, added_at BIGINT)");
            // Keyed by its own id rather than by delivery_id, so one delivery can hold several
            // queued acks.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS pending_acks (id " + autoId + ", delivery_id VARCHAR(64), status VARCHAR(16), payload TEXT, created_at BIGINT)");
        } catch (SQLException e) {
            // A failure here is only logged, and the pool stays open.
            plugin.getLogger().log(Level.SEVERE, "Could not create the database tables.", e);
        }
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public void closeConnection() {
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
