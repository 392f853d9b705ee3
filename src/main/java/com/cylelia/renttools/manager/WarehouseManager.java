/*
 * Holds items set aside for players in an in-memory list loaded from storage and saved back in
 * full after each change. Items come in through add with a reason. They leave through withdraw,
 * which moves one into the player's own inventory when canFit finds room, or through
 * removeFirstMatching, which pulls the first stack a predicate accepts from any player's entries.
 * load must run first, since the list starts empty.
 */
package com.cylelia.renttools.manager;

import com.cylelia.renttools.model.WarehouseItem;
import com.cylelia.renttools.storage.StorageManager;
import com.cylelia.renttools.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class WarehouseManager {

    private final StorageManager storage;
    private final List<WarehouseItem> items = new ArrayList<>();

    public WarehouseManager(JavaPlugin plugin, StorageManager storage) {
        this.storage = storage;
    }

    public void load() {
        items.clear();
        items.addAll(storage.loadWarehouseItems());
    }

    public List<WarehouseItem> items(UUID playerId) {
        return items.stream().filter(item -> item.playerId().equals(playerId)).toList();
    }

    public List<WarehouseItem> allItems() {
        return List.copyOf(items);
    }

    public int count(UUID playerId) {
        return items(playerId).size();
    }

    public String add(UUID playerId, String playerName, ItemStack item, String reason) {
        // Stores a clone, so later changes to the caller's stack do not alter the stored item.
        WarehouseItem warehouseItem = new WarehouseItem(newId(), playerId, playerName, item.clone(), reason, System.currentTimeMillis());
        items.add(warehouseItem);
        save();
        return warehouseItem.id();
    }

    /**
     * Only this player's items are searched, so another player's id returns false. The room check
     * runs before removal, so a full inventory leaves the item in storage.
     */
    public boolean withdraw(Player player, String id) {
        Optional<WarehouseItem> found = items.stream()
                .filter(item -> item.playerId().equals(player.getUniqueId()))
                .filter(item -> item.id().equalsIgnoreCase(id))
                .findFirst();
        if (found.isEmpty()) return false;
        WarehouseItem item = found.get();
        if (!canFit(player, item.item())) {
            player.sendMessage(Text.prefixed("§cВ инвентаре нет места для этого предмета."));
            return false;
        }
        items.remove(item);
        player.getInventory().addItem(item.item());
        player.sendMessage(Text.prefixed("§aПредмет забран со склада."));
        save();
        return true;
    }

    /**
     * Loops over a copy so the entry can be removed from the live list mid-loop; the search covers
     * all players, and the first match in list order is removed, saved and returned.
     */
    public Optional<ItemStack> removeFirstMatching(Predicate<ItemStack> predicate) {
        for (WarehouseItem item : List.copyOf(items)) {
            ItemStack stack = item.item();
            if (predicate.test(stack)) {
                items.remove(item);
                save();
                return Optional.of(stack);
            }
        }
        return Optional.empty();
    }

    /**
     * Any empty storage slot is enough. Otherwise a single similar stack must hold the whole
     * amount, so a stack of 60 with a max of 64 takes 4 more but not 5.
     */
    public boolean canFit(Player player, ItemStack item) {
        if (player.getInventory().firstEmpty() != -1) return true;
        for (ItemStack content : player.getInventory().getStorageContents()) {
            if (content == null) continue;
            if (!content.isSimilar(item)) continue;
            if (content.getAmount() + item.getAmount() <= content.getMaxStackSize()) return true;
        }
        return false;
    }

    public void save() {
        storage.saveWarehouseItems(items);
    }

    /**
     * Same id scheme as requests with a wh- prefix: base-36 millis plus a random 0 to 4095 in base
     * 36.
     */
    private String newId() {
        return "wh-" + Long.toString(System.currentTimeMillis(), 36) + "-" + Integer.toString(ThreadLocalRandom.current().nextInt(4096), 36);
    }
}
