/*
 * Keeps the rental marketplace state in three in-memory lists (open listings, active rentals and
 * pending deliveries) and writes the relevant list back to storage after each change. An owner's
 * held tool becomes a listing. Renting it charges the deposit, then the price, removes the listing
 * and starts an active rental. Starting a rental gives the renter a copy tagged with the rental id
 * in its persistent data. When the rental expires, that tagged copy is hunted down across
 * inventories, the warehouse, dropped items and loaded containers, stripped of the tag and
 * returned to the owner, and the deposit is refunded. Penalty, reputation, blacklist and log
 * collaborators arrive later through setManagers, and every use of them is skipped while they are
 * null.
 */
package com.cylelia.renttools.manager;

import com.cylelia.renttools.model.ActiveRental;
import com.cylelia.renttools.model.PendingDelivery;
import com.cylelia.renttools.model.RentalListing;
import com.cylelia.renttools.storage.StorageManager;
import com.cylelia.renttools.util.Text;
import com.cylelia.renttools.util.TimeUtil;
import com.cylelia.renttools.util.ToolValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The public queries return immutable snapshots. The mutators edit the three lists in place and
 * persist the affected list through the storage manager.
 */
public final class RentManager {
    private final JavaPlugin plugin;
    private final StorageManager storage;
    private final ToolValidator toolValidator;
    private final CurrencyManager currencyManager;
    private final WarehouseManager warehouseManager;
    /**
     * Persistent-data key under which a renter's copy stores its active rental id as a string. The
     * marking, cleaning and lookup helpers all read or write this one key.
     */
    private final NamespacedKey rentalKey;

    /**
     * Open offers. The item held in each listing has already been taken from the owner's hand, so
     * removing a listing must hand the item back or pass it to a rental.
     */
    private final List<RentalListing> listings = new ArrayList<>();
    private final List<ActiveRental> activeRentals = new ArrayList<>();
    /**
     * Only filled by load and only drained by deliverPending; new deliveries in this class go to
     * the warehouse instead.
     */
    private final List<PendingDelivery> pendingDeliveries = new ArrayList<>();

    /**
     * These four stay null until setManagers runs. Penalty and blacklist checks, reputation
     * updates and logging are silently skipped until then.
     */
    private PenaltyManager penaltyManager;
    private ReputationManager reputationManager;
    private BlacklistManager blacklistManager;
    private LogManager logManager;

    public RentManager(
            JavaPlugin plugin,
            StorageManager storage,
            ToolValidator toolValidator,
            CurrencyManager currencyManager,
            WarehouseManager warehouseManager
    ) {
        this.plugin = plugin;
        this.storage = storage;
        this.toolValidator = toolValidator;
        this.currencyManager = currencyManager;
        this.warehouseManager = warehouseManager;
        this.rentalKey = new NamespacedKey(plugin, "active_rental_id");
    }

    /**
     * Replaces rather than merges each list. Calling it again discards any in-memory change that
     * was not saved.
     */
    public void load() {
        listings.clear();
        listings.addAll(storage.loadListings());

        activeRentals.clear();
        activeRentals.addAll(storage.loadActiveRentals());

        pendingDeliveries.clear();
        pendingDeliveries.addAll(storage.loadPendingDeliveries());
    }

    public void setManagers(
            PenaltyManager penaltyManager,
            ReputationManager reputationManager,
            BlacklistManager blacklistManager,
            LogManager logManager
    ) {
        this.penaltyManager = penaltyManager;
        this.reputationManager = reputationManager;
        this.blacklistManager = blacklistManager;
        this.logManager = logManager;
    }

    /**
     * List.copyOf returns an unmodifiable snapshot, so callers cannot alter the internal list and
     * later internal changes do not show up in it.
     */
    public List<RentalListing> listings() {
        return List.copyOf(listings);
    }

    public List<ActiveRental> activeRentals() {
        return List.copyOf(activeRentals);
    }

    public List<PendingDelivery> pendingDeliveries() {
        return List.copyOf(pendingDeliveries);
    }

    /**
     * Ids match ignoring case, and the first match in list order wins.
     */
    public Optional<RentalListing> findListing(String id) {
        return listings.stream()
                .filter(listing -> listing.id().equalsIgnoreCase(id))
                .findFirst();
    }

