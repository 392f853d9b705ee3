/*
 * Persists the rental plugin's data as nine YAML files in the plugin data folder, keeping one
 * in-memory FileConfiguration per file. load() must run first: it creates missing files, parses
 * each one into memory, makes sure every top-level section the readers expect exists, and writes
 * the files back. Each loadX method rebuilds model objects from the in-memory tree only, without
 * rereading the disk. Each saveX method rebuilds the section it owns from the given list, or for
 * the blacklist one owner's list, and then writes that file at once. Records sit under their id as
 * a child key, item stacks are kept as Base64 strings through ItemSerializer, and disk failures
 * are logged rather than thrown.
 */
package com.cylelia.renttools.storage;

import com.cylelia.renttools.model.ActiveRental;
import com.cylelia.renttools.model.Announcement;
import com.cylelia.renttools.model.AnnouncementStatus;
import com.cylelia.renttools.model.PenaltyRecord;
import com.cylelia.renttools.model.PendingDelivery;
import com.cylelia.renttools.model.PlayerReputation;
import com.cylelia.renttools.model.RentLogEntry;
import com.cylelia.renttools.model.RentalListing;
import com.cylelia.renttools.model.RentalRequest;
import com.cylelia.renttools.model.RequestStatus;
import com.cylelia.renttools.model.WarehouseItem;
import com.cylelia.renttools.util.ItemSerializer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * State lives in the file and configuration field pairs below, and each public save touches only
 * the pair that owns its data. Listings and active rentals share rentals.yml, so saving either one
 * writes both sections to disk.
 */
public final class StorageManager {

    /**
     * Supplies the data folder that fixes every file path, and the logger used for creation and
     * save failures.
     */
    private final JavaPlugin plugin;
    /**
     * Holds both the listings and active sections; each of the other files holds a single
     * top-level section created by load().
     */
    private final File rentalsFile;
    private final File announcementsFile;
    private final File requestsFile;
    private final File pendingDeliveriesFile;
    private final File warehouseFile;
    private final File penaltiesFile;
    private final File reputationFile;
    private final File blacklistFile;
    private final File logsFile;

    /**
     * These stay null until load() runs, so any load or save method called earlier fails with a
     * NullPointerException; load() reassigns all nine from disk.
     */
    private FileConfiguration rentalsConfig;
    private FileConfiguration announcementsConfig;
    private FileConfiguration requestsConfig;
    private FileConfiguration pendingDeliveriesConfig;
    private FileConfiguration warehouseConfig;
    private FileConfiguration penaltiesConfig;
    private FileConfiguration reputationConfig;
    private FileConfiguration blacklistConfig;
    private FileConfiguration logsConfig;

