/*
 * Builds the chest-style menus of the tool rental system and turns clicks in them into calls on
 * the rent, announcement, request, warehouse and penalty managers. Each open method creates an
 * inventory whose holder is a GUIHolder tagged with a GUIType and, for the announcement and
 * request screens, the id of the shown record. onClick uses that holder to tell these menus apart
 * from other inventories and to route the click. Fixed-layout screens react to the raw slot
 * number, while list screens read the record id back from a hidden lore line written by the icon
 * builders. Most actions end by reopening a freshly built copy of the relevant screen, so what is
 * shown matches the managers' state at that moment.
 */
package com.cylelia.renttools.gui;

import com.cylelia.renttools.manager.AnnouncementManager;
import com.cylelia.renttools.manager.PenaltyManager;
import com.cylelia.renttools.manager.RentManager;
import com.cylelia.renttools.manager.RequestManager;
import com.cylelia.renttools.manager.WarehouseManager;
import com.cylelia.renttools.model.ActiveRental;
import com.cylelia.renttools.model.Announcement;
import com.cylelia.renttools.model.AnnouncementStatus;
import com.cylelia.renttools.model.PenaltyRecord;
import com.cylelia.renttools.model.RentalListing;
import com.cylelia.renttools.model.RentalRequest;
import com.cylelia.renttools.model.WarehouseItem;
import com.cylelia.renttools.util.ClickableMessages;
import com.cylelia.renttools.util.Text;
import com.cylelia.renttools.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implements Listener so that, once registered, onClick receives inventory clicks. Other code
 * calls the public open methods to show each menu.
 */
public final class GUIManager implements Listener {

    private final JavaPlugin plugin;
    private final RentManager rentManager;
    private final AnnouncementManager announcementManager;
    private final RequestManager requestManager;
    private final PenaltyManager penaltyManager;
    private final WarehouseManager warehouseManager;
    /**
     * Collects the follow-up answers typed in chat for the create flow; see askPriceAndTime.
     */
    private final ChatInputManager chatInputManager;

    public GUIManager(
            JavaPlugin plugin,
            RentManager rentManager,
            AnnouncementManager announcementManager,
            RequestManager requestManager,
            PenaltyManager penaltyManager,
            WarehouseManager warehouseManager,
            ChatInputManager chatInputManager
    ) {
        this.plugin = plugin;
        this.rentManager = rentManager;
        this.announcementManager = announcementManager;
        this.requestManager = requestManager;
        this.penaltyManager = penaltyManager;
        this.warehouseManager = warehouseManager;
        this.chatInputManager = chatInputManager;
    }

    /**
     * Hub menu with six buttons. The slots used here (10, 12, 14, 16, 21, 23) must stay in step
     * with handleMainClick, which dispatches on the same raw slot numbers. The warehouse and
     * penalty counters are read once, when the menu is built, and are not refreshed while it stays
     * open.
     */
    public void openMain(Player player) {
        Inventory inv = create(GUIType.MAIN, null, 36, title("main", "§0Аренда инструментов"));

        inv.setItem(10, icon(Material.ANVIL, "§a📤 Сдать предмет", List.of("§7Создать аренду или объявление")));
        inv.setItem(12, icon(Material.CHEST, "§e📋 Доступные аренды", List.of("§7Готовые к аренде предметы")));
        inv.setItem(14, icon(Material.OAK_SIGN, "§6📢 Доска объявлений", List.of("§7Отклики и мгновенная аренда")));
        inv.setItem(16, icon(Material.PLAYER_HEAD, "§b👤 Мои аренды", List.of("§7Предметы, аренды, объявления, отклики")));

        inv.setItem(21, icon(Material.BARREL, "§d📦 Склад", List.of(
                "§7Предметов на складе: §e" + warehouseManager.count(player.getUniqueId()),
                "§7Клик — открыть"
        )));
        inv.setItem(23, icon(Material.GOLD_INGOT, "§c⚠ Штрафы", List.of(
                "§7Неоплачено: §e" + penaltyManager.unpaidCount(player.getUniqueId()),
                "§7Сумма: §e" + penaltyManager.unpaidTotal(player.getUniqueId()),
                "§7Клик — открыть"
        )));

        player.openInventory(inv);
    }