    public Optional<ActiveRental> findActiveRental(String id) {
        return activeRentals.stream()
                .filter(rental -> rental.id().equalsIgnoreCase(id))
                .findFirst();
    }

    /**
     * Treats the rental as lost. The record is dropped without reclaiming the item, the deposit
     * goes to the owner instead of back to the renter, and the renter gets a loss recorded. The
     * list is saved before the payout.
     */
    public Optional<ActiveRental> removeActiveRental(String id) {
        Iterator<ActiveRental> iterator = activeRentals.iterator();
        while (iterator.hasNext()) {
            ActiveRental rental = iterator.next();
            if (!rental.id().equalsIgnoreCase(id)) {
                continue;
            }

            iterator.remove();
            saveActiveRentals();

            // The deposit compensates the owner for the lost item
            if (rental.deposit() > 0) {
                currencyManager.pay(
                        rental.ownerId(),
                        rental.ownerName(),
                        rental.deposit(),
                        "Залог за потерянную аренду " + rental.id()
                );
            }

            if (reputationManager != null) {
                reputationManager.recordLoss(rental.renterId(), rental.renterName());
            }
            log("rental-lost", "Rental " + rental.id() + " lost by " + rental.renterName());
            return Optional.of(rental);
        }

        return Optional.empty();
    }

    /**
     * No deposit and no extension permitted.
     */
    public String createDirectListing(
            Player owner,
            ItemStack item,
            double price,
            long durationMillis
    ) {
        return createDirectListing(owner, item, price, 0.0, durationMillis, false);
    }

    public String createDirectListing(
            Player owner,
            ItemStack item,
            double price,
            double deposit,
            long durationMillis,
            boolean extensionAllowed
    ) {
        // Every check runs before the item is consumed, so a thrown IllegalArgumentException
        // leaves the owner's inventory untouched.
        validateCreation(owner, item, price, durationMillis);
        if (deposit < 0.0) {
            throw new IllegalArgumentException("Залог не может быть отрицательным.");
        }
        ensureListingLimit(owner.getUniqueId());

        // Exactly one unit is listed. consumeOneItem takes it from the main hand, whichever stack
        // was passed as item.
        ItemStack stored = item.clone();
        stored.setAmount(1);
        consumeOneItem(owner);

        RentalListing listing = new RentalListing(
                newId("rent"),
                owner.getUniqueId(),
                owner.getName(),
                stored,
                price,
                deposit,
                durationMillis,
                System.currentTimeMillis(),
                extensionAllowed
        );

        listings.add(listing);
        saveListings();
        log("listing-created", owner.getName() + " created listing " + listing.id());
        return listing.id();
    }

    /**
     * Returns false both when no listing has the id and when the caller is neither the owner nor
     * holds renttools.admin. An admin cancelling still sends the item back to the owner.
     */
    public boolean cancelListing(Player player, String id) {
        Iterator<RentalListing> iterator = listings.iterator();
        while (iterator.hasNext()) {
            RentalListing listing = iterator.next();
            if (!listing.id().equalsIgnoreCase(id)) {
                continue;
            }

            if (!listing.ownerId().equals(player.getUniqueId()) && !player.hasPermission("renttools.admin")) {
                return false;
            }

            iterator.remove();
            giveOrStore(listing.ownerId(), listing.ownerName(), listing.item(), "Возврат отменённой аренды");
            saveListings();
            log("listing-cancelled", player.getName() + " cancelled listing " + listing.id());
            return true;
        }
        return false;
    }

    /**
     * Order is self-rent check, canRent, deposit charge, then price with commission. If the price
     * step fails, the already-charged deposit is paid back. The listing is only removed once both
     * charges succeed.
     */
    public boolean rentListing(Player renter, String listingId) {
        Optional<RentalListing> optionalListing = findListing(listingId);
        if (optionalListing.isEmpty()) {
            return false;
        }

        RentalListing listing = optionalListing.get();
        if (listing.ownerId().equals(renter.getUniqueId())) {
            renter.sendMessage(Text.prefixed("§cНельзя арендовать свой предмет."));
            return false;
        }

        if (!canRent(renter, listing.ownerId())) {
            return false;
        }

        if (!currencyManager.charge(renter, listing.deposit())) {
            renter.sendMessage(Text.prefixed("§cНедостаточно валюты для залога."));
            return false;
        }

        if (!chargeAndPay(renter, listing.ownerId(), listing.ownerName(), listing.price())) {
            currencyManager.pay(renter.getUniqueId(), renter.getName(), listing.deposit(), "Возврат залога");
            renter.sendMessage(Text.prefixed("§cНедостаточно валюты для аренды."));
            return false;
        }

        // The listing id becomes the rental's sourceId, and the item moves into the rental without
        // being returned to the owner.
        listings.remove(listing);
        startRental(
                listing.ownerId(),
                listing.ownerName(),
                renter,
                listing.item(),
                listing.price(),
                listing.deposit(),
                listing.durationMillis(),
                listing.id(),
                listing.extensionAllowed()
        );

        saveListings();
        return true;
    }

