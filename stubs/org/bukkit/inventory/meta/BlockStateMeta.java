// Stand-in for the Spigot/Bukkit API (org.bukkit.inventory.meta.BlockStateMeta): the meta of a shulker box and its contents.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class BlockStateMeta extends ItemMeta {

    private ItemStack[] contents = new ItemStack[27];

    public BlockState getBlockState() {
        Container box = new Container(contents.length, "Shulker Box");
        box.getInventory().setStorageContents(contents);
        return box;
    }

    public void setBlockState(BlockState state) {
        contents = ((InventoryHolder) state).getInventory().getContents();
    }
}
