// Stand-in for the Paper API's org.bukkit.plugin.PluginDescriptionFile: the parsed plugin.yml.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<?, ?> yml;

    public PluginDescriptionFile(Map<?, ?> yml) { this.yml = yml; }

    public String getName() { return (String) yml.get("name"); }
    /**
     * A missing version gives the text "null" in this stub; Paper refuses a plugin.yml without a
     * version when loading it.
     */
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getMain() { return (String) yml.get("main"); }

    public List<String> getAuthors() {
        List<String> list = new ArrayList<>();
        if (yml.get("author") != null) list.add(yml.get("author").toString());
        if (yml.get("authors") instanceof List<?> l) l.forEach(a -> list.add(a.toString()));
        return list;
    }

    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }
    public Map<String, Map<String, Object>> getPermissions() { return section("permissions"); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        return yml.get(key) instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : Map.of();
    }
}
