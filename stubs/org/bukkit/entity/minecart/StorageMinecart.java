// Stand-in for the Spigot/Bukkit API (org.bukkit.entity.minecart.StorageMinecart): a minecart with a chest.
package org.bukkit.entity.minecart;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class StorageMinecart extends Entity implements InventoryHolder {

    private final Inventory inventory = new Inventory(this, 27, "Minecart with Chest");

    public StorageMinecart(World world) {
        super(world);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
