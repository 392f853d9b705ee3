// Stand-in for the Spigot/Bukkit API (org.bukkit.block.Container): a block with an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {

    private final Inventory inventory;

    public Container(int size, String title) {
        this.inventory = new Inventory(this, size, title);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