    public void openCreate(Player player) {
        Inventory inv = create(GUIType.CREATE, null, 27, title("create", "§0Сдать предмет"));

        // The held stack is cloned, so the preview in slot 13 is a separate item, and a BARRIER
        // placeholder appears when the hand holds air. The preview is only informational: the item
        // actually listed is read from the main hand again after the last chat answer.
        ItemStack inHand = player.getInventory().getItemInMainHand();
        inv.setItem(13, inHand != null && !inHand.getType().isAir()
                ? inHand.clone()
                : icon(Material.BARRIER, "§cНет предмета в руке", List.of("§7Возьмите инструмент в руку")));

        // Slots 11 and 15 are the ones handleCreateClick reacts to; slot 13 has no click action.
        inv.setItem(11, icon(Material.EMERALD, "§a📦 Сразу сдать", List.of("§7Цена и время вводятся в чат")));
        inv.setItem(15, icon(Material.OAK_SIGN, "§6📢 Создать объявление", List.of("§7Цена и время вводятся в чат")));

        player.openInventory(inv);
    }

    public void openRentals(Player player) {
        Inventory inv = create(GUIType.RENTALS, null, 54, title("rentals", "§0Доступные аренды"));
        int slot = 0;
        for (RentalListing listing : rentManager.listings()) {
            // A 54-slot inventory has no slot past 53, so listings beyond the 54th are not shown;
            // there is no paging.
            if (slot >= 54) break;
            inv.setItem(slot++, listingIcon(listing));
        }
        player.openInventory(inv);
    }

    public void openBoard(Player player) {
        Inventory inv = create(GUIType.BOARD, null, 54, title("board", "§0Доска объявлений"));
        int slot = 0;
        // Only active announcements are offered, and they are then narrowed by the configured
        // board filter.
        for (Announcement announcement : filteredAnnouncements(player, announcementManager.activeAnnouncements())) {
            if (slot >= 54) break;
            inv.setItem(slot++, announcementIcon(announcement));
        }
        player.openInventory(inv);
    }

    private List<Announcement> filteredAnnouncements(Player player, List<Announcement> source) {
        // The filter comes from config key board.default-filter (default ALL) and is upper-cased,
        // so lower-case values work. Any value not matched below, including ALL, keeps every
        // announcement. Type checks rely on Material name suffixes. For example, DIAMOND_PICKAXE
        // ends with _PICKAXE and is kept by PICKAXES, but AXES drops it because its last four
        // characters are KAXE, not _AXE.
        String filter = plugin.getConfig().getString("board.default-filter", "ALL").toUpperCase();
        return source.stream().filter(announcement -> switch (filter) {
            // ONLINE keeps announcements whose owner is online at the moment the board is built.
            case "ONLINE" -> Bukkit.getOfflinePlayer(announcement.ownerId()).isOnline();
            case "SWORDS" -> announcement.item().getType().name().endsWith("_SWORD");
            case "PICKAXES" -> announcement.item().getType().name().endsWith("_PICKAXE");
            case "AXES" -> announcement.item().getType().name().endsWith("_AXE");
            case "SHOVELS" -> announcement.item().getType().name().endsWith("_SHOVEL");
            case "HOES" -> announcement.item().getType().name().endsWith("_HOE");
            case "SPEARS" -> announcement.item().getType().name().endsWith("_SPEAR") || announcement.item().getType().name().equals("SPEAR");
            case "MACES" -> announcement.item().getType().name().equals("MACE");
            default -> true;
        }).toList();
    }

    /**
     * Detail screen for one announcement. Its id is stored in the holder so
     * handleAnnouncementClick can look it up again on click. The buttons offered depend on the
     * owner's online state when the screen opens. An online owner gives a message button in slot
     * 11 and, if instant rent is enabled, an instant-rent button in slot 15. An offline owner
     * gives a request button in slot 15.
     */
    public void openAnnouncement(Player player, Announcement announcement) {
        Inventory inv = create(GUIType.ANNOUNCEMENT, announcement.id(), 27, title("announcement", "§0Объявление"));
        inv.setItem(13, announcementIcon(announcement));

        OfflinePlayer owner = Bukkit.getOfflinePlayer(announcement.ownerId());
        if (owner.isOnline()) {
            inv.setItem(11, icon(Material.WRITABLE_BOOK, "§a💬 Написать владельцу",
                    List.of("§7Отправить владельцу уведомление")));
            if (announcementManager.isInstantRentEnabled()) {
                inv.setItem(15, icon(Material.LIGHTNING_ROD, "§e⚡ Мгновенно арендовать",
                        List.of("§7Если у вас хватает денег")));
            }
        } else {
            inv.setItem(15, icon(Material.PAPER, "§b📩 Оставить запрос",
                    List.of("§7Владелец увидит при входе")));
        }

        player.openInventory(inv);
    }

