/*
 * Immutable fine against a renter, tied to a rental and its owner, with an amount, a reason and a
 * paid flag.
 */
package com.cylelia.renttools.model;

import java.util.UUID;

public record PenaltyRecord(
        String id,
        String rentalId,
        UUID renterId,
        String renterName,
        UUID ownerId,
        String ownerName,
        double amount,
        String reason,
        boolean paid,
        long createdAt
) {
    /**
     * Same fine with paid set to true; every other field is kept.
     */
    public PenaltyRecord paidCopy() {
        return new PenaltyRecord(id, rentalId, renterId, renterName, ownerId, ownerName, amount, reason, true, createdAt);
    }
}
