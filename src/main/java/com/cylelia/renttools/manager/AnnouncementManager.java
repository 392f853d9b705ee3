/*
 * Keeps the in-memory list of rental announcements and writes the whole list through
 * StorageManager after every change. create validates the offer with RentManager and checks the
 * per-owner limit. It then takes one item from the owner's main hand and stores a one-item copy as
 * an ACTIVE announcement. close marks an announcement CLOSED, and removeClosed deletes only closed
 * ones. cancel deletes an announcement and queues its item back to the owner as a pending
 * delivery. load replaces the list with what storage holds, so it must run before the other
 * methods.
 */
package com.cylelia.renttools.manager;

import com.cylelia.renttools.model.Announcement;
import com.cylelia.renttools.model.AnnouncementStatus;
import com.cylelia.renttools.storage.StorageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class AnnouncementManager {

    private final JavaPlugin plugin;
    private final StorageManager storage;
    private final RentManager rentManager;
    private final List<Announcement> announcements = new ArrayList<>();

    public AnnouncementManager(JavaPlugin plugin, StorageManager storage, RentManager rentManager) {
        this.plugin = plugin;
        this.storage = storage;
        this.rentManager = rentManager;
    }

    public void load() {
        announcements.clear();
        announcements.addAll(storage.loadAnnouncements());
    }

    public List<Announcement> announcements() {
        // Callers get an unmodifiable snapshot and cannot change the manager's list through it.
        return List.copyOf(announcements);
    }

    public List<Announcement> activeAnnouncements() {
        return announcements.stream()
                .filter(announcement -> announcement.status() == AnnouncementStatus.ACTIVE)
                .toList();
    }

    public Optional<Announcement> find(String id) {
        // Ids are matched ignoring case, and the first match wins.
        return announcements.stream().filter(announcement -> announcement.id().equalsIgnoreCase(id)).findFirst();
    }

    public String create(Player owner, ItemStack itemInHand, double price, long durationMillis) {
        // Shorthand for an announcement with no deposit and with extension disabled.
        return create(owner, itemInHand, price, 0, durationMillis, false);
    }

    public String create(
            Player owner,
            ItemStack itemInHand,
            double price,
            double deposit,
            long durationMillis,
            boolean extensionAllowed
    ) {
        // All checks, including the deposit and limit ones, run before the item is consumed, so a
        // thrown exception leaves the owner's inventory as it was.
        rentManager.validateCreation(owner, itemInHand, price, durationMillis);
        if (deposit < 0) {
            throw new IllegalArgumentException("Залог не может быть отрицательным.");
        }

        ensureLimit(owner.getUniqueId());
        // The copy is cloned and set to one item before consumeOneItem changes the hand stack in
        // place. From a stack of 16, the announcement holds 1 and the hand keeps 15.
        ItemStack stored = itemInHand.clone();
        stored.setAmount(1);
        consumeOneItem(owner);

        Announcement announcement = new Announcement(
                newId(),
                owner.getUniqueId(),
                owner.getName(),
                stored,
                price,
                deposit,
                durationMillis,
                System.currentTimeMillis(),
                AnnouncementStatus.ACTIVE,
                extensionAllowed
        );
        announcements.add(announcement);
        save();
        return announcement.id();
    }

    public boolean close(String id) {
        for (int i = 0; i < announcements.size(); i++) {
            Announcement announcement = announcements.get(i);
            if (!announcement.id().equalsIgnoreCase(id)) {
                continue;
            }
            // The record is replaced through withStatus, which overwrites the list slot rather
            // than changing the stored object.
            announcements.set(i, announcement.withStatus(AnnouncementStatus.CLOSED));
            save();
            return true;
        }
        return false;
    }

    public boolean removeClosed(String id) {
        Iterator<Announcement> iterator = announcements.iterator();
        while (iterator.hasNext()) {
            Announcement announcement = iterator.next();
            // An ACTIVE announcement with a matching id is skipped, so this never deletes a live
            // listing.
            if (announcement.id().equalsIgnoreCase(id) && announcement.status() == AnnouncementStatus.CLOSED) {
                iterator.remove();
                save();
                return true;
            }
        }
        return false;
    }

    public boolean cancel(Player player, String id) {
        Iterator<Announcement> iterator = announcements.iterator();
        while (iterator.hasNext()) {
            Announcement announcement = iterator.next();
            if (!announcement.id().equalsIgnoreCase(id)) {
                continue;
            }
            // Only the owner or a holder of renttools.admin may cancel; a refusal returns false
            // and leaves the list as it was.
            if (!announcement.ownerId().equals(player.getUniqueId()) && !player.hasPermission("renttools.admin")) {
                return false;
            }
            iterator.remove();
            // The item goes back to the announcement's owner as a pending delivery, even when an
            // admin is the one cancelling.
            rentManager.addPendingDelivery(
                    announcement.ownerId(),
                    announcement.ownerName(),
                    announcement.item(),
                    "Возврат отменённого объявления"
            );
            save();
            return true;
        }
        return false;
    }

    public boolean isInstantRentEnabled() {
        // Read from the config on every call; defaults to enabled.
        return plugin.getConfig().getBoolean("announcements.instant-rent-enabled", true);
    }

    public long countActive(UUID ownerId) {
        return announcements.stream()
                .filter(announcement -> announcement.ownerId().equals(ownerId))
                .filter(announcement -> announcement.status() == AnnouncementStatus.ACTIVE)
                .count();
    }

    public void save() {
        storage.saveAnnouncements(announcements);
    }

    private void ensureLimit(UUID ownerId) {
        // Active announcements and RentManager's listings count together against one limit, which
        // defaults to 10. With 6 of each, the sum of 12 reaches the limit and creation is refused;
        // closed announcements are not counted.
        int limit = plugin.getConfig().getInt("limits.max-active-listings-per-player", 10);
        long activeAnnouncements = countActive(ownerId);
        long activeRentals = rentManager.countListings(ownerId);
        if (activeAnnouncements + activeRentals >= limit) {
            throw new IllegalArgumentException("Достигнут лимит объявлений/аренд.");
        }
    }

    private void consumeOneItem(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getAmount() <= 1) {
            // With one item or fewer in hand, the slot is cleared instead of being set to zero.
            player.getInventory().setItemInMainHand(null);
        } else {
            item.setAmount(item.getAmount() - 1);
        }
    }

    private String newId() {
        // The id joins the ann- prefix, the current time in milliseconds and a random number below
        // 4096, with both numbers written in base 36. The largest random part, 4095, becomes 35r.
        return "ann-" + Long.toString(System.currentTimeMillis(), 36)
                + "-" + Integer.toString(ThreadLocalRandom.current().nextInt(4096), 36);
    }
}