    /**
     * Four labelled sections, each with its header in the slot just before its range: direct
     * listings in 1–8, rentals held by the player in 10–17, own announcements in 19–35 and
     * incoming pending requests in 37–53. The announcement and request sections each span two
     * rows, and there is no header at slot 27.
     */
    public void openMy(Player player) {
        Inventory inv = create(GUIType.MY, null, 54, title("my", "§0Мои аренды"));

        setSection(inv, 0, Material.NAME_TAG, "§aМои прямые аренды", "§7Твои предметы, выставленные сразу");
        setSection(inv, 9, Material.IRON_PICKAXE, "§eАрендованные мной", "§7Предметы, которые ты арендовал");
        setSection(inv, 18, Material.OAK_SIGN, "§6Мои объявления", "§7Твои объявления на доске");
        setSection(inv, 36, Material.PAPER, "§bВходящие отклики", "§7Клик по отклику — принять/отклонить");

        // fillSection bounds are inclusive, so this section holds at most 8 listings. With 10 own
        // listings, only the first 8 in listings() order are shown.
        fillSection(inv, 1, 8, rentManager.listings().stream()
                .filter(listing -> listing.ownerId().equals(player.getUniqueId()))
                .map(this::listingIcon)
                .toList());

        fillSection(inv, 10, 17, rentManager.activeRentals().stream()
                .filter(rental -> rental.renterId().equals(player.getUniqueId()))
                .map(this::activeRentalIcon)
                .toList());

        // Unlike the board, this reads announcements() rather than activeAnnouncements() and
        // applies no board filter; only the owner match narrows it.
        fillSection(inv, 19, 35, announcementManager.announcements().stream()
                .filter(announcement -> announcement.ownerId().equals(player.getUniqueId()))
                .map(this::announcementIcon)
                .toList());

        fillSection(inv, 37, 53, requestManager.pendingForOwner(player.getUniqueId())
                .stream()
                .map(this::requestIcon)
                .toList());

        player.openInventory(inv);
    }

    /**
     * Accept/decline screen for one request. The request id rides in the holder, and slots 11 and
     * 15 match handleRequestClick.
     */
    public void openRequest(Player player, RentalRequest request) {
        Inventory inv = create(GUIType.REQUEST, request.id(), 27, title("request", "§0Отклик"));
        inv.setItem(13, requestIcon(request));
        inv.setItem(11, icon(Material.LIME_WOOL, "§aПринять", List.of("§7Выдать предмет в аренду")));
        inv.setItem(15, icon(Material.RED_WOOL, "§cОтклонить", List.of("§7Отказать игроку")));
        player.openInventory(inv);
    }

    /**
     * Each icon carries a warehouse-id lore line that handleWarehouseClick reads back to withdraw
     * that entry.
     */
    public void openWarehouse(Player player) {
        Inventory inv = create(GUIType.WAREHOUSE, null, 54, title("warehouse", "§0Склад"));
        int slot = 0;
        for (WarehouseItem item : warehouseManager.items(player.getUniqueId())) {
            if (slot >= 54) break;
            inv.setItem(slot++, warehouseIcon(item));
        }
        player.openInventory(inv);
    }

    /**
     * Each icon carries a penalty-id lore line that handlePenaltiesClick reads back to pay that
     * penalty.
     */
    public void openPenalties(Player player) {
        Inventory inv = create(GUIType.PENALTIES, null, 54, title("penalties", "§0Штрафы"));
        int slot = 0;
        for (PenaltyRecord penalty : penaltyManager.penalties(player.getUniqueId())) {
            if (slot >= 54) break;
            inv.setItem(slot++, penaltyIcon(penalty));
        }
        player.openInventory(inv);
    }

