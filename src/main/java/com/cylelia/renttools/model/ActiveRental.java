/*
 * Immutable record of one running rental: who lent the item and who holds it, the money terms and
 * the time window. A change is made by building a new record.
 */
package com.cylelia.renttools.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record ActiveRental(
        String id,
        UUID ownerId,
        String ownerName,
        UUID renterId,
        String renterName,
        ItemStack item,
        double price,
        double deposit,
        long startAt,
        long endAt,
        String sourceId,
        long durationMillis,
        boolean extensionAllowed
) {
    @Override
    public ItemStack item() {
        // Returns a copy, so callers can change the stack without touching the one stored here.
        return item.clone();
    }

    public ActiveRental withEndAt(long newEndAt) {
        // Passes the field, not the accessor, so the new record shares this item stack.
        return new ActiveRental(id, ownerId, ownerName, renterId, renterName, item, price, deposit, startAt, newEndAt,
                sourceId, durationMillis, extensionAllowed);
    }
}
