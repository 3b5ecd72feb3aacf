/*
 * Starts the plug-in through TestServer in three setups and checks what onEnable leaves behind.
 * With no config file it writes the default one, logs the configuration error, disables itself and
 * leaves its command unknown. With a full config it logs each hook and creates the SQLite file.
 * With no providers it logs that Vault and LuckPerms are missing. Separately, it builds
 * PluginConfig straight from YAML text to see which settings it refuses and which defaults it
 * fills in.
 */
package com.example.storeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.storeagent.config.PluginConfig;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * onEnable with a fresh install, with a valid config, and PluginConfig's refusals.
 */
class StartupTest {

    @Test
    void freshInstallWritesItsConfigAndDisablesItself() throws Exception {
        // A null extraConfig writes no config.yml, so the plug-in finds none and writes its own
        // default.
        try (TestServer t = new TestServer(true, null)) {
            assertFalse(t.plugin.isEnabled());
            assertTrue(t.logged("Configuration error: Configuration for baseUrl, serverId, and serverToken must be set in config.yml"));
            // The written default keeps the change-me token, which PluginConfig refuses further
            // down, so a fresh install cannot pass validation.
            assertTrue(Files.readString(Path.of(t.root.getPath(), "plugins/StoreAgent/config.yml")).contains("serverToken: 'change-me'"));
            assertTrue(t.server.console("storeagent status").contains("Unknown command"));
        }
    }

    @Test
    void validConfigHooksEveryPartIn() throws Exception {
        try (TestServer t = new TestServer()) {
            assertTrue(t.plugin.isEnabled());
            assertTrue(t.logged("Successfully hooked into Vault") && t.logged("Successfully hooked into LuckPerms")
                    && t.logged("PlaceholderAPI expansion registered.") && t.logged("Delivery pull task started. First pull in 1 seconds."));
            // No database section is given, so the default sqlite type creates storeagent.db in
            // the plug-in folder.
            assertTrue(Files.exists(Path.of(t.root.getPath(), "plugins/StoreAgent/storeagent.db")));
            t.server.sync(() -> {
                t.server.getPluginManager().disablePlugin(t.plugin);
                return null;
            });
            assertTrue(t.logged("StoreAgent has been disabled."));
        }
        // The config is still valid, but without providers the Vault and LuckPerms hooks are not
        // found and the PlaceholderAPI expansion is not registered.
        try (TestServer t = new TestServer(false, "")) {
            assertTrue(t.plugin.isEnabled());
            assertTrue(t.logged("Vault not found.") && t.logged("LuckPerms not found.") && !t.logged("PlaceholderAPI expansion registered."));
        }
    }

    /**
     * Parses YAML text into a PluginConfig with no server or file, so the constructor's checks can
     * be tested alone.
     */
    private static PluginConfig config(String yaml) {
        return new PluginConfig(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
    }

    @Test
    void pluginConfigRefusesMissingOrPlaceholderSettings() {
        String valid = "baseUrl: http://127.0.0.1:1/api\nserverId: s1\nserverToken: secret\n";
        // With serverToken absent, the constructor fails with a NullPointerException naming that
        // key, not with an IllegalStateException.
        assertEquals("serverToken cannot be null", assertThrows(NullPointerException.class,
                () -> config("baseUrl: http://x\nserverId: s1\n")).getMessage());
        assertThrows(IllegalStateException.class, () -> config(valid.replace("secret", "change-me")));
        // The serverId replacement becomes the YAML empty string, and an empty serverId is refused
        // like the placeholder token.
        assertThrows(IllegalStateException.class, () -> config(valid.replace("s1", "''")));
        // A baseUrl with no scheme, such as store.example, is refused with this message.
        assertEquals("The configured baseUrl is not a valid URL", assertThrows(IllegalStateException.class,
                () -> config(valid.replace("http://127.0.0.1:1/api", "store.example"))).getMessage());
        // A poll interval of 0 is kept as given, while backoffMaxSeconds (120) and the database
        // type (sqlite) come from defaults when unset.
        PluginConfig config = config(valid + "pollIntervalSeconds: 0\n");
        assertEquals(0, config.getPollIntervalSeconds());
        assertEquals(120, config.getBackoffMaxSeconds());
        assertEquals("sqlite", config.getDbType());
    }
}