    /**
     * Only inventories made through create() have a GUIHolder, so clicks in other inventories pass
     * through untouched. For these menus every click is cancelled first, before the player check,
     * so no item can be taken out or moved in, whichever handler runs and whether or not it does
     * anything.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof GUIHolder holder)) {
            return;
        }
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Fixed-layout screens get the raw slot, which numbers top-inventory slots first, so
        // clicks in the player's own inventory below get higher numbers and match no button. List
        // screens get the clicked stack instead, because their entries are identified by the id in
        // the lore, not by position. ANNOUNCEMENT and REQUEST also pass the id stored in the
        // holder.
        switch (holder.type()) {
            case MAIN -> handleMainClick(player, event.getRawSlot());
            case CREATE -> handleCreateClick(player, event.getRawSlot());
            case RENTALS -> handleRentalsClick(player, event.getCurrentItem());
            case BOARD -> handleBoardClick(player, event.getCurrentItem());
            case ANNOUNCEMENT -> handleAnnouncementClick(player, holder.id(), event.getRawSlot());
            case MY -> handleMyClick(player, event.getCurrentItem());
            case REQUEST -> handleRequestClick(player, holder.id(), event.getRawSlot());
            case WAREHOUSE -> handleWarehouseClick(player, event.getCurrentItem());
            case PENALTIES -> handlePenaltiesClick(player, event.getCurrentItem());
            default -> {
            }
        }
    }

    /**
     * Slot numbers mirror the layout built in openMain; any other slot is ignored.
     */
    private void handleMainClick(Player player, int slot) {
        if (slot == 10) openCreate(player);
        else if (slot == 12) openRentals(player);
        else if (slot == 14) openBoard(player);
        else if (slot == 16) openMy(player);
        else if (slot == 21) openWarehouse(player);
        else if (slot == 23) openPenalties(player);
    }

    private void handleCreateClick(Player player, int slot) {
        if (slot == 11) {
            askPriceAndTime(player, false);
        } else if (slot == 15) {
            askPriceAndTime(player, true);
        }
    }

    /**
     * Runs a chain of four chat prompts: price, deposit, extension flag, then duration. Each
     * answer's callback registers the next prompt, so they are asked strictly in this order. A
     * price or deposit that Double.parseDouble rejects stops the chain with a message, and nothing
     * is created. The announcement flag picks whether the result becomes an announcement or a
     * direct listing.
     */
    private void askPriceAndTime(Player player, boolean announcement) {
        chatInputManager.await(player, "§eВведите цену аренды:", priceText -> {
            double price;
            try {
                price = Double.parseDouble(priceText);
            } catch (NumberFormatException exception) {
                player.sendMessage(Text.prefixed("§cНекорректная цена."));
                return;
            }

            chatInputManager.await(player, "§eВведите залог (0 если не нужен):", depositText -> {
                double deposit;
                try {
                    deposit = Double.parseDouble(depositText);
                } catch (NumberFormatException exception) {
                    player.sendMessage(Text.prefixed("§cНекорректный залог."));
                    return;
                }

                chatInputManager.await(player, "§eРазрешить продление? да/нет:", extendText -> {
                    // Only da, yes or y, in any letter case, enable extension; every other answer,
                    // including a typo, means no.
                    boolean extension = extendText.equalsIgnoreCase("да")
                            || extendText.equalsIgnoreCase("yes")
                            || extendText.equalsIgnoreCase("y");

                    chatInputManager.await(player, "§eВведите время аренды (например 30m, 2h, 1d):", timeText -> {
                        try {
                            // The item is taken from the main hand now, after the last answer, not
                            // from the preview shown in openCreate, so switching the held item
                            // during the prompts changes what gets listed. NumberFormatException
                            // is a subclass of IllegalArgumentException. The catch below therefore
                            // reports any such exception, whether from TimeUtil or from the create
                            // calls, using its message as the chat text.
                            long duration = TimeUtil.parseToMillis(timeText);

                            if (announcement) {
                                String id = announcementManager.create(player, player.getInventory().getItemInMainHand(), price, deposit, duration, extension);
                                player.sendMessage(Text.prefixed("§aСоздано объявление §e" + id + "§a."));
                            } else {
                                String id = rentManager.createDirectListing(player, player.getInventory().getItemInMainHand(), price, deposit, duration, extension);
                                player.sendMessage(Text.prefixed("§aСоздана прямая аренда §e" + id + "§a."));
                            }
                        } catch (IllegalArgumentException exception) {
                            player.sendMessage(Text.prefixed("§c" + exception.getMessage()));
                        }
                    });
                });
            });
        });
    }

