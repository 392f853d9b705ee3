// Stand-in for the Spigot/Bukkit API (org.bukkit.NamespacedKey): not the real thing.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Accepts any namespace and key; Bukkit rejects invalid characters.
 */
public record NamespacedKey(String namespace, String key) implements Serializable {

    public NamespacedKey(JavaPlugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
