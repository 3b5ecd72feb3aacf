package com.example.storeagent.services;

import com.example.storeagent.StoreAgentPlugin;

import java.io.File;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Service for managing and retrieving localized messages from messages.yml.
 */
public class LanguageService {

    private final StoreAgentPlugin plugin;
    private YamlConfiguration messagesConfig;

    public LanguageService(StoreAgentPlugin plugin) {
        this.plugin = plugin;
        loadFile();
    }

    /**
     * Loads the messages.yml file from the plugin's data folder.
     */
    public void loadFile() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // The bundled copy is written only when the file is missing, and false means an
            // existing file is never overwritten. Keys added to the bundled file later will not
            // appear in an existing copy.
            plugin.saveResource("messages.yml", false);
        }
        // This replaces the loaded messages, so calling loadFile again reloads edits from disk.
        messagesConfig = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Retrieves the raw message string for the given configuration path.
     *
     * @param key The path in messages.yml.
     * @return The message without prefix, or a "Missing message" text if not found.
     */
    public String getRaw(String key) {
        // The prefix is not applied here, and the fallback differs from get(), which falls back to
        // the bare key.
        return messagesConfig.getString(key, "Missing message: " + key);
    }

    public Component get(String key) {
        String prefix = messagesConfig.getString("prefix", "");
        String msg = messagesConfig.getString(key, key);
        // Colour codes use the & form, for example "&a".
        return LegacyComponentSerializer.legacyAmpersand().deserialize(prefix + msg);
    }

    /**
     * Retrieves a message for the given key and replaces placeholders.
     *
     * @param key          The configuration key for the message.
     * @param placeholders An array of placeholders and their values, in key-value pairs.
     * @return The formatted message as a Component.
     */
    public Component get(String key, String... placeholders) {
        String msg = messagesConfig.getString(key, key);
        String prefix = messagesConfig.getString("prefix", "");
        String combined = prefix + msg;

        // Placeholders come in name/value pairs. A trailing name without a value is replaced with
        // an empty string, so ("player", "Steve", "amount") turns {amount} into "". The prefix is
        // replaced too, because it is joined to the message first.
        for (int i = 0; i < placeholders.length; i += 2) {
            String target = "{" + placeholders[i] + "}";
            String value = (i + 1 < placeholders.length) ? placeholders[i + 1] : "";
            combined = combined.replace(target, value);
        }

        return LegacyComponentSerializer.legacyAmpersand().deserialize(combined);
    }
}
