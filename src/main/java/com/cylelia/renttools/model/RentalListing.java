/*
 * Immutable direct-rent offer: the owner's item with price, deposit, rental length and whether
 * extension is allowed.
 */
package com.cylelia.renttools.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public record RentalListing(
        String id,
        UUID ownerId,
        String ownerName,
        ItemStack item,
        double price,
        double deposit,
        long durationMillis,
        long createdAt,
        boolean extensionAllowed
) {
    @Override
    public ItemStack item() {
        // Returns a copy, so callers never change the stored stack.
        return item.clone();
    }
}