    /**
     * No deposit and no extension permitted.
     */
    public ActiveRental startRental(
            UUID ownerId,
            String ownerName,
            Player renter,
            ItemStack item,
            double price,
            long durationMillis,
            String sourceId
    ) {
        return startRental(ownerId, ownerName, renter, item, price, 0.0, durationMillis, sourceId, false);
    }

    public ActiveRental startRental(
            UUID ownerId,
            String ownerName,
            Player renter,
            ItemStack item,
            double price,
            double deposit,
            long durationMillis,
            String sourceId,
            boolean extensionAllowed
    ) {
        String id = newId("active");
        long now = System.currentTimeMillis();

        // The renter receives a tagged clone, while the record keeps an untagged clone. Expiry
        // falls back to that untagged clone when the tagged one is not found. endAt is the start
        // plus the duration, for example now + 3_600_000 for one hour.
        ItemStack rentalItem = markRentalItem(item.clone(), id);
        ActiveRental rental = new ActiveRental(
                id,
                ownerId,
                ownerName,
                renter.getUniqueId(),
                renter.getName(),
                item.clone(),
                price,
                deposit,
                now,
                now + durationMillis,
                sourceId,
                durationMillis,
                extensionAllowed
        );

        // The rental is added before the item is handed out, and the list is saved only after the
        // messages are sent.
        activeRentals.add(rental);
        giveOrWarehouse(renter, rentalItem, "Арендованный предмет " + id);
        renter.sendMessage(Text.prefixed("§aВы арендовали предмет на §e" + TimeUtil.formatDuration(durationMillis) + "§a."));

        Player owner = Bukkit.getPlayer(ownerId);
        if (owner != null) {
            owner.sendMessage(Text.prefixed("§aВаш предмет арендовал игрок §e" + renter.getName() + "§a."));
        }

        saveActiveRentals();
        log("rental-started", renter.getName() + " started rental " + id + " from " + ownerName);
        return rental;
    }

    /**
     * The owner's name comes from the offline-player record, which Bukkit returns as null for a
     * player the server has never seen.
     */
    public boolean chargeRental(Player renter, UUID ownerId, double price) {
        return chargeRental(renter, ownerId, Bukkit.getOfflinePlayer(ownerId).getName(), price, 0.0);
    }

    /**
     * Performs only the money steps of rentListing, with the same deposit refund on price failure.
     * It creates no listing or rental.
     */
    public boolean chargeRental(Player renter, UUID ownerId, String ownerName, double price, double deposit) {
        if (!canRent(renter, ownerId)) {
            return false;
        }
        if (!currencyManager.charge(renter, deposit)) {
            return false;
        }
        if (!chargeAndPay(renter, ownerId, ownerName, price)) {
            currencyManager.pay(renter.getUniqueId(), renter.getName(), deposit, "Возврат залога");
            return false;
        }
        return true;
    }

