// Stand-in for the Spigot/Bukkit API (org.bukkit.inventory.ItemFlag): not the real thing.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES
}
