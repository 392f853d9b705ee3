// Stand-in for the Spigot/Bukkit API (org.bukkit.event.inventory.InventoryAction): the actions the stand-in server makes.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL,
    PLACE_ALL,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_SWAP
}
