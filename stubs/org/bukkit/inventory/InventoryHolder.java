// Stand-in for the Spigot/Bukkit API (org.bukkit.inventory.InventoryHolder): not the real thing.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
