// Stand-in for the Paper API's org.bukkit.configuration.file.YamlConfiguration (SnakeYAML-backed).
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.*;
import org.yaml.snakeyaml.*;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        try {
            return file.exists() ? loadConfiguration(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) : new YamlConfiguration();
        } catch (IOException e) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load " + file, e);
            return new YamlConfiguration();
        }
    }

    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            // A document whose top level is not a map leaves the configuration empty and logs
            // nothing, whereas Bukkit reports it as an invalid configuration.
            if (new Yaml().load(reader) instanceof Map<?, ?> m) config.root = (Map<String, Object>) m;
        } catch (Exception e) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load configuration", e);
        }
        return config;
    }

    public void save(File file) throws IOException {
        if (options.copyDefaults) copyMissing(defaults, root);
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options.header != null) options.header.lines().forEach(l -> text.append("# ").append(l).append('\n'));
        if (!root.isEmpty()) text.append(new Yaml(dump).dump(root));
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> from, Map<String, Object> to) {
        from.forEach((k, v) -> {
            if (!to.containsKey(k)) to.put(k, v);
            else if (v instanceof Map && to.get(k) instanceof Map) copyMissing((Map<String, Object>) v, (Map<String, Object>) to.get(k));
        });
    }
}
