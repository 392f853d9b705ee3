/*
 * Keeps rental log entries in memory, loaded from storage and saved back as a whole list, capped
 * in size by the plugin config.
 */
package com.cylelia.renttools.manager;

import com.cylelia.renttools.model.RentLogEntry;
import com.cylelia.renttools.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.plugin.java.JavaPlugin;

public final class LogManager {

    private final JavaPlugin plugin;
    private final StorageManager storage;
    private final List<RentLogEntry> logs = new ArrayList<>();

    public LogManager(JavaPlugin plugin, StorageManager storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public void load() {
        logs.clear();
        logs.addAll(storage.loadLogs());
    }

    public void add(String action, String message) {
        // New entries go at the end. The oldest are dropped from the front until the size is
        // within logs.max-entries (default 1000), and then the full list is written out.
        logs.add(new RentLogEntry(newId(), action, message, System.currentTimeMillis()));
        int max = plugin.getConfig().getInt("logs.max-entries", 1000);
        while (logs.size() > max) {
            logs.remove(0);
        }
        save();
    }

    public List<RentLogEntry> recent(int limit) {
        // Returns the last limit entries in insertion order: 10 stored with limit 3 gives entries
        // 7 to 9, and a limit above the size gives all. The result is a subList view of the
        // internal list.
        int from = Math.max(0, logs.size() - limit);
        return logs.subList(from, logs.size());
    }

    public void save() {
        storage.saveLogs(logs);
    }

    private String newId() {
        // Base-36 timestamp plus a random base-36 suffix below 4096.
        return "log-" + Long.toString(System.currentTimeMillis(), 36) + "-"
                + Integer.toString(ThreadLocalRandom.current().nextInt(4096), 36);
    }
}