    /**
     * Renting is attempted straight from the clicked icon. The list is reopened only when
     * rentListing returns true, so on failure the current view stays open.
     */
    private void handleRentalsClick(Player player, ItemStack item) {
        readId(item, "rent-id").ifPresent(id -> {
            if (rentManager.rentListing(player, id)) {
                openRentals(player);
            }
        });
    }

    /**
     * The id is looked up again because the announcement may have gone since the board was drawn.
     * If find comes back empty, the click does nothing.
     */
    private void handleBoardClick(Player player, ItemStack item) {
        readId(item, "announcement-id")
                .flatMap(announcementManager::find)
                .ifPresent(announcement -> openAnnouncement(player, announcement));
    }

    /**
     * Re-checks the announcement at click time rather than trusting the screen. It must still
     * exist, still be ACTIVE, and not belong to the clicking player; otherwise the screen is
     * closed, or for the owner replaced by the My screen.
     */
    private void handleAnnouncementClick(Player player, String announcementId, int slot) {
        Optional<Announcement> opt = announcementManager.find(announcementId);
        if (opt.isEmpty()) {
            player.sendMessage(Text.prefixed("§cОбъявление не найдено."));
            player.closeInventory();
            return;
        }

        Announcement announcement = opt.get();

        if (announcement.status() != AnnouncementStatus.ACTIVE) {
            player.sendMessage(Text.prefixed("§cОбъявление неактивно."));
            player.closeInventory();
            return;
        }

        if (announcement.ownerId().equals(player.getUniqueId())) {
            player.sendMessage(Text.prefixed("§eЭто твоё объявление. Входящие отклики доступны в §6/rent my§e."));
            openMy(player);
            return;
        }

        // Slot 11 notifies the owner only if they are online now. If they went offline after the
        // screen opened, nothing is sent, but the menu still closes.
        if (slot == 11) {
            Player owner = Bukkit.getPlayer(announcement.ownerId());
            if (owner != null) {
                ClickableMessages.sendAnnouncementResponse(owner, player.getName(), announcement.id());
                player.sendMessage(Text.prefixed("§aСообщение владельцу отправлено."));
            }
            player.closeInventory();
            return;
        }

        // Online state and the instant-rent setting are checked again here. A slot-15 click
        // becomes an instant rental only if both still hold; otherwise it creates a request, which
        // is also what an offline owner's slot 15 offers.
        if (slot == 15) {
            Player owner = Bukkit.getPlayer(announcement.ownerId());

            if (owner != null && announcementManager.isInstantRentEnabled()) {
                // Payment comes first. The rental is started only when chargeRental returns true,
                // so a failed charge skips startRental and the close and removal calls below.
                boolean charged = rentManager.chargeRental(
                        player,
                        announcement.ownerId(),
                        announcement.ownerName(),
                        announcement.price(),
                        announcement.deposit()
                );

                if (!charged) {
                    player.sendMessage(Text.prefixed("§cНедостаточно валюты для аренды."));
                    player.closeInventory();
                    return;
                }

                rentManager.startRental(
                        announcement.ownerId(),
                        announcement.ownerName(),
                        player,
                        announcement.item(),
                        announcement.price(),
                        announcement.deposit(),
                        announcement.durationMillis(),
                        announcement.id(),
                        announcement.extensionAllowed()
                );

                // The announcement is closed and then removed by id, only on the instant path and
                // only after the rental has started.
                announcementManager.close(announcement.id());
                announcementManager.removeClosed(announcement.id());
            } else {
                try {
                    String id = requestManager.create(player, announcement);
                    player.sendMessage(Text.prefixed("§aОтклик создан: §e" + id));
                } catch (IllegalArgumentException e) {
                    player.sendMessage(Text.prefixed("§c" + e.getMessage()));
                }
            }

            player.closeInventory();
        }
    }

