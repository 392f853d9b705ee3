/*
 * Counts of successful and lost rentals per player; each with-method adds one to one counter and
 * stores the given current name.
 */
package com.cylelia.renttools.model;

import java.util.UUID;

public record PlayerReputation(UUID playerId, String playerName, int successfulRentals, int lostRentals) {
    public PlayerReputation withSuccess(String newName) {
        return new PlayerReputation(playerId, newName, successfulRentals + 1, lostRentals);
    }

    public PlayerReputation withLoss(String newName) {
        return new PlayerReputation(playerId, newName, successfulRentals, lostRentals + 1);
    }
}
