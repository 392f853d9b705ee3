/*
 * Keeps rental responses to announcements in an in-memory list loaded from storage, and writes the
 * whole list back through the storage manager after each change. A response is created as pending.
 * The announcement's owner, or a holder of the admin permission, then accepts or rejects it.
 * Accepting charges the requester through the rent manager, starts the rental, closes and removes
 * the announcement, and rejects every other pending response to it. Online players are messaged
 * directly, and owners get a summary of pending responses when they join. load must run before the
 * other methods, since the list starts empty.
 */
package com.cylelia.renttools.manager;

import com.cylelia.renttools.model.Announcement;
import com.cylelia.renttools.model.RentalRequest;
import com.cylelia.renttools.model.RequestStatus;
import com.cylelia.renttools.storage.StorageManager;
import com.cylelia.renttools.util.ClickableMessages;
import com.cylelia.renttools.util.Text;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class RequestManager {

    private final JavaPlugin plugin;
    private final StorageManager storage;
    private final AnnouncementManager announcementManager;
    private final RentManager rentManager;
    /**
     * Status changes replace an entry at its index with the object returned by withStatus; only
     * removeByAnnouncement deletes entries.
     */
    private final List<RentalRequest> requests = new ArrayList<>();

    public RequestManager(JavaPlugin plugin, StorageManager storage, AnnouncementManager announcementManager, RentManager rentManager) {
        this.plugin = plugin;
        this.storage = storage;
        this.announcementManager = announcementManager;
        this.rentManager = rentManager;
    }

    /**
     * Replaces rather than merges, so calling it again discards whatever the list held.
     */
    public void load() {
        requests.clear();
        requests.addAll(storage.loadRequests());
    }

    public List<RentalRequest> requests() {
        // Returns an unmodifiable snapshot, so callers cannot alter the managed list and later
        // changes do not show up in it.
        return List.copyOf(requests);
    }

    public List<RentalRequest> pendingForOwner(UUID ownerId) {
        return requests.stream()
                .filter(request -> request.ownerId().equals(ownerId))
                .filter(request -> request.status() == RequestStatus.PENDING)
                .toList();
    }

    public List<RentalRequest> requestsByPlayer(UUID requesterId) {
        return requests.stream()
                .filter(request -> request.requesterId().equals(requesterId))
                .toList();
    }

    /**
     * Ids match case-insensitively, so an id typed in any case finds the request; the first match
     * wins.
     */
    public Optional<RentalRequest> find(String id) {
        return requests.stream().filter(request -> request.id().equalsIgnoreCase(id)).findFirst();
    }

    /**
     * Used by create to block a second pending response from the same player to the same
     * announcement; accepted or rejected ones do not count.
     */
    public Optional<RentalRequest> findPending(String announcementId, UUID requesterId) {
        return requests.stream()
                .filter(request -> request.announcementId().equalsIgnoreCase(announcementId))
                .filter(request -> request.requesterId().equals(requesterId))
                .filter(request -> request.status() == RequestStatus.PENDING)
                .findFirst();
    }

    /**
     * Validates, records and announces a new pending response and returns its id; each rule
     * failure is an IllegalArgumentException whose message is shown to the player.
     */
    public String create(Player requester, Announcement announcement) {
        if (announcement.ownerId().equals(requester.getUniqueId()))
            throw new IllegalArgumentException("Нельзя откликнуться на своё объявление.");
        if (findPending(announcement.id(), requester.getUniqueId()).isPresent())
            throw new IllegalArgumentException("Вы уже оставили отклик.");
        // The cap counts pending responses from all players to this announcement. With the default
        // of 50, the 51st is refused while 50 are still pending, and one is allowed again once any
        // of them is accepted or rejected.
        int max = plugin.getConfig().getInt("limits.max-requests-per-announcement", 50);
        long current = requests.stream()
                .filter(request -> request.announcementId().equalsIgnoreCase(announcement.id()))
                .filter(request -> request.status() == RequestStatus.PENDING)
                .count();
        if (current >= max) throw new IllegalArgumentException("У объявления слишком много откликов.");
        RentalRequest request = new RentalRequest(newId(), announcement.id(), announcement.ownerId(), announcement.ownerName(), requester.getUniqueId(), requester.getName(), System.currentTimeMillis(), RequestStatus.PENDING);
        requests.add(request);
        // Persisted before any message is sent.
        save();
        Player owner = Bukkit.getPlayer(announcement.ownerId());
        if (owner != null) {
            ClickableMessages.sendAnnouncementResponse(owner, requester.getName(), announcement.id());
        } else {
            // Offline owners are reached later by notifyJoin, which lists pending responses on
            // their next login.
            requester.sendMessage(Text.prefixed("§aВладелец оффлайн. Он получит уведомление при входе."));
        }
        return request.id();
    }

    /**
     * Returns false without changing anything in four cases: the request is missing; it belongs to
     * another owner and the caller lacks the admin permission; it is no longer pending; or its
     * announcement is not found.
     */
    public boolean accept(Player owner, String requestId) {
        Optional<RentalRequest> requestOpt = find(requestId);
        if (requestOpt.isEmpty()) return false;
        RentalRequest request = requestOpt.get();
        if (!request.ownerId().equals(owner.getUniqueId()) && !owner.hasPermission("renttools.admin")) return false;
        if (request.status() != RequestStatus.PENDING) return false;
        Optional<Announcement> announcementOpt = announcementManager.find(request.announcementId());
        if (announcementOpt.isEmpty()) return false;
        Announcement announcement = announcementOpt.get();
        // The requester must be online because the charge is taken through the Player object; the
        // request stays pending so it can be accepted later.
        Player requester = Bukkit.getPlayer(request.requesterId());
        if (requester == null) {
            owner.sendMessage(Text.prefixed("§cИгрок оффлайн. Принять можно, когда он зайдёт."));
            return false;
        }
        // Payment comes first, so if it fails nothing else has changed and the request stays
        // pending.
        if (!rentManager.chargeRental(requester, announcement.ownerId(), announcement.ownerName(), announcement.price(), announcement.deposit())) {
            owner.sendMessage(Text.prefixed("§cУ игрока недостаточно валюты для аренды."));
            requester.sendMessage(Text.prefixed("§cНедостаточно валюты для аренды."));
            return false;
        }
        rentManager.startRental(announcement.ownerId(), announcement.ownerName(), requester, announcement.item(),
                announcement.price(), announcement.deposit(), announcement.durationMillis(), announcement.id(),
                announcement.extensionAllowed());
        announcementManager.close(announcement.id());
        announcementManager.removeClosed(announcement.id());
        // Marks this request accepted before rejectOtherPending runs, which also skips it by id;
        // both steps save.
        updateStatus(request.id(), RequestStatus.ACCEPTED);
        rejectOtherPending(announcement.id(), request.id());
        requester.sendMessage(Text.prefixed("§aВаш отклик на объявление §e" + announcement.id() + " §aпринят."));
        owner.sendMessage(Text.prefixed("§aОтклик принят, предмет выдан в аренду."));
        return true;
    }

    /**
     * Same ownership and pending checks as accept. The requester is told only if online, and no
     * later notice is sent.
     */
    public boolean reject(Player owner, String requestId) {
        Optional<RentalRequest> requestOpt = find(requestId);
        if (requestOpt.isEmpty()) return false;
        RentalRequest request = requestOpt.get();
        if (!request.ownerId().equals(owner.getUniqueId()) && !owner.hasPermission("renttools.admin")) return false;
        if (request.status() != RequestStatus.PENDING) return false;
        updateStatus(request.id(), RequestStatus.REJECTED);
        Player requester = Bukkit.getPlayer(request.requesterId());
        if (requester != null) requester.sendMessage(Text.prefixed("§cВаш отклик на объявление §e" + request.announcementId() + " §cотклонён."));
        owner.sendMessage(Text.prefixed("§eОтклик отклонён."));
        return true;
    }

    /**
     * Sends the total pending count, then clickable entries for at most the first five in list
     * order; with 8 pending, 3 get no clickable line.
     */
    public void notifyJoin(Player owner) {
        List<RentalRequest> pending = pendingForOwner(owner.getUniqueId());
        if (pending.isEmpty()) return;
        owner.sendMessage(Text.prefixed("§eУ вас входящих откликов на аренду: §6" + pending.size() + "§e. Откройте §6/rent my§e."));
        for (RentalRequest request : pending.stream().limit(5).toList()) {
            ClickableMessages.sendAnnouncementResponse(owner, request.requesterName(), request.announcementId());
        }
    }

    public void save() {
        storage.saveRequests(requests);
    }

    /**
     * Replaces the first entry whose id matches case-insensitively and saves at once; an unknown
     * id changes nothing and skips the save.
     */
    private void updateStatus(String id, RequestStatus status) {
        for (int i = 0; i < requests.size(); i++) {
            RentalRequest request = requests.get(i);
            if (request.id().equalsIgnoreCase(id)) {
                requests.set(i, request.withStatus(status));
                save();
                return;
            }
        }
    }

    /**
     * Rejects every other pending response to the same announcement and messages the requesters
     * who are online; it saves once at the end, and only if something changed.
     */
    private void rejectOtherPending(String announcementId, String acceptedRequestId) {
        boolean changed = false;
        for (int i = 0; i < requests.size(); i++) {
            RentalRequest request = requests.get(i);
            if (!request.announcementId().equalsIgnoreCase(announcementId)) continue;
            if (request.id().equalsIgnoreCase(acceptedRequestId)) continue;
            if (request.status() != RequestStatus.PENDING) continue;
            requests.set(i, request.withStatus(RequestStatus.REJECTED));
            Player requester = Bukkit.getPlayer(request.requesterId());
            if (requester != null) {
                requester.sendMessage(Text.prefixed("§cОбъявление §e" + announcementId + " §cзакрыто, ваш отклик отклонён."));
            }
            changed = true;
        }
        if (changed) save();
    }

    /**
     * Deletes every response to the announcement whatever its status; removing through the
     * iterator avoids a ConcurrentModificationException during the loop.
     */
    public void removeByAnnouncement(String announcementId) {
        Iterator<RentalRequest> iterator = requests.iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            RentalRequest request = iterator.next();
            if (request.announcementId().equalsIgnoreCase(announcementId)) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) save();
    }

    /**
     * Builds ids as req-, then the current millis in base 36, a dash, and a random 0 to 4095 in
     * base 36, whose largest value is 35r.
     */
    private String newId() {
        return "req-" + Long.toString(System.currentTimeMillis(), 36) + "-" + Integer.toString(ThreadLocalRandom.current().nextInt(4096), 36);
    }
}
