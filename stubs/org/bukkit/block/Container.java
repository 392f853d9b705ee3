// Stand-in for the Spigot/Bukkit API (org.bukkit.block.Container): a block with an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {

    private final Inventory inventory;
    private final Inventory snapshot;

    public Container(int size, String title) {
        this.inventory = new Inventory(this, size, title);
        // The snapshot is the live inventory here; Bukkit's snapshot is a copy.
        this.snapshot = inventory;
    }

    // A placed block's state as the world hands it out: the block's own inventory, and a copy of it taken now
    private Container(Container block) {
        this.inventory = block.inventory;
        this.snapshot = new Inventory(this, inventory.getSize(), "Snapshot");
        snapshot.setStorageContents(inventory.getContents());
    }

    public Container snapshot() {
        return new Container(this);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getSnapshotInventory() {
        return snapshot;
    }

    // Writes the state's copy back over the block's inventory
    @Override
    public boolean update(boolean force) {
        inventory.setStorageContents(snapshot.getContents());
        return true;
    }
}
