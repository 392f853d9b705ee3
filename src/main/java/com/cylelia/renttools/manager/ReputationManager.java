/*
 * Tracks per-player rental reputation records loaded from storage, and saves the whole list after
 * each update. Reads go through get, which never adds to the list. Only recordSuccess and
 * recordLoss store a record, replacing any earlier one for the same player.
 */
package com.cylelia.renttools.manager;

import com.cylelia.renttools.model.PlayerReputation;
import com.cylelia.renttools.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class ReputationManager {

    private final StorageManager storage;
    private final List<PlayerReputation> reputations = new ArrayList<>();

    public ReputationManager(StorageManager storage) {
        this.storage = storage;
    }

    public void load() {
        reputations.clear();
        reputations.addAll(storage.loadReputations());
    }

    /**
     * An unknown player gets a fresh record with both counts at 0 that is not stored, so format
     * shows zeros for them.
     */
    public PlayerReputation get(UUID playerId, String playerName) {
        return reputations.stream()
                .filter(reputation -> reputation.playerId().equals(playerId))
                .findFirst()
                .orElse(new PlayerReputation(playerId, playerName, 0, 0));
    }

    public void recordSuccess(UUID playerId, String playerName) {
        // Stores whatever withSuccess returns for the current or fresh record, passing the given
        // name, and then writes the list to storage.
        PlayerReputation current = get(playerId, playerName);
        replace(current.withSuccess(playerName));
        save();
    }

    public void recordLoss(UUID playerId, String playerName) {
        // Same sequence as recordSuccess, but through withLoss.
        PlayerReputation current = get(playerId, playerName);
        replace(current.withLoss(playerName));
        save();
    }

    public String format(UUID playerId, String playerName) {
        PlayerReputation reputation = get(playerId, playerName);
        return "успешно: " + reputation.successfulRentals()
                + ", потеряно: " + reputation.lostRentals();
    }

    public void save() {
        storage.saveReputations(reputations);
    }

    /**
     * Drops the first record with the same player id, then appends the replacement. This keeps one
     * record per player as long as the list held at most one per player to begin with.
     */
    private void replace(PlayerReputation replacement) {
        Optional<PlayerReputation> existing = reputations.stream()
                .filter(reputation -> reputation.playerId().equals(replacement.playerId()))
                .findFirst();
        existing.ifPresent(reputations::remove);
        reputations.add(replacement);
    }
}
