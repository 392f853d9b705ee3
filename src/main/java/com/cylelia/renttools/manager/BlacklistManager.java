/*
 * Stores, per owner, a list of player UUIDs that owner has blocked, reading and writing it through
 * StorageManager on every call with no cache. add appends only when the id is absent, so the list
 * holds no duplicates. remove saves the list even when nothing was removed.
 */
package com.cylelia.renttools.manager;

import com.cylelia.renttools.storage.StorageManager;

import java.util.List;
import java.util.UUID;

public final class BlacklistManager {

    private final StorageManager storage;

    public BlacklistManager(StorageManager storage) {
        this.storage = storage;
    }

    public boolean isBlocked(UUID ownerId, UUID renterId) {
        return storage.loadBlacklist(ownerId).contains(renterId);
    }

    public void add(UUID ownerId, UUID blockedPlayerId) {
        List<UUID> blacklist = storage.loadBlacklist(ownerId);
        if (!blacklist.contains(blockedPlayerId)) {
            blacklist.add(blockedPlayerId);
            storage.saveBlacklist(ownerId, blacklist);
        }
    }

    public void remove(UUID ownerId, UUID blockedPlayerId) {
        List<UUID> blacklist = storage.loadBlacklist(ownerId);
        blacklist.remove(blockedPlayerId);
        storage.saveBlacklist(ownerId, blacklist);
    }
}