    /**
     * A rental is due once endAt <= now. For example, endAt 1000 with now 1000 is processed, while
     * endAt 1001 waits for a later call.
     */
    public void checkExpiredRentals() {
        long now = System.currentTimeMillis();
        Iterator<ActiveRental> iterator = activeRentals.iterator();
        boolean changed = false;

        while (iterator.hasNext()) {
            ActiveRental rental = iterator.next();
            if (rental.endAt() > now) {
                continue;
            }

            // An offline renter's inventory can't be searched: the rental waits for the renter unless the item is found elsewhere
            Optional<ItemStack> foundItem = removeMarkedItemEverywhere(rental.renterId(), rental.id());
            if (foundItem.isEmpty() && Bukkit.getPlayer(rental.renterId()) == null) {
                continue;
            }
            // When the renter is online but no tagged copy turned up anywhere, the owner receives
            // the untagged copy saved in the record.
            ItemStack currentItem = foundItem.orElse(rental.item());
            // Stripping the tag matters because validateCreation rejects tagged items, so a
            // returned item can be listed again.
            giveOrStore(rental.ownerId(), rental.ownerName(), cleanRentalItem(currentItem), "Возврат после окончания аренды");
            if (rental.deposit() > 0.0) {
                currencyManager.pay(rental.renterId(), rental.renterName(), rental.deposit(), "Возврат залога " + rental.id());
            }
            if (reputationManager != null) {
                reputationManager.recordSuccess(rental.renterId(), rental.renterName());
            }

            Player renter = Bukkit.getPlayer(rental.renterId());
            if (renter != null) {
                renter.sendMessage(Text.prefixed("§eАренда предмета §6" + rental.id() + " §eзакончилась."));
            }

            Player owner = Bukkit.getPlayer(rental.ownerId());
            if (owner != null) {
                owner.sendMessage(Text.prefixed("§aВаш предмет вернулся после аренды §e" + rental.id() + "§a."));
            }

            // Removal goes through the iterator to avoid a ConcurrentModificationException. It
            // happens only after the item, deposit and reputation steps are done.
            iterator.remove();
            log("rental-completed", "Rental " + rental.id() + " completed successfully");
            changed = true;
        }

        // Both lists are saved once per pass, and only if at least one rental finished.
        if (changed) {
            saveActiveRentals();
            savePendingDeliveries();
        }
    }

    /**
     * Pending items are delivered before the active-rental count is reported.
     */
    public void handleJoin(Player player) {
        deliverPending(player);

        long count = activeRentals.stream()
                .filter(rental -> rental.renterId().equals(player.getUniqueId()))
                .count();

        if (count > 0) {
            player.sendMessage(Text.prefixed("§eУ вас активных аренд: §6" + count + "§e."));
        }
    }

    /**
     * A warning fires only on a call where the truncated remaining seconds equal a configured
     * value exactly. For example, 60_999 ms left gives 60 and matches a warning of 60. A warning
     * second that no call lands on is not sent.
     */
    public void checkRentalWarnings() {
        long now = System.currentTimeMillis();
        for (ActiveRental rental : activeRentals) {
            Player renter = Bukkit.getPlayer(rental.renterId());
            if (renter == null) {
                continue;
            }

            long remainingSeconds = Math.max(0L, (rental.endAt() - now) / 1000L);
            for (long warning : plugin.getConfig().getLongList("rentals.warning-seconds")) {
                if (remainingSeconds != warning) {
                    continue;
                }

                renter.sendMessage(Text.prefixed(
                        "§eАренда §6" + rental.id() + " §eзакончится через §c" + warning + " сек."
                ));
            }
        }
    }

    /**
     * The index loop lets set(index) swap in the new record. A rental is found only if the id
     * matches and the caller is its renter; otherwise the caller gets the not-found message.
     */
    public boolean extendRental(Player renter, String rentalId) {
        for (int index = 0; index < activeRentals.size(); index++) {
            ActiveRental rental = activeRentals.get(index);
            if (!rental.id().equalsIgnoreCase(rentalId) || !rental.renterId().equals(renter.getUniqueId())) {
                continue;
            }

            if (!rental.extensionAllowed()) {
                renter.sendMessage(Text.prefixed("§cВладелец не разрешил продление этой аренды."));
                return false;
            }
            // An extension charges the full price again through chargeAndPay, but no new deposit.
            if (!chargeAndPay(renter, rental.ownerId(), rental.ownerName(), rental.price())) {
                renter.sendMessage(Text.prefixed("§cНедостаточно валюты для продления."));
                return false;
            }

            // Time is added to the current endAt, not to now. A one-hour rental ending at T ends
            // at T + 3_600_000 after one extension.
            ActiveRental extended = rental.withEndAt(rental.endAt() + rental.durationMillis());
            activeRentals.set(index, extended);
            saveActiveRentals();
            renter.sendMessage(Text.prefixed("§aАренда продлена на §e" + TimeUtil.formatDuration(rental.durationMillis()) + "§a."));

            Player owner = Bukkit.getPlayer(rental.ownerId());
            if (owner != null) {
                owner.sendMessage(Text.prefixed("§aАрендатор продлил аренду §e" + rental.id() + "§a."));
            }
            log("rental-extended", renter.getName() + " extended rental " + rental.id());
            return true;
        }

        renter.sendMessage(Text.prefixed("§cАренда не найдена."));
        return false;
    }