    /**
     * An icon from openMy carries either an active-id or a request-id line, so at most one of the
     * two lookups below matches. Headers, own listings and own announcements carry neither key
     * read here, so clicking them does nothing.
     */
    private void handleMyClick(Player player, ItemStack item) {
        readId(item, "active-id").ifPresent(id -> {
            // extendRental is called for every rented-item click, then the screen is rebuilt so
            // the remaining time shown is current.
            rentManager.extendRental(player, id);
            openMy(player);
        });

        readId(item, "request-id")
                .flatMap(requestManager::find)
                .ifPresent(request -> openRequest(player, request));
    }

    /**
     * Acts on the id stored in the holder. Whatever accept or reject does, the player is returned
     * to a rebuilt My screen.
     */
    private void handleRequestClick(Player player, String requestId, int slot) {
        if (slot == 11) {
            requestManager.accept(player, requestId);
            openMy(player);
        } else if (slot == 15) {
            requestManager.reject(player, requestId);
            openMy(player);
        }
    }

    /**
     * The list is rebuilt after withdraw, so the shown entries match the warehouse as it now
     * stands.
     */
    private void handleWarehouseClick(Player player, ItemStack item) {
        readId(item, "warehouse-id").ifPresent(id -> {
            warehouseManager.withdraw(player, id);
            openWarehouse(player);
        });
    }

    /**
     * A click on any penalty icon, paid or not, calls pay. The screen is then rebuilt to show the
     * current paid state.
     */
    private void handlePenaltiesClick(Player player, ItemStack item) {
        readId(item, "penalty-id").ifPresent(id -> {
            penaltyManager.pay(player, id);
            openPenalties(player);
        });
    }

    /**
     * The GUIHolder is the only marker onClick uses to recognise these menus, so every menu has to
     * be created through here.
     */
    private Inventory create(GUIType type, String id, int size, String title) {
        return Bukkit.createInventory(new GUIHolder(type, id), size, title);
    }

    private void setSection(Inventory inv, int slot, Material material, String name, String lore) {
        inv.setItem(slot, icon(material, name, List.of(lore)));
    }

    /**
     * Places items from slot from to slot to, both inclusive, and drops the rest. An empty list
     * leaves the range blank.
     */
    private void fillSection(Inventory inv, int from, int to, List<ItemStack> items) {
        int slot = from;
        for (ItemStack item : items) {
            if (slot > to) break;
            inv.setItem(slot++, item);
        }
    }

