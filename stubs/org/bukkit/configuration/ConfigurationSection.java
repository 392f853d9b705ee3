// Stand-in for the Spigot/Bukkit API (org.bukkit.configuration.ConfigurationSection): a tree of values with dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    /**
     * The deep flag is ignored, so only this section's own top-level keys come back, where Bukkit
     * adds the nested dotted paths when deep is true.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    // A value missing here is the given default: the root's defaults count only where no default is given
    public Object get(String path, Object def) {
        Object value = find(path);
        return value == null ? def : value;
    }

    public Object get(String path) {
        return get(path, root.defaults == null ? null : root.defaults.find(this.path.isEmpty() ? path : this.path + "." + path));
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0.0D;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Every element becomes a string here, nested lists and maps too, where Bukkit keeps
            // only strings and primitive wrappers.
            values.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    public List<Long> getLongList(String path) {
        List<Long> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            // Only numbers are kept here, where Bukkit also parses numeric strings and characters.
            values.stream().filter(Number.class::isInstance).forEach(value -> list.add(((Number) value).longValue()));
        }
        return list;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value instanceof Map<?, ?> map ? fromMap(path, map) : value);
            }
            return;
        }
        String head = path.substring(0, dot);
        if (!(values.get(head) instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            values.put(head, new ConfigurationSection(root, this.path.isEmpty() ? head : this.path + "." + head));
        }
        ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return (ConfigurationSection) find(path);
    }

    // Copies every value of the given tree that is missing here
    protected void copyMissing(ConfigurationSection source) {
        source.values.forEach((key, value) -> {
            if (value instanceof ConfigurationSection section) {
                if (!(values.get(key) instanceof ConfigurationSection)) {
                    createSection(key);
                }
                ((ConfigurationSection) values.get(key)).copyMissing(section);
            } else {
                values.putIfAbsent(key, value);
            }
        });
    }

    protected ConfigurationSection fromMap(String path, Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection(root, this.path.isEmpty() ? path : this.path + "." + path);
        map.forEach((key, value) -> section.set(String.valueOf(key), value));
        return section;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }

    private Object find(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.find(path.substring(dot + 1)) : null;
    }
}
