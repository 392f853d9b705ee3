// Stand-in for the Spigot/Bukkit API (org.bukkit.inventory.Inventory): slots that hand out their live stacks and store copies.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public ItemStack[] getStorageContents() {
        return getContents();
    }

    public void setStorageContents(ItemStack[] items) {
        for (int slot = 0; slot < slots.length; slot++) {
            setItem(slot, slot < items.length ? items[slot] : null);
        }
    }

    public int firstEmpty() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null) {
                return slot;
            }
        }
        return -1;
    }

    // Fills similar stacks first, then empty slots; what does not fit comes back by argument index
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            // A null item fails here with a NullPointerException, where Bukkit rejects it with an
            // IllegalArgumentException.
            ItemStack rest = items[index].clone();
            for (int slot = 0; slot < slots.length && rest.getAmount() > 0; slot++) {
                ItemStack stack = slots[slot];
                if (stack != null && stack.isSimilar(rest)) {
                    int moved = Math.min(rest.getAmount(), stack.getMaxStackSize() - stack.getAmount());
                    stack.setAmount(stack.getAmount() + Math.max(0, moved));
                    rest.setAmount(rest.getAmount() - Math.max(0, moved));
                }
            }
            for (int slot = firstEmpty(); slot != -1 && rest.getAmount() > 0; slot = firstEmpty()) {
                ItemStack stack = rest.clone();
                stack.setAmount(Math.min(rest.getAmount(), rest.getMaxStackSize()));
                slots[slot] = stack;
                rest.setAmount(rest.getAmount() - stack.getAmount());
            }
            if (rest.getAmount() > 0) {
                leftovers.put(index, rest);
            }
        }
        return leftovers;
    }
}