    /**
     * Adds the listing's details below any existing lore on the stack returned by listing.item()
     * and returns that same stack. The hidden rent-id line is what handleRentalsClick finds
     * through readId, so its §8rent-id: prefix must match the key passed there.
     */
    private ItemStack listingIcon(RentalListing listing) {
        ItemStack item = listing.item();
        ItemMeta meta = item.getItemMeta();

        List<String> lore = lore(meta);
        lore.add("§8rent-id:" + listing.id());
        lore.add("§7Владелец: §e" + listing.ownerName());
        lore.add("§7Цена: §a" + listing.price());
        lore.add("§7Залог: §a" + listing.deposit());
        lore.add("§7Продление: " + (listing.extensionAllowed() ? "§aразрешено" : "§cзапрещено"));
        lore.add("§7Время: §b" + TimeUtil.formatDuration(listing.durationMillis()));
        lore.add("§eКлик — арендовать");

        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Follows the same pattern, with an announcement-id line read by handleBoardClick. The owner's
     * online status is looked up each time the icon is built, so it reflects the moment the screen
     * opens.
     */
    private ItemStack announcementIcon(Announcement announcement) {
        ItemStack item = announcement.item();
        ItemMeta meta = item.getItemMeta();

        List<String> lore = lore(meta);
        OfflinePlayer owner = Bukkit.getOfflinePlayer(announcement.ownerId());

        lore.add("§8announcement-id:" + announcement.id());
        lore.add("§7Владелец: §e" + announcement.ownerName());
        lore.add("§7Статус игрока: " + (owner.isOnline() ? "§a🟢 Онлайн" : "§c🔴 Оффлайн"));
        lore.add("§7Статус объявления: §e" + announcement.status().name());
        lore.add("§7Цена: §a" + announcement.price());
        lore.add("§7Залог: §a" + announcement.deposit());
        lore.add("§7Продление: " + (announcement.extensionAllowed() ? "§aразрешено" : "§cзапрещено"));
        lore.add("§7Время: §b" + TimeUtil.formatDuration(announcement.durationMillis()));
        lore.add("§eКлик — открыть");

        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Unlike the other stack-based icons, this one adds no HIDE_ATTRIBUTES flag, and the active-id
     * line comes last. readId scans every line, so the id's position does not matter. Remaining
     * time is formatted from endAt at build time and does not update while the menu is open.
     */
    private ItemStack activeRentalIcon(ActiveRental rental) {
        ItemStack item = rental.item();
        ItemMeta meta = item.getItemMeta();
        List<String> lore = lore(meta);

        lore.add("§7Владелец: §e" + rental.ownerName());
        lore.add("§7Залог: §a" + rental.deposit());
        lore.add("§7Продление: " + (rental.extensionAllowed() ? "§aклик — продлить" : "§cзапрещено"));
        lore.add("§7Осталось: §b" + TimeUtil.formatRemaining(rental.endAt()));
        lore.add("§8active-id:" + rental.id());

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Built from a fresh PAPER stack, so the lore contains only these lines. The request-id line
     * is read by handleMyClick.
     */
    private ItemStack requestIcon(RentalRequest request) {
        return icon(
                Material.PAPER,
                "§bОтклик от " + request.requesterName(),
                List.of(
                        "§8request-id:" + request.id(),
                        "§7Объявление: §e" + request.announcementId(),
                        "§7Статус: §e" + request.status().name(),
                        "§eКлик — открыть"
                )
        );
    }

    private ItemStack warehouseIcon(WarehouseItem warehouseItem) {
        ItemStack item = warehouseItem.item();
        ItemMeta meta = item.getItemMeta();
        List<String> lore = lore(meta);

        lore.add("§8warehouse-id:" + warehouseItem.id());
        lore.add("§7Причина: §e" + warehouseItem.reason());
        lore.add("§eКлик — забрать в инвентарь");

        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The dye colour and the last lore line switch on paid: lime and an already-paid note, or red
     * and the click-to-pay hint. The amount is formatted by the penalty manager.
     */
    private ItemStack penaltyIcon(PenaltyRecord penalty) {
        Material material = penalty.paid() ? Material.LIME_DYE : Material.RED_DYE;
        String status = penalty.paid() ? "§aОплачен" : "§cНе оплачен";

        return icon(
                material,
                "§cШтраф " + penalty.id(),
                List.of(
                        "§8penalty-id:" + penalty.id(),
                        "§7Аренда: §e" + penalty.rentalId(),
                        "§7Причина: §e" + penalty.reason(),
                        "§7Сумма: §e" + penaltyManager.format(penalty.amount()),
                        "§7Статус: " + status,
                        penalty.paid() ? "§7Уже оплачен" : "§eКлик — оплатить"
                )
        );
    }

    /**
     * Generic button: a new stack of the material with its name and lore set and attribute
     * tooltips hidden.
     */
    private ItemStack icon(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns a mutable copy of the item's existing lore, or an empty list when there is none, so
     * callers can append to it. A separator line is added only after existing lore, so an item
     * without lore starts directly with the appended details.
     */
    private List<String> lore(ItemMeta meta) {
        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore())
                : new ArrayList<>();
        if (!lore.isEmpty()) {
            lore.add("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        }
        return lore;
    }

    // Icons carry their id in a hidden "§8<key>:<id>" lore line
    private Optional<String> readId(ItemStack item, String key) {
        // Null or meta-less stacks, such as empty slots, yield no id.
        if (item == null || !item.hasItemMeta()) {
            return Optional.empty();
        }

        ItemMeta meta = item.getItemMeta();
        if (!meta.hasLore() || meta.getLore() == null) {
            return Optional.empty();
        }

        // Returns the text after the prefix on the first matching line, so the id runs to the end
        // of that line. For example, key rent-id and line §8rent-id:abc give abc.
        return meta.getLore().stream()
                .filter(line -> line.startsWith("§8" + key + ":"))
                .map(line -> line.substring(("§8" + key + ":").length()))
                .findFirst();
    }

    /**
     * Menu titles can be overridden under gui.titles.<key> in the plugin config; the given
     * fallback is used when that key is absent.
     */
    private String title(String key, String fallback) {
        return plugin.getConfig().getString("gui.titles." + key, fallback);
    }
}