    /**
     * Only builds the File paths. Nothing is created or read until load() is called, so the data
     * folder may not exist yet at this point.
     */
    public StorageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.rentalsFile = new File(plugin.getDataFolder(), "rentals.yml");
        this.announcementsFile = new File(plugin.getDataFolder(), "announcements.yml");
        this.requestsFile = new File(plugin.getDataFolder(), "requests.yml");
        this.pendingDeliveriesFile = new File(plugin.getDataFolder(), "pending-deliveries.yml");
        this.warehouseFile = new File(plugin.getDataFolder(), "warehouse.yml");
        this.penaltiesFile = new File(plugin.getDataFolder(), "penalties.yml");
        this.reputationFile = new File(plugin.getDataFolder(), "reputation.yml");
        this.blacklistFile = new File(plugin.getDataFolder(), "blacklist.yml");
        this.logsFile = new File(plugin.getDataFolder(), "logs.yml");
    }

    /**
     * Must be called before any other method. Calling it again reloads every file from disk into
     * fresh configuration objects.
     */
    public void load() {
        ensureFile(rentalsFile);
        ensureFile(announcementsFile);
        ensureFile(requestsFile);
        ensureFile(pendingDeliveriesFile);
        ensureFile(warehouseFile);
        ensureFile(penaltiesFile);
        ensureFile(reputationFile);
        ensureFile(blacklistFile);
        ensureFile(logsFile);

        // Parsing runs after every file has been ensured. A file that could not be created was
        // only logged, so parsing still runs for it.
        rentalsConfig = YamlConfiguration.loadConfiguration(rentalsFile);
        announcementsConfig = YamlConfiguration.loadConfiguration(announcementsFile);
        requestsConfig = YamlConfiguration.loadConfiguration(requestsFile);
        pendingDeliveriesConfig = YamlConfiguration.loadConfiguration(pendingDeliveriesFile);
        warehouseConfig = YamlConfiguration.loadConfiguration(warehouseFile);
        penaltiesConfig = YamlConfiguration.loadConfiguration(penaltiesFile);
        reputationConfig = YamlConfiguration.loadConfiguration(reputationFile);
        blacklistConfig = YamlConfiguration.loadConfiguration(blacklistFile);
        logsConfig = YamlConfiguration.loadConfiguration(logsFile);

        // Makes sure each expected root is a section, so a new or emptied file gives empty lists
        // and has a place to write into. A root holding a plain value instead of a section is
        // replaced by an empty section.
        ensureSection(rentalsConfig, "listings");
        ensureSection(rentalsConfig, "active");
        ensureSection(announcementsConfig, "announcements");
        ensureSection(requestsConfig, "requests");
        ensureSection(pendingDeliveriesConfig, "deliveries");
        ensureSection(warehouseConfig, "items");
        ensureSection(penaltiesConfig, "penalties");
        ensureSection(reputationConfig, "players");
        ensureSection(blacklistConfig, "owners");
        ensureSection(logsConfig, "logs");

        // Writes the prepared trees back, so freshly created files already contain their empty
        // root sections.
        saveAll();
    }

    /**
     * Writes all nine trees as they are in memory. Each file is still tried after an earlier one
     * fails, because save() logs the error instead of throwing.
     */
    public void saveAll() {
        save(rentalsConfig, rentalsFile);
        save(announcementsConfig, announcementsFile);
        save(requestsConfig, requestsFile);
        save(pendingDeliveriesConfig, pendingDeliveriesFile);
        save(warehouseConfig, warehouseFile);
        save(penaltiesConfig, penaltiesFile);
        save(reputationConfig, reputationFile);
        save(blacklistConfig, blacklistFile);
        save(logsConfig, logsFile);
    }

    /**
     * Reads only the in-memory tree, so edits made to rentals.yml on disk show up only after
     * load() runs again. A child that is a plain value rather than a section is skipped. A listing
     * whose owner-id is missing or not a UUID makes UUID.fromString throw, which ends the whole
     * call.
     */
    public List<RentalListing> loadListings() {
        List<RentalListing> listings = new ArrayList<>();
        ConfigurationSection section = rentalsConfig.getConfigurationSection("listings");
        if (section == null) {
            return listings;
        }
        // getKeys(false) returns only the direct children, which are the listing ids, not their
        // nested fields.
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry != null) {
                listings.add(readListing(id, entry));
            }
        }
        return listings;
    }

    /**
     * Full replacement: listings absent from the argument are deleted from the file. Example: with
     * stored ids a and b, saving a list holding only b leaves just b. Two entries that share an id
     * end up as one, because the later createSection replaces the earlier section.
     */
    public void saveListings(List<RentalListing> listings) {
        // Clearing first drops stale children. ensureSection then restores the empty root, so an
        // empty list still writes listings as an empty section.
        rentalsConfig.set("listings", null);
        ensureSection(rentalsConfig, "listings");
        for (RentalListing listing : listings) {
            ConfigurationSection section = rentalsConfig.createSection("listings." + listing.id());
            writeListing(section, listing);
        }
        // Writes the whole of rentals.yml, so the active section is saved too, in whatever state
        // memory holds it.
        save(rentalsConfig, rentalsFile);
    }

    /**
     * Follows the same read pattern as loadListings over the active section. Both owner-id and
     * renter-id must parse as UUIDs for an entry to load.
     */
    public List<ActiveRental> loadActiveRentals() {
        List<ActiveRental> rentals = new ArrayList<>();
        ConfigurationSection section = rentalsConfig.getConfigurationSection("active");
        if (section == null) {
            return rentals;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry != null) {
                rentals.add(readActiveRental(id, entry));
            }
        }
        return rentals;
    }

    /**
     * Rebuilds only the active section; the listings section in the same file is written back
     * unchanged.
     */
    public void saveActiveRentals(List<ActiveRental> rentals) {
        rentalsConfig.set("active", null);
        ensureSection(rentalsConfig, "active");
        for (ActiveRental rental : rentals) {
            ConfigurationSection section = rentalsConfig.createSection("active." + rental.id());
            writeActiveRental(section, rental);
        }
        save(rentalsConfig, rentalsFile);
    }

    /**
     * A status string that names no constant makes AnnouncementStatus.valueOf throw and ends the
     * call. A missing status defaults to ACTIVE inside readAnnouncement.
     */
    public List<Announcement> loadAnnouncements() {
        List<Announcement> announcements = new ArrayList<>();
        ConfigurationSection section = announcementsConfig.getConfigurationSection("announcements");
        if (section == null) {
            return announcements;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry != null) {
                announcements.add(readAnnouncement(id, entry));
            }
        }
        return announcements;
    }

    /**
     * Rebuilds the whole announcements section, so any announcement left out of the list is
     * deleted whatever its status.
     */
    public void saveAnnouncements(List<Announcement> announcements) {
        announcementsConfig.set("announcements", null);
        ensureSection(announcementsConfig, "announcements");
        for (Announcement announcement : announcements) {
            ConfigurationSection section = announcementsConfig.createSection("announcements." + announcement.id());
            writeAnnouncement(section, announcement);
        }
        save(announcementsConfig, announcementsFile);
    }

    /**
     * Each request keeps the announcement id only as a string, so nothing here checks that the
     * announcement still exists.
     */
    public List<RentalRequest> loadRequests() {
        List<RentalRequest> requests = new ArrayList<>();
        ConfigurationSection section = requestsConfig.getConfigurationSection("requests");
        if (section == null) {
            return requests;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry != null) {
                requests.add(readRequest(id, entry));
            }
        }
        return requests;
    }

    /**
     * Replaces the requests section from the list in full, then writes requests.yml at once.
     */
    public void saveRequests(List<RentalRequest> requests) {
        requestsConfig.set("requests", null);
        ensureSection(requestsConfig, "requests");
        for (RentalRequest request : requests) {
            ConfigurationSection section = requestsConfig.createSection("requests." + request.id());
            writeRequest(section, request);
        }
        save(requestsConfig, requestsFile);
    }

    /**
     * Pending deliveries and warehouse items use the same field layout but live in separate files
     * and sections.
     */
    public List<PendingDelivery> loadPendingDeliveries() {
        List<PendingDelivery> deliveries = new ArrayList<>();
        ConfigurationSection section = pendingDeliveriesConfig.getConfigurationSection("deliveries");
        if (section == null) {
            return deliveries;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry != null) {
                deliveries.add(readPendingDelivery(id, entry));
            }
        }
        return deliveries;
    }

    /**
     * A delivery leaves the disk only through this call, because the section is rebuilt from the
     * list each time.
     */
    public void savePendingDeliveries(List<PendingDelivery> deliveries) {
        pendingDeliveriesConfig.set("deliveries", null);
        ensureSection(pendingDeliveriesConfig, "deliveries");
        for (PendingDelivery delivery : deliveries) {
            ConfigurationSection section = pendingDeliveriesConfig.createSection("deliveries." + delivery.id());
            writePendingDelivery(section, delivery);
        }
        save(pendingDeliveriesConfig, pendingDeliveriesFile);
    }

    /**
     * Reads the same layout as pending deliveries: player id and name, the Base64 item, a reason
     * and the creation time.
     */
    public List<WarehouseItem> loadWarehouseItems() {
        List<WarehouseItem> items = new ArrayList<>();
        ConfigurationSection section = warehouseConfig.getConfigurationSection("items");
        if (section == null) {
            return items;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry != null) {
                items.add(readWarehouseItem(id, entry));
            }
        }
        return items;
    }

    /**
     * Rebuilds the items section from the list and writes warehouse.yml, so items omitted from the
     * list are removed.
     */
    public void saveWarehouseItems(List<WarehouseItem> items) {
        warehouseConfig.set("items", null);
        ensureSection(warehouseConfig, "items");
        for (WarehouseItem item : items) {
            ConfigurationSection section = warehouseConfig.createSection("items." + item.id());
            writeWarehouseItem(section, item);
        }
        save(warehouseConfig, warehouseFile);
    }

    /**
     * A missing paid key reads as false and a missing amount as 0.0, which are the Bukkit defaults
     * for absent values.
     */
    public List<PenaltyRecord> loadPenalties() {
        List<PenaltyRecord> penalties = new ArrayList<>();
        ConfigurationSection section = penaltiesConfig.getConfigurationSection("penalties");
        if (section == null) {
            return penalties;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry != null) {
                penalties.add(readPenalty(id, entry));
            }
        }
        return penalties;
    }

    /**
     * Rebuilds the penalties section from the list in full, so paid and unpaid records both
     * survive only if they are passed in.
     */
    public void savePenalties(List<PenaltyRecord> penalties) {
        penaltiesConfig.set("penalties", null);
        ensureSection(penaltiesConfig, "penalties");
        for (PenaltyRecord penalty : penalties) {
            ConfigurationSection section = penaltiesConfig.createSection("penalties." + penalty.id());
            writePenalty(section, penalty);
        }
        save(penaltiesConfig, penaltiesFile);
    }

    /**
     * Reputations are keyed by the player UUID rather than by a generated id, so the key itself is
     * parsed and a key that is not a UUID throws. Missing counters read as 0 and a missing name as
     * Unknown.
     */
    public List<PlayerReputation> loadReputations() {
        List<PlayerReputation> reputations = new ArrayList<>();
        ConfigurationSection section = reputationConfig.getConfigurationSection("players");
        if (section == null) {
            return reputations;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry != null) {
                reputations.add(new PlayerReputation(
                        UUID.fromString(id),
                        entry.getString("name", "Unknown"),
                        entry.getInt("successful-rentals"),
                        entry.getInt("lost-rentals")
                ));
            }
        }
        return reputations;
    }

    /**
     * Because the key is playerId, two reputations for the same player collapse into the later
     * one.
     */
    public void saveReputations(List<PlayerReputation> reputations) {
        reputationConfig.set("players", null);
        ensureSection(reputationConfig, "players");
        for (PlayerReputation reputation : reputations) {
            ConfigurationSection section = reputationConfig.createSection("players." + reputation.playerId());
            section.set("name", reputation.playerName());
            section.set("successful-rentals", reputation.successfulRentals());
            section.set("lost-rentals", reputation.lostRentals());
        }
        save(reputationConfig, reputationFile);
    }

    /**
     * Returns an empty list when the owner has no entry. Blocked ids are stored as strings under
     * owners.<owner uuid>.blocked, and any entry that is not a UUID string makes the call throw.
     */
    public List<UUID> loadBlacklist(UUID ownerId) {
        List<UUID> ids = new ArrayList<>();
        ConfigurationSection section = blacklistConfig.getConfigurationSection("owners." + ownerId);
        if (section == null) {
            return ids;
        }
        for (String id : section.getStringList("blocked")) {
            ids.add(UUID.fromString(id));
        }
        return ids;
    }

    /**
     * Sets only this owner's list and leaves other owners untouched, unlike the saves that rebuild
     * a section. An empty list is stored as an empty list; the owner key is not removed.
     */
    public void saveBlacklist(UUID ownerId, List<UUID> ids) {
        blacklistConfig.set("owners." + ownerId + ".blocked", ids.stream().map(UUID::toString).toList());
        save(blacklistConfig, blacklistFile);
    }

    /**
     * Each entry becomes a RentLogEntry keyed by its id, with empty strings for a missing action
     * or message and 0 for a missing created-at.
     */
    public List<RentLogEntry> loadLogs() {
        List<RentLogEntry> logs = new ArrayList<>();
        ConfigurationSection section = logsConfig.getConfigurationSection("logs");
        if (section == null) {
            return logs;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry != null) {
                logs.add(new RentLogEntry(
                        id,
                        entry.getString("action", ""),
                        entry.getString("message", ""),
                        entry.getLong("created-at")
                ));
            }
        }
        return logs;
    }

    /**
     * Full replacement, like the other saves: entries left out of the list are removed from
     * logs.yml.
     */
    public void saveLogs(List<RentLogEntry> logs) {
        logsConfig.set("logs", null);
        ensureSection(logsConfig, "logs");
        for (RentLogEntry log : logs) {
            ConfigurationSection section = logsConfig.createSection("logs." + log.id());
            section.set("action", log.action());
            section.set("message", log.message());
            section.set("created-at", log.createdAt());
        }
        save(logsConfig, logsFile);
    }

    /**
     * owner-id defaults to an empty string, which UUID.fromString rejects, so a listing without an
     * owner makes loading throw instead of getting a placeholder. extension-allowed defaults to
     * false for entries written without it.
     */
    private RentalListing readListing(String id, ConfigurationSection section) {
        return new RentalListing(
                id,
                UUID.fromString(section.getString("owner-id", "")),
                section.getString("owner-name", "Unknown"),
                readItem(section),
                section.getDouble("price"),
                section.getDouble("deposit"),
                section.getLong("duration-millis"),
                section.getLong("created-at"),
                section.getBoolean("extension-allowed", false)
        );
    }

    /**
     * Mirror of readListing: every key set here must match the key read there. The item goes under
     * item as a Base64 string so readItem can decode it.
     */
    private void writeListing(ConfigurationSection section, RentalListing listing) {
        section.set("owner-id", listing.ownerId().toString());
        section.set("owner-name", listing.ownerName());
        section.set("item", ItemSerializer.toBase64(listing.item()));
        section.set("price", listing.price());
        section.set("deposit", listing.deposit());
        section.set("duration-millis", listing.durationMillis());
        section.set("created-at", listing.createdAt());
        section.set("extension-allowed", listing.extensionAllowed());
    }

    /**
     * Example of the duration fallback: start-at 1000 and end-at 61000 with no duration-millis
     * give 60000. An end before the start gives 0 through Math.max.
     */
    private ActiveRental readActiveRental(String id, ConfigurationSection section) {
        return new ActiveRental(
                id,
                UUID.fromString(section.getString("owner-id", "")),
                section.getString("owner-name", "Unknown"),
                UUID.fromString(section.getString("renter-id", "")),
                section.getString("renter-name", "Unknown"),
                readItem(section),
                section.getDouble("price"),
                section.getDouble("deposit"),
                section.getLong("start-at"),
                section.getLong("end-at"),
                section.getString("source-id", ""),
                // Without a stored duration, fall back to the span between start and end
                section.getLong("duration-millis", Math.max(0, section.getLong("end-at") - section.getLong("start-at"))),
                section.getBoolean("extension-allowed", false)
        );
    }

    /**
     * Writes duration-millis every time, so entries saved here no longer depend on the start and
     * end fallback when they are read back.
     */
    private void writeActiveRental(ConfigurationSection section, ActiveRental rental) {
        section.set("owner-id", rental.ownerId().toString());
        section.set("owner-name", rental.ownerName());
        section.set("renter-id", rental.renterId().toString());
        section.set("renter-name", rental.renterName());
        section.set("item", ItemSerializer.toBase64(rental.item()));
        section.set("price", rental.price());
        section.set("deposit", rental.deposit());
        section.set("start-at", rental.startAt());
        section.set("end-at", rental.endAt());
        section.set("source-id", rental.sourceId());
        section.set("duration-millis", rental.durationMillis());
        section.set("extension-allowed", rental.extensionAllowed());
    }

    /**
     * Status is read by the exact enum constant name, matching the name() written by
     * writeAnnouncement; a missing key defaults to ACTIVE.
     */
    private Announcement readAnnouncement(String id, ConfigurationSection section) {
        return new Announcement(
                id,
                UUID.fromString(section.getString("owner-id", "")),
                section.getString("owner-name", "Unknown"),
                readItem(section),
                section.getDouble("price"),
                section.getDouble("deposit"),
                section.getLong("duration-millis"),
                section.getLong("created-at"),
                AnnouncementStatus.valueOf(section.getString("status", "ACTIVE")),
                section.getBoolean("extension-allowed", false)
        );
    }

    private void writeAnnouncement(ConfigurationSection section, Announcement announcement) {
        section.set("owner-id", announcement.ownerId().toString());
        section.set("owner-name", announcement.ownerName());
        section.set("item", ItemSerializer.toBase64(announcement.item()));
        section.set("price", announcement.price());
        section.set("deposit", announcement.deposit());
        section.set("duration-millis", announcement.durationMillis());
        section.set("created-at", announcement.createdAt());
        // Stored as the constant name so that valueOf in readAnnouncement can restore it. Renaming
        // a constant makes entries saved under the old name unreadable.
        section.set("status", announcement.status().name());
        section.set("extension-allowed", announcement.extensionAllowed());
    }

    /**
     * Needs two valid UUIDs, owner-id and requester-id. A missing status defaults to PENDING.
     */
    private RentalRequest readRequest(String id, ConfigurationSection section) {
        return new RentalRequest(
                id,
                section.getString("announcement-id", ""),
                UUID.fromString(section.getString("owner-id", "")),
                section.getString("owner-name", "Unknown"),
                UUID.fromString(section.getString("requester-id", "")),
                section.getString("requester-name", "Unknown"),
                section.getLong("created-at"),
                RequestStatus.valueOf(section.getString("status", "PENDING"))
        );
    }

    /**
     * Mirror of readRequest; status uses name() so RequestStatus.valueOf can read it back.
     */
    private void writeRequest(ConfigurationSection section, RentalRequest request) {
        section.set("announcement-id", request.announcementId());
        section.set("owner-id", request.ownerId().toString());
        section.set("owner-name", request.ownerName());
        section.set("requester-id", request.requesterId().toString());
        section.set("requester-name", request.requesterName());
        section.set("created-at", request.createdAt());
        section.set("status", request.status().name());
    }

    /**
     * player-id must parse as a UUID, while a missing reason defaults to an empty string.
     */
    private PendingDelivery readPendingDelivery(String id, ConfigurationSection section) {
        return new PendingDelivery(
                id,
                UUID.fromString(section.getString("player-id", "")),
                section.getString("player-name", "Unknown"),
                readItem(section),
                section.getString("reason", ""),
                section.getLong("created-at")
        );
    }

    /**
     * Mirror of readPendingDelivery, with the item encoded to Base64 under the shared item key.
     */
    private void writePendingDelivery(ConfigurationSection section, PendingDelivery delivery) {
        section.set("player-id", delivery.playerId().toString());
        section.set("player-name", delivery.playerName());
        section.set("item", ItemSerializer.toBase64(delivery.item()));
        section.set("reason", delivery.reason());
        section.set("created-at", delivery.createdAt());
    }

    /**
     * Decodes exactly like readPendingDelivery but produces a WarehouseItem.
     */
    private WarehouseItem readWarehouseItem(String id, ConfigurationSection section) {
        return new WarehouseItem(
                id,
                UUID.fromString(section.getString("player-id", "")),
                section.getString("player-name", "Unknown"),
                readItem(section),
                section.getString("reason", ""),
                section.getLong("created-at")
        );
    }

    /**
     * Mirror of readWarehouseItem; the keys must stay identical to those used for pending
     * deliveries.
     */
    private void writeWarehouseItem(ConfigurationSection section, WarehouseItem item) {
        section.set("player-id", item.playerId().toString());
        section.set("player-name", item.playerName());
        section.set("item", ItemSerializer.toBase64(item.item()));
        section.set("reason", item.reason());
        section.set("created-at", item.createdAt());
    }

    /**
     * Both renter-id and owner-id must be valid UUIDs. rental-id is kept as a plain string and is
     * not checked against active rentals.
     */
    private PenaltyRecord readPenalty(String id, ConfigurationSection section) {
        return new PenaltyRecord(
                id,
                section.getString("rental-id", ""),
                UUID.fromString(section.getString("renter-id", "")),
                section.getString("renter-name", "Unknown"),
                UUID.fromString(section.getString("owner-id", "")),
                section.getString("owner-name", "Unknown"),
                section.getDouble("amount"),
                section.getString("reason", ""),
                section.getBoolean("paid"),
                section.getLong("created-at")
        );
    }

    /**
     * Mirror of readPenalty; amount is stored as a number and paid as a boolean.
     */
    private void writePenalty(ConfigurationSection section, PenaltyRecord penalty) {
        section.set("rental-id", penalty.rentalId());
        section.set("renter-id", penalty.renterId().toString());
        section.set("renter-name", penalty.renterName());
        section.set("owner-id", penalty.ownerId().toString());
        section.set("owner-name", penalty.ownerName());
        section.set("amount", penalty.amount());
        section.set("reason", penalty.reason());
        section.set("paid", penalty.paid());
        section.set("created-at", penalty.createdAt());
    }

    /**
     * Every record that carries an item reads it from the same item key. A missing key passes an
     * empty string to ItemSerializer.fromBase64.
     */
    private ItemStack readItem(ConfigurationSection section) {
        return ItemSerializer.fromBase64(section.getString("item", ""));
    }

    /**
     * Creates the data folder when needed, then an empty file. Failures are logged at SEVERE and
     * not rethrown, so load() carries on with the next file.
     */
    private void ensureFile(File file) {
        if (file.exists()) {
            return;
        }
        try {
            // The exists() check comes first, so mkdirs returning false counts as a failure only
            // when the folder is still missing.
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                throw new IOException("Could not create plugin data folder");
            }
            // createNewFile returns false if the file appeared after the exists() check, and that
            // case is also logged as a failure.
            if (!file.createNewFile()) {
                throw new IOException("Could not create " + file.getName());
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not create storage file " + file.getName(), exception);
        }
    }

    /**
     * Leaves an existing section and its children untouched; only a missing value at path, or one
     * that is not a section, is replaced.
     */
    private void ensureSection(FileConfiguration config, String path) {
        if (!config.isConfigurationSection(path)) {
            config.createSection(path);
        }
    }

    /**
     * Used by every save method. An IOException is logged with the file name and not rethrown, so
     * callers get no signal of a failed write while the in-memory tree keeps the new data.
     */
    private void save(FileConfiguration config, File file) {
        try {
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + file.getName(), exception);
        }
    }
}
