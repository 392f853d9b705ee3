// Stand-in for the Spigot/Bukkit API (org.bukkit.entity.Item): an item lying in the world.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {

    private final ItemStack itemStack;

    public Item(World world, ItemStack itemStack) {
        super(world);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
