/*
 * Item queued for a player with a reason; item() returns a copy of the stored stack.
 */
package com.cylelia.renttools.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record PendingDelivery(String id, UUID playerId, String playerName, ItemStack item, String reason, long createdAt) {
    @Override
    public ItemStack item() {
        return item.clone();
    }
}
