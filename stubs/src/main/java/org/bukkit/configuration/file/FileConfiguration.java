// Stand-in for the Paper API's org.bukkit.configuration.file.FileConfiguration: dotted-path reads with defaults.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();
    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    /** The value set at path, else its default, else null. */
    public Object get(String path) {
        Object v = find(root, path);
        return v != null ? v : find(defaults, path);
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : v.toString();
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> l) l.stream().filter(o -> o != null && !(o instanceof Map)).forEach(o -> list.add(o.toString()));
        return list;
    }

    /**
     * Looks only at set values; Bukkit also counts defaults when copyDefaults is on.
     */
    public boolean isSet(String path) { return find(root, path) != null; }
    public void addDefault(String path, Object value) { put(defaults, path, value); }

    /**
     * Takes from's top-level set values at call time, not its defaults; Bukkit keeps a reference
     * to the whole configuration instead.
     */
    public void setDefaults(FileConfiguration from) {
        defaults.clear();
        defaults.putAll(from.root);
    }

    private static Object find(Map<?, ?> map, String path) {
        Object v = map;
        for (String part : path.split("\\.")) {
            if (!(v instanceof Map<?, ?> m)) return null;
            v = m.get(part);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    static void put(Map<String, Object> map, String path, Object value) {
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            map = (Map<String, Object>) map.compute(parts[i], (k, v) -> v instanceof Map ? v : new LinkedHashMap<>());
        }
        map.put(parts[parts.length - 1], value);
    }
}
