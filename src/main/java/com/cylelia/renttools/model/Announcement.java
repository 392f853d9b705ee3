/*
 * Immutable board post for an item with its price, deposit, rental length and status; a status
 * change builds a new record.
 */
package com.cylelia.renttools.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record Announcement(
        String id,
        UUID ownerId,
        String ownerName,
        ItemStack item,
        double price,
        double deposit,
        long durationMillis,
        long createdAt,
        AnnouncementStatus status,
        boolean extensionAllowed
) {
    @Override
    public ItemStack item() {
        // Hands out a copy, so the stored stack cannot be changed through this accessor.
        return item.clone();
    }

    public Announcement withStatus(AnnouncementStatus newStatus) {
        return new Announcement(id, ownerId, ownerName, item, price, deposit, durationMillis, createdAt, newStatus,
                extensionAllowed);
    }
}
