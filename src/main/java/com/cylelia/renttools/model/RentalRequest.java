/*
 * A player's response to an announcement, addressed to that announcement's owner; withStatus
 * returns a copy with only the status changed.
 */
package com.cylelia.renttools.model;

import java.util.UUID;

public record RentalRequest(
        String id,
        String announcementId,
        UUID ownerId,
        String ownerName,
        UUID requesterId,
        String requesterName,
        long createdAt,
        RequestStatus status
) {
    public RentalRequest withStatus(RequestStatus newStatus) {
        return new RentalRequest(id, announcementId, ownerId, ownerName, requesterId, requesterName, createdAt, newStatus);
    }
}
