// Stand-in for the Spigot/Bukkit API (org.bukkit.persistence.PersistentDataType): not the real thing.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
