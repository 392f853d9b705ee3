// Stand-in for the Spigot/Bukkit API (org.bukkit.entity.HumanEntity): inventories and the open view.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends Entity implements CommandSender, InventoryHolder {

    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, 27, "Ender Chest");
    private final Inventory crafting = new Inventory(this, 5, "Crafting");
    private InventoryView view = new InventoryView(this, crafting, inventory);

    protected HumanEntity(World world) {
        super(world);
    }

    public abstract String getName();

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public InventoryView getOpenInventory() {
        return view;
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new InventoryView(this, top, inventory);
        Bukkit.getServer().printInventory(getName(), view.getTitle(), top);
        return view;
    }

    // What is left on the cursor goes back into the inventory
    public void closeInventory() {
        if (view.getCursor() != null) {
            // What does not fit back in is lost here, where the game drops it at the player.
            inventory.addItem(view.getCursor());
        }
        view = new InventoryView(this, crafting, inventory);
    }
}