    /**
     * Each matching delivery goes through giveOrWarehouse, so a full inventory moves the item to
     * the warehouse instead of keeping it pending. The list is saved only if something was
     * removed.
     */
    public void deliverPending(Player player) {
        Iterator<PendingDelivery> iterator = pendingDeliveries.iterator();
        int delivered = 0;

        while (iterator.hasNext()) {
            PendingDelivery delivery = iterator.next();
            if (!delivery.playerId().equals(player.getUniqueId())) {
                continue;
            }

            giveOrWarehouse(player, delivery.item(), delivery.reason());
            player.sendMessage(Text.prefixed("§aПолучен предмет: §e" + delivery.reason()));
            iterator.remove();
            delivered++;
        }

        if (delivered > 0) {
            savePendingDeliveries();
        }
    }

    /**
     * Goes straight to the warehouse; the pendingDeliveries list is not touched.
     */
    public void addPendingDelivery(UUID playerId, String playerName, ItemStack item, String reason) {
        warehouseManager.add(playerId, playerName, item, reason);
    }

    /**
     * Any string under the rental key counts, whether or not a matching active rental still
     * exists.
     */
    public boolean isRentalItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta.getPersistentDataContainer().has(rentalKey, PersistentDataType.STRING);
    }

    public Optional<String> rentalId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return Optional.empty();
        }

        ItemMeta meta = item.getItemMeta();
        String id = meta.getPersistentDataContainer().get(rentalKey, PersistentDataType.STRING);
        return Optional.ofNullable(id);
    }

    public long countListings(UUID playerId) {
        return listings.stream().filter(listing -> listing.ownerId().equals(playerId)).count();
    }

    /**
     * Counts rentals where the player is the renter, not the owner.
     */
    public long countActiveRentals(UUID playerId) {
        return activeRentals.stream().filter(rental -> rental.renterId().equals(playerId)).count();
    }

    public void saveAll() {
        saveListings();
        saveActiveRentals();
        savePendingDeliveries();
    }

    /**
     * Throws IllegalArgumentException carrying the player-facing message. Callers are expected to
     * catch it and show the message.
     */
    public void validateCreation(Player player, ItemStack item, double price, long durationMillis) {
        if (!toolValidator.isRentable(item)) {
            throw new IllegalArgumentException("Можно сдавать только мечи, кирки, топоры, лопаты и мотыги.");
        }
        if (isRentalItem(item)) {
            throw new IllegalArgumentException("Нельзя сдавать уже арендованный предмет.");
        }
        if (price < 0) {
            throw new IllegalArgumentException("Цена не может быть отрицательной.");
        }
        // Minutes are converted to milliseconds. The default of 10_080 minutes gives 604_800_000
        // ms, which is seven days.
        long maxMillis = plugin.getConfig().getLong("rentals.max-rental-minutes", 10_080L) * 60_000L;
        if (durationMillis > maxMillis) {
            throw new IllegalArgumentException("Срок аренды превышает максимум.");
        }

        // This limit counts the creator's own active rentals as a renter, even though it guards
        // listing creation.
        int maxActive = plugin.getConfig().getInt("limits.max-active-rentals-per-player", 5);
        if (countActiveRentals(player.getUniqueId()) >= maxActive) {
            throw new IllegalArgumentException("Достигнут лимит активных аренд.");
        }
    }

    private void ensureListingLimit(UUID playerId) {
        // The >= comparison means that with the default of 10, a player who already has 10
        // listings is refused an eleventh.
        int maxListings = plugin.getConfig().getInt("limits.max-active-listings-per-player", 10);
        if (countListings(playerId) >= maxListings) {
            throw new IllegalArgumentException("Достигнут лимит объявлений/аренд.");
        }
    }

    /**
     * Sends its own refusal message, so callers just return false. The unpaid-penalty block
     * applies only when a penalty manager is set and the config flag (default true) is on. The
     * blacklist is queried with owner first, then renter.
     */
    private boolean canRent(Player renter, UUID ownerId) {
        if (penaltyManager != null
                && plugin.getConfig().getBoolean("penalties.block-new-rentals-with-unpaid", true)
                && penaltyManager.hasUnpaid(renter.getUniqueId())) {
            renter.sendMessage(Text.prefixed("§cНельзя брать новые аренды, пока есть неоплаченные штрафы: /rent penalties"));
            return false;
        }
        if (blacklistManager != null && blacklistManager.isBlocked(ownerId, renter.getUniqueId())) {
            renter.sendMessage(Text.prefixed("§cВладелец запретил тебе арендовать его предметы."));
            return false;
        }
        return true;
    }

    // The owner receives the price minus commission; the commission is charged from the renter separately, first, and returned if the rest fails
    private boolean chargeAndPay(Player renter, UUID ownerId, String ownerName, double price) {
        // Example: price 100 at 10 percent gives ownerAmount 90 and commission 10. A percent above
        // 100 clamps ownerAmount to 0, which makes the commission the whole price. With commission
        // disabled, the commission is 0 and the owner gets the full price.
        double commissionPercent = plugin.getConfig().getBoolean("commission.enabled", false)
                ? plugin.getConfig().getDouble("commission.percent", 0.0)
                : 0.0;
        double ownerAmount = Math.max(0.0, price - (price * commissionPercent / 100.0));
        double commission = Math.max(0.0, price - ownerAmount);
        if (!currencyManager.charge(renter, commission)) {
            return false;
        }
        if (!currencyManager.chargeAndPay(renter, ownerId, ownerName, ownerAmount, "Оплата аренды")) {
            currencyManager.pay(renter.getUniqueId(), renter.getName(), commission, "Возврат комиссии");
            return false;
        }
        return true;
    }

    /**
     * Becomes a no-op while no log manager is set.
     */
    private void log(String action, String message) {
        if (logManager != null) {
            logManager.add(action, message);
        }
    }

    /**
     * A stack of one or less clears the slot. Otherwise it decrements the stack returned by
     * getItemInMainHand.
     */
    private void consumeOneItem(Player player) {
        ItemStack inHand = player.getInventory().getItemInMainHand();
        if (inHand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
            return;
        }
        inHand.setAmount(inHand.getAmount() - 1);
    }

    /**
     * An offline recipient's item goes straight to the warehouse.
     */
    private void giveOrStore(UUID playerId, String playerName, ItemStack item, String reason) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            warehouseManager.add(playerId, playerName, item, reason);
            return;
        }

        giveOrWarehouse(player, item, reason);
    }

    /**
     * canFit is checked first because addItem's returned leftovers are never read. Without that
     * check, an item that did not fit would simply be left out.
     */
    private void giveOrWarehouse(Player player, ItemStack item, String reason) {
        if (!warehouseManager.canFit(player, item)) {
            warehouseManager.add(player.getUniqueId(), player.getName(), item, reason);
            player.sendMessage(Text.prefixed("§eВ инвентаре нет места. Предмет отправлен на склад: §6/rent warehouse§e."));
            return;
        }

        player.getInventory().addItem(item);
    }

    /**
     * getItemMeta returns a copy in Bukkit, so the changed meta has to be set back on the item for
     * the tag to stick.
     */
    private ItemStack markRentalItem(ItemStack item, String rentalId) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(rentalKey, PersistentDataType.STRING, rentalId);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * An item without meta carries no tag, so it is returned unchanged.
     */
    private ItemStack cleanRentalItem(ItemStack item) {
        if (!item.hasItemMeta()) {
            return item;
        }

        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().remove(rentalKey);
        item.setItemMeta(meta);
        return item;
    }

    // Searches the renter's inventories, the warehouse, dropped items and loaded containers in that order
    private Optional<ItemStack> removeMarkedItemEverywhere(UUID renterId, String id) {
        // The first hit wins and later sources are not searched. Player inventory and ender chest
        // are searched only when the renter is online.
        Player player = Bukkit.getPlayer(renterId);
        if (player != null) {
            Optional<ItemStack> item = removeMarkedItem(player.getInventory(), id);
            if (item.isPresent()) {
                return item;
            }

            item = removeMarkedItem(player.getEnderChest(), id);
            if (item.isPresent()) {
                return item;
            }
        }

        Optional<ItemStack> warehouseItem = warehouseManager.removeFirstMatching(candidate -> isRentalId(candidate, id));
        if (warehouseItem.isPresent()) {
            return warehouseItem;
        }

        Optional<ItemStack> droppedItem = removeDroppedMarkedItem(id);
        if (droppedItem.isPresent()) {
            return droppedItem;
        }

        return removeMarkedItemFromLoadedContainers(id);
    }

    /**
     * A direct match empties the slot. A nested match writes the container item back into its
     * slot, because the contents array is not guaranteed to be live. Nesting is searched
     * recursively, since this method calls itself through removeMarkedItemFromNestedContainer.
     */
    private Optional<ItemStack> removeMarkedItem(Inventory inventory, String id) {
        ItemStack[] contents = inventory.getContents();
        for (int index = 0; index < contents.length; index++) {
            ItemStack item = contents[index];
            if (isRentalId(item, id)) {
                inventory.setItem(index, null);
                return Optional.of(item);
            }

            Optional<ItemStack> nestedItem = removeMarkedItemFromNestedContainer(item, id);
            if (nestedItem.isPresent()) {
                inventory.setItem(index, item);
                return nestedItem;
            }
        }
        return Optional.empty();
    }

    private Optional<ItemStack> removeDroppedMarkedItem(String id) {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // The stack is cloned before the entity is removed, and the search stops at the
                // first match across all worlds.
                if (entity instanceof Item droppedItem && isRentalId(droppedItem.getItemStack(), id)) {
                    ItemStack item = droppedItem.getItemStack().clone();
                    droppedItem.remove();
                    return Optional.of(item);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Only chunks loaded at call time are searched, so a tagged item in an unloaded chunk stays
     * where it is.
     */
    private Optional<ItemStack> removeMarkedItemFromLoadedContainers(String id) {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState blockState : chunk.getTileEntities()) {
                    if (blockState instanceof Container container) {
                        // Edits go to the snapshot inventory, so update(true) is needed to write
                        // them back to the block. The true flag forces the update. Minecart
                        // inventories are edited directly and need no update.
                        Optional<ItemStack> item = removeMarkedItem(container.getSnapshotInventory(), id);
                        if (item.isPresent()) {
                            blockState.update(true);
                            return item;
                        }
                    }
                }

                for (Entity entity : chunk.getEntities()) {
                    if (entity instanceof StorageMinecart minecart) {
                        Optional<ItemStack> item = removeMarkedItem(minecart.getInventory(), id);
                        if (item.isPresent()) {
                            return item;
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    // Looks inside container items such as shulker boxes and writes the changed contents back
    private Optional<ItemStack> removeMarkedItemFromNestedContainer(ItemStack item, String id) {
        if (item == null || !item.hasItemMeta() || !(item.getItemMeta() instanceof BlockStateMeta blockStateMeta)) {
            return Optional.empty();
        }

        // The block state is a copy held in the meta. Both setBlockState and setItemMeta are
        // required for the removal to persist in the container item.
        BlockState blockState = blockStateMeta.getBlockState();
        if (!(blockState instanceof InventoryHolder holder)) {
            return Optional.empty();
        }

        Optional<ItemStack> removed = removeMarkedItem(holder.getInventory(), id);
        if (removed.isPresent()) {
            blockStateMeta.setBlockState(blockState);
            item.setItemMeta(blockStateMeta);
        }
        return removed;
    }

    /**
     * Matching here is exact and case-sensitive, unlike the case-insensitive id lookups in the
     * lists.
     */
    private boolean isRentalId(ItemStack item, String id) {
        Optional<String> itemRentalId = rentalId(item);
        return itemRentalId.isPresent() && itemRentalId.get().equals(id);
    }

    /**
     * Each save writes the whole list, not just the changed entry.
     */
    private void saveListings() {
        storage.saveListings(listings);
    }

    private void saveActiveRentals() {
        storage.saveActiveRentals(activeRentals);
    }

    private void savePendingDeliveries() {
        storage.savePendingDeliveries(pendingDeliveries);
    }

    /**
     * An id is the prefix, the current millis in base 36 and a random value from 0 to 4095 in base
     * 36 (for example, 4095 becomes 35r). Two ids made in the same millisecond collide only when
     * the random parts match.
     */
    private String newId(String prefix) {
        return prefix + "-" + Long.toString(System.currentTimeMillis(), 36)
                + "-" + Integer.toString(ThreadLocalRandom.current().nextInt(4096), 36);
    }
}
