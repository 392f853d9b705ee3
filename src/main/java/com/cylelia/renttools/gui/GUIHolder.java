/*
 * Tags an inventory as one of the plugin's menus by carrying a menu type and an id string, so the
 * holder identifies the menu; it supplies no inventory itself.
 */
package com.cylelia.renttools.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class GUIHolder implements InventoryHolder {

    private final GUIType type;
    private final String id;

    public GUIHolder(GUIType type, String id) {
        this.type = type;
        this.id = id;
    }

    public GUIType type() {
        return type;
    }

    public String id() {
        return id;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
