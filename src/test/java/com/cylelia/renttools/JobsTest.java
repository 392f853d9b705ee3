/*
 * Plays each plugin feature end to end through console lines in a fresh temporary folder, then
 * checks chat output, inventories, world entities and the YAML files the plugin writes. Most tests
 * build on three helpers: listed puts Alice's pickaxe up for direct rent, rented has Bob rent it,
 * and announce posts the held item on the board. Ids are read back with Fixture.id, so each check
 * uses the newest id printed at that point.
 */
package com.cylelia.renttools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylelia.renttools.util.ItemSerializer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// One test a job of shared/jobs.md, played through the stand-in server's console
class JobsTest {

    @TempDir
    Path dir;

    // Alice lists the tool in her first slot; Bob joins with currency
    static Fixture listed(Fixture f, String create, int ore) {
        // The create arguments are price, duration, then an optional deposit and extension flag;
        // with no currency setting, diamond ore is the money.
        return f.run("join Alice", "join Bob", "give Alice IRON_PICKAXE", "Alice /rent create " + create, "give Bob DIAMOND_ORE " + ore);
    }

    static Fixture rented(Fixture f, String create, int ore) {
        // Bob takes the first listing from the list screen and ends on his own rentals screen,
        // which later steps click.
        return listed(f, create, ore).run("Bob /rent list", "click Bob 0", "Bob /rent my");
    }

    static Fixture announce(Fixture f, String owner, String price) {
        // Menu slot 10 opens the create menu and 15 starts an announcement for the held item; the
        // chat answers are price, deposit 0, нет for no extension, and one hour.
        return f.run(owner + " /rent", "click " + owner + " 10", "click " + owner + " 15", owner + " " + price, owner + " 0", owner + " нет", owner + " 1h");
    }

    /**
     * Log records are caught only while the plugin starts without Vault. Deleting rentals.yml
     * after a listing and finding it again, with the listing id, after stop shows that state is
     * written at shutdown.
     */
    @Test
    void startWritesFilesAndStopSaves() throws Exception {
        List<String> warnings = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("RentTools").addHandler(handler);
        Fixture f = new Fixture(dir, false, "");
        Logger.getLogger("RentTools").removeHandler(handler);
        for (String name : List.of("config.yml", "enchant-penalties.yml", "item-penalties.yml", "rentals.yml", "announcements.yml",
                "requests.yml", "pending-deliveries.yml", "warehouse.yml", "penalties.yml", "reputation.yml", "blacklist.yml", "logs.yml")) {
            assertTrue(Files.exists(f.data().resolve(name)), name);
        }
        assertTrue(warnings.stream().anyMatch(warning -> warning.contains("Vault economy was not found")));
        f.run("join Alice", "give Alice IRON_PICKAXE", "Alice /rent create 5 1h");
        Files.delete(f.data().resolve("rentals.yml"));
        f.server.stop();
        assertTrue(f.file("rentals.yml").contains(f.id("rent")));
    }

    /**
     * With Vault absent and require-when-enabled on, the plugin ends up disabled, so the server
     * refuses its command.
     */
    @Test
    void requiredVaultMissingDisablesThePlugin() throws Exception {
        Fixture f = new Fixture(dir, false, "vault:\n  require-when-enabled: true\n");
        f.run("join Alice", "Alice /rent");
        f.saw("[Alice] Cannot execute command 'rent': the plugin is disabled.");
    }

    /**
     * The opening menu reports zero stored items and zero unpaid fines. Each slot is clicked from
     * a freshly opened menu with the output cleared, so the title check sees only that click's
     * screen.
     */
    @Test
    void mainMenuOpensEachScreen() throws Exception {
        Fixture f = new Fixture(dir, "").run("join Alice", "Alice /rent");
        f.saw("Предметов на складе: 0", "Неоплачено: 0");
        Map.of(10, "Сдать предмет", 12, "Доступные аренды", 14, "Доска объявлений", 16, "Мои аренды", 21, "Склад", 23, "Штрафы")
                .forEach((slot, title) -> {
                    f.run("Alice /rent");
                    f.clear();
                    f.run("click Alice " + slot);
                    f.saw("[Alice] " + title);
                });
    }

    /**
     * PAPER is refused. With the pickaxe in hand, a bad price, an unparsable duration and 8d past
     * the maximum all fail and leave the item in place; only the last command takes it and stores
     * deposit 2 and extension on.
     */
    @Test
    void createByCommandStoresListingOrRefuses() throws Exception {
        Fixture f = new Fixture(dir, "").run("join Alice", "give Alice PAPER", "Alice /rent create 5 1h");
        f.saw("Можно сдавать только мечи");
        f.run("give Alice IRON_PICKAXE", "hold Alice 1", "Alice /rent create abc 1h", "Alice /rent create 5 soon",
                "Alice /rent create 5 8d", "Alice /rent create 5 1h 2 true");
        f.saw("Некорректная цена.", "Некорректное время", "Срок аренды превышает максимум.", "Создана прямая аренда");
        assertEquals(0, f.count("Alice", Material.IRON_PICKAXE));
        String rentals = f.file("rentals.yml");
        assertTrue(rentals.contains(f.id("rent")) && rentals.contains("deposit: 2.0") && rentals.contains("extension-allowed: true"), rentals);
    }

    /**
     * Slot 11 of the create menu starts a direct listing, and да turns extension on. The
     * announcement answered with cancel keeps the stone axe, which announce then posts at price 3.
     */
    @Test
    void createMenuMakesListingAndAnnouncementFromChat() throws Exception {
        Fixture f = new Fixture(dir, "").run("join Alice", "give Alice IRON_AXE", "give Alice STONE_AXE", "Alice /rent",
                "click Alice 10", "click Alice 11", "Alice 4", "Alice 1", "Alice да", "Alice 2h");
        f.saw("Создана прямая аренда");
        f.run("hold Alice 1", "Alice /rent", "click Alice 10", "click Alice 15", "Alice 3", "Alice cancel");
        f.saw("Ввод отменён.");
        announce(f, "Alice", "3");
        f.saw("Создано объявление");
        assertEquals(0, f.count("Alice", Material.IRON_AXE) + f.count("Alice", Material.STONE_AXE));
        assertTrue(f.file("rentals.yml").contains("extension-allowed: true"));
        assertTrue(f.file("announcements.yml").contains("price: 3.0"));
    }

    /**
     * Price 5 and deposit 3 come out of Bob's 10 ore: Alice gets 5 and Bob keeps 10 − 5 − 3 = 2.
     * The rented pickaxe carries the new active id under renttools:active_rental_id.
     */
    @Test
    void rentingPaysOwnerTakesDepositAndMarksItem() throws Exception {
        Fixture f = rented(new Fixture(dir, ""), "5 1h 3", 10);
        assertEquals(5, f.count("Alice", Material.DIAMOND_ORE));
        assertEquals(2, f.count("Bob", Material.DIAMOND_ORE));
        ItemStack rented = f.find("Bob", Material.IRON_PICKAXE);
        assertEquals(f.id("active"), rented.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey("renttools", "active_rental_id"), PersistentDataType.STRING));
    }

    /**
     * With the default filter set to swords, Alice posts an axe and then a sword; Bob's board
     * shows the sword first and nothing after it.
     */
    @Test
    void boardShowsWhatTheFilterAllowsAndOpensAnnouncement() throws Exception {
        Fixture f = new Fixture(dir, "board:\n  default-filter: SWORDS\n").run("join Alice", "join Bob", "give Alice IRON_AXE", "give Alice IRON_SWORD");
        announce(f, "Alice", "1");
        announce(f.run("hold Alice 1"), "Alice", "1");
        f.run("Bob /rent board");
        assertEquals(Material.IRON_SWORD, f.top("Bob").getItem(0).getType());
        assertNull(f.top("Bob").getItem(1));
        f.run("click Bob 0");
        f.saw("[Bob] Объявление");
    }

    /**
     * On the announcement screen, slot 11 notifies the online owner, while slot 15 rents at once:
     * Bob gets the sword, Alice the price of 2, and the announcement is removed.
     */
    @Test
    void announcementScreenWritesToOwnerOrRentsAtOnce() throws Exception {
        Fixture f = new Fixture(dir, "").run("join Alice", "join Bob", "give Alice IRON_SWORD", "give Bob DIAMOND_ORE 5");
        announce(f, "Alice", "2").run("Bob /rent board", "click Bob 0", "click Bob 11");
        f.saw("[Alice] [RentTools] Игрок Bob откликнулся на твоё объявление аренды! " + f.id("ann"), "[Bob] [RentTools] Сообщение владельцу отправлено.");
        f.run("Bob /rent board", "click Bob 0", "click Bob 15");
        assertEquals(1, f.count("Bob", Material.IRON_SWORD));
        assertEquals(2, f.count("Alice", Material.DIAMOND_ORE));
        assertFalse(f.file("announcements.yml").contains(f.id("ann")));
    }

    /**
     * With Alice offline, slot 15 files a response instead of renting, and she hears of both when
     * she joins. Accepting one (slot 37, then 11) charges Bob 2, gives him the sword, rejects Carl
     * and removes the announcement.
     */
    @Test
    void acceptedRequestStartsRentalAndRejectsTheOthers() throws Exception {
        Fixture f = new Fixture(dir, "").run("join Alice", "join Bob", "join Carl", "give Alice IRON_SWORD", "give Bob DIAMOND_ORE 5");
        announce(f, "Alice", "2").run("quit Alice", "Bob /rent board", "click Bob 0", "click Bob 15", "Carl /rent board", "click Carl 0", "click Carl 15", "join Alice");
        f.saw("[Alice] [RentTools] У вас входящих откликов на аренду: 2");
        f.run("Alice /rent my", "click Alice 37", "click Alice 11");
        assertEquals(1, f.count("Bob", Material.IRON_SWORD));
        assertEquals(2, f.count("Alice", Material.DIAMOND_ORE));
        f.saw("[Carl] [RentTools] Объявление " + f.id("ann") + " закрыто, ваш отклик отклонён.", "[Bob] [RentTools] Ваш отклик на объявление");
        assertFalse(f.file("announcements.yml").contains(f.id("ann")));
    }

    /**
     * Bob's screen shows the rented pickaxe at slot 10. Clicking it extends the rental by its
     * hour, so the remaining time prints as 1 ч 59 мин plus seconds, which the substring check
     * accepts.
     */
    @Test
    void myRentalsShowsSectionsAndClickExtends() throws Exception {
        Fixture f = rented(new Fixture(dir, ""), "1 1h 0 true", 2).run("give Alice IRON_AXE", "hold Alice 1", "Alice /rent create 1 1h", "Alice /rent my");
        assertEquals(Material.IRON_AXE, f.top("Alice").getItem(1).getType());
        f.run("Bob /rent my");
        assertEquals(Material.IRON_PICKAXE, f.top("Bob").getItem(10).getType());
        f.run("click Bob 10");
        f.saw("[Bob] [RentTools] Аренда продлена на 1 ч.", "Осталось: 1 ч 59 мин");
    }

    /**
     * Bob rents the pickaxe (extension on) and the axe (off) at 1 ore each. Only the pickaxe
     * extends, and the extension charges the price again, so Alice holds 1 + 1 + 1 = 3.
     */
    @Test
    void extendMovesTheEndOnlyWhenAllowed() throws Exception {
        Fixture f = rented(new Fixture(dir, ""), "1 1h 0 true", 3);
        String allowed = f.id("active");
        f.run("give Alice IRON_AXE", "hold Alice 1", "Alice /rent create 1 1h", "Bob /rent list", "click Bob 0", "Bob /rent my");
        f.run("Bob /rent extend " + f.id("active"));
        f.saw("[Bob] [RentTools] Владелец не разрешил продление этой аренды.");
        f.run("Bob /rent extend " + allowed, "Bob /rent my");
        f.saw("[Bob] [RentTools] Аренда продлена на 1 ч.", "Осталось: 1 ч 59 мин");
        assertEquals(3, f.count("Alice", Material.DIAMOND_ORE));
    }

    /**
     * A one-second rental with deposit 2 leaves Bob at 0 ore. Once it has expired and the check
     * runs, the pickaxe returns to Alice without its plugin data and Bob gets his deposit back. In
     * the second round Bob is offline at expiry, so Alice gets the pickaxe only after he rejoins.
     */
    @Test
    void expiredRentalGoesBackToOwnerAndDepositToRenter() throws Exception {
        Fixture f = rented(new Fixture(dir, "rentals:\n  check-period-ticks: 1\n"), "1 1s 2", 3);
        assertEquals(0, f.count("Bob", Material.DIAMOND_ORE));
        Thread.sleep(1100);
        f.ticks(2);
        assertNull(f.find("Bob", Material.IRON_PICKAXE));
        assertTrue(f.find("Alice", Material.IRON_PICKAXE).getItemMeta().getPersistentDataContainer().getKeys().isEmpty());
        assertEquals(2, f.count("Bob", Material.DIAMOND_ORE));
        f.saw("[Bob] [RentTools] Аренда предмета", "[Alice] [RentTools] Ваш предмет вернулся после аренды");
        assertTrue(f.file("reputation.yml").contains("successful-rentals: 1"));
        assertTrue(f.file("logs.yml").contains("rental-completed"));
        f.run("hold Alice 1", "Alice /rent create 1 1s", "Bob /rent list", "click Bob 0", "quit Bob");
        Thread.sleep(1100);
        f.ticks(2);
        assertNull(f.find("Alice", Material.IRON_PICKAXE));
        f.run("join Bob").ticks(2);
        assertEquals(1, f.count("Alice", Material.IRON_PICKAXE));
        assertNull(f.find("Bob", Material.IRON_PICKAXE));
    }

    /**
     * A free three-second rental with warnings configured at 2 and 1 seconds before the end; after
     * 20 ticks Bob must have seen a warning naming the rental.
     */
    @Test
    void renterIsWarnedBeforeTheEnd() throws Exception {
        Fixture f = rented(new Fixture(dir, "rentals:\n  warning-seconds: [2, 1]\n"), "0 3s", 0);
        f.ticks(20);
        f.saw("[Bob] [RentTools] Аренда " + f.id("active") + " закончится через");
    }

    /**
     * Bob's UUID follows the offline-mode name scheme, so the delivery written before start is
     * his. When he rejoins after Alice has responded to his announcement, he gets the axe and
     * notices about his active rental, the response and the unpaid fine.
     */
    @Test
    void joinDeliversPendingAndAnnouncesRentalsRequestsAndFines() throws Exception {
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("plugins/RentTools"));
        Files.writeString(dir.resolve("plugins/RentTools/pending-deliveries.yml"), "deliveries:\n  d1:\n    player-id: " + bob
                + "\n    player-name: Bob\n    item: " + ItemSerializer.toBase64(new ItemStack(Material.IRON_AXE))
                + "\n    reason: Подарок\n    created-at: 0\n");
        Fixture f = rented(new Fixture(dir, ""), "0 1h", 0).run("op Alice", "Alice /rent admin fine Bob 2", "give Bob STONE_SWORD");
        announce(f.run("hold Bob 2"), "Bob", "1").run("quit Bob", "Alice /rent board", "click Alice 0", "click Alice 15", "join Bob");
        f.saw("[Bob] [RentTools] Получен предмет: Подарок", "[Bob] [RentTools] У вас активных аренд: 1.",
                "[Bob] [RentTools] У вас входящих откликов на аренду: 1.", "[Bob] [RentTools] У тебя неоплаченных штрафов: 1");
        assertEquals(1, f.count("Bob", Material.IRON_AXE));
    }

    /**
     * Dropping the pickaxe is refused and spawns nothing. The moves into the open chest must give
     * the container message four times; splitting with limit -1 counts every occurrence. Once the
     * chest is closed, Bob holds exactly one pickaxe.
     */
    @Test
    void rentedItemCannotLeaveTheRenter() throws Exception {
        Fixture f = rented(new Fixture(dir, ""), "0 1h", 0).run("drop Bob", "chest Bob", "click Bob 27 shift", "click Bob 0 key1",
                "click Bob 27", "click Bob 0", "drag Bob 0");
        f.saw("[Bob] [RentTools] Нельзя выбрасывать арендованный предмет.");
        assertEquals(4, f.log().split("Нельзя перемещать арендованный предмет в контейнеры", -1).length - 1);
        assertTrue(f.server.getWorlds().get(0).getEntities().isEmpty());
        assertNull(f.top("Bob").getItem(0));
        f.player("Bob").closeInventory();
        assertEquals(1, f.count("Bob", Material.IRON_PICKAXE));
    }

    /**
     * Bob pays 3 of his 323 ore, dies, and the 255 fine is taken at once: Alice ends with 3 + 255,
     * and the remaining 65 ore lies on the ground. On the second death Bob has no ore left, so the
     * fine stays unpaid and Alice gains only 3.
     */
    @Test
    void deathWithRentedItemFinesRenterAtOnceOrLeavesTheFineUnpaid() throws Exception {
        Fixture f = new Fixture(dir, "").run("join Alice", "join Bob", "give Alice DIAMOND_SWORD sharpness=7", "give Alice DIAMOND_SWORD sharpness=7",
                "Alice /rent create 1 1h 2", "give Bob DIAMOND_ORE 323", "Bob /rent list", "click Bob 0", "Bob /rent my", "die Bob");
        f.saw("[Bob] [RentTools] Ты умер с арендованным предметом. Предмет утерян, штраф 255 алмазной руды списан.",
                "[Alice] [RentTools] Арендатор Bob умер с вашим арендованным предметом.");
        assertEquals(3 + 255, f.count("Alice", Material.DIAMOND_ORE));
        assertEquals(323 - 3 - 255, f.server.getWorlds().get(0).getEntities().stream().mapToInt(item -> ((Item) item).getItemStack().getAmount()).sum());
        assertFalse(f.file("rentals.yml").contains(f.id("active")));
        assertTrue(f.file("reputation.yml").contains("lost-rentals: 1"));
        f.run("hold Alice 1", "Alice /rent create 1 1h 2", "give Bob DIAMOND_ORE 3", "Bob /rent list", "click Bob 0", "die Bob");
        f.saw("[Bob] [RentTools] Ты умер с арендованным предметом. Предмет утерян, начислен штраф 255 алмазной руды");
        assertEquals(3 + 255 + 3, f.count("Alice", Material.DIAMOND_ORE));
        assertTrue(f.file("penalties.yml").contains("paid: false"));
    }

    /**
     * A fine of 3 cannot be paid with no ore. Once Bob has 3 ore, a second click pays Alice and
     * turns the slot into lime dye.
     */
    @Test
    void fineIsPaidToOwnerOrRefused() throws Exception {
        Fixture f = new Fixture(dir, "").run("join Alice", "join Bob", "op Alice", "Alice /rent admin fine Bob 3", "Bob /rent fines", "click Bob 0");
        f.saw("[Bob] [RentTools] Не удалось оплатить штраф. Не хватает валюты.");
        f.run("give Bob DIAMOND_ORE 3", "click Bob 0");
        f.saw("[Bob] [RentTools] Штраф оплачен: 3 алмазной руды");
        assertEquals(3, f.count("Alice", Material.DIAMOND_ORE));
        assertEquals(Material.LIME_DYE, f.top("Bob").getItem(0).getType());
    }

    /**
     * Bob's payment of 2 goes to offline Alice's warehouse. Thirty-six swords fill every main
     * inventory slot, so withdrawal is refused until slot 0 is emptied.
     */
    @Test
    void warehouseItemIsWithdrawnWhenItFits() throws Exception {
        Fixture f = listed(new Fixture(dir, ""), "2 1h", 2).run("quit Alice", "Bob /rent list", "click Bob 0", "join Alice");
        for (int slot = 0; slot < 36; slot++) {
            f.run("give Alice IRON_SWORD");
        }
        f.run("Alice /rent склад", "click Alice 0");
        f.saw("[Alice] [RentTools] В инвентаре нет места для этого предмета.");
        f.player("Alice").getInventory().setItem(0, null);
        f.run("click Alice 0");
        f.saw("[Alice] [RentTools] Предмет забран со склада.");
        assertEquals(2, f.count("Alice", Material.DIAMOND_ORE));
    }

    /**
     * Bob can cancel neither an unknown id nor Alice's listing, while Alice's own cancel returns
     * her pickaxe. After an operator cancels her announcement, its item appears in her warehouse.
     */
    @Test
    void cancelReturnsTheItemToItsOwnerAndAdminsCancelAny() throws Exception {
        Fixture f = listed(new Fixture(dir, ""), "1 1h", 0).run("Bob /rent cancel " + "x");
        String listing = f.id("rent");
        f.run("Bob /rent cancel " + listing);
        f.saw("[Bob] [RentTools] Аренда/объявление не найдено или нет прав.");
        f.run("Alice /rent cancel " + listing);
        f.saw("[Alice] [RentTools] Прямая аренда отменена.");
        assertEquals(1, f.count("Alice", Material.IRON_PICKAXE));
        announce(f, "Alice", "1").run("op Bob", "Bob /rent cancel " + f.id("ann"), "Alice /rent warehouse");
        f.saw("[Bob] [RentTools] Объявление отменено.", "Причина: Возврат отменённого объявления");
    }

    /**
     * Opening an announcement by id is refused for another player but works for its owner and for
     * an operator.
     */
    @Test
    void openAnnouncementOnlyForOwnerOrAdmin() throws Exception {
        Fixture f = new Fixture(dir, "").run("join Alice", "join Bob", "give Alice IRON_SWORD");
        announce(f, "Alice", "1").run("Bob /rent openann " + f.id("ann"));
        f.saw("[Bob] [RentTools] Это не твоё объявление.");
        f.run("Alice /rent openann " + f.id("ann"), "op Bob", "Bob /rent openann " + f.id("ann"));
        f.saw("[Alice] Объявление", "[Bob] Объявление");
    }

    /**
     * While Bob is on Alice's blacklist his click is refused; after removal, the same click on the
     * still-open list rents the item.
     */
    @Test
    void blacklistedPlayerCannotRentFromThatOwner() throws Exception {
        Fixture f = listed(new Fixture(dir, ""), "1 1h", 1).run("Alice /rent blacklist add Bob", "Bob /rent list", "click Bob 0");
        f.saw("[Bob] [RentTools] Владелец запретил тебе арендовать его предметы.");
        f.run("Alice /rent blacklist remove Bob", "click Bob 0");
        assertEquals(1, f.count("Bob", Material.IRON_PICKAXE));
    }

    /**
     * Admin commands are refused without operator status. Afterwards a fine of 4 is issued and
     * then removed by its pen id, and deleting the active rental takes it out of rentals.yml.
     */
    @Test
    void adminCommandsNeedPermissionAndDoTheirPart() throws Exception {
        Fixture f = rented(new Fixture(dir, ""), "0 1h", 0).run("Alice /rent admin logs");
        f.saw("[Alice] [RentTools] Нет прав.");
        f.run("op Alice", "Alice /rent admin fine Bob 4", "Bob /rent penalties");
        f.saw("[Bob] [RentTools] Выдан штраф: 4 алмазной руды");
        f.run("Alice /rent admin unfine " + f.id("pen"), "Alice /rent admin warehouse", "Alice /rent admin logs", "Alice /rent admin delete " + f.id("active"));
        f.saw("[Alice] Штраф удалён.", "Всего предметов на складах: 0", "listing-created", "[Alice] [RentTools] Удалено.");
        assertFalse(f.file("penalties.yml").contains(f.id("pen")));
        assertFalse(f.file("rentals.yml").contains(f.id("active")));
    }

    /**
     * The console cannot use /rent, and an unknown subcommand prints help. For cancel, completion
     * suggests only the sender's own ids.
     */
    @Test
    void helpConsoleAndTabCompletion() throws Exception {
        Fixture f = listed(new Fixture(dir, ""), "1 1h", 0).run("console /rent", "Alice /rent what");
        f.saw("[Console] [RentTools] Only players can use this command.", "[Alice] [RentTools] /rent list — доступные аренды");
        assertEquals(List.of("create", "cancel"), f.server.tabComplete(f.player("Alice"), "rent c"));
        assertEquals(List.of(f.id("rent")), f.server.tabComplete(f.player("Alice"), "rent cancel "));
        assertEquals(List.of(), f.server.tabComplete(f.player("Bob"), "rent cancel "));
    }

    /**
     * With Vault currency, price 10 and deposit 5 leave Bob 20 − 15 = 5.0 and give Alice 10.0.
     */
    @Test
    void vaultCurrencyMovesBalances() throws Exception {
        Fixture f = listed(new Fixture(dir, "currency:\n  type: VAULT\n"), "10 1h 5", 0).run("money Bob 20", "Bob /rent list", "click Bob 0", "money Bob", "money Alice");
        f.saw("[Bob] balance: 5.0", "[Alice] balance: 10.0");
        assertEquals(1, f.count("Bob", Material.IRON_PICKAXE));
    }

    /**
     * Before the restart it builds an enchanted, named pickaxe with lore, a blacklist entry, money
     * in the warehouse, a response, a fine, logs and a deleted rental. The later checks find each
     * one reloaded.
     */
    @Test
    void stateComesBackAfterRestart() throws Exception {
        Fixture f = new Fixture(dir, "").run("join Alice", "join Bob", "join Carl", "op Bob", "give Alice IRON_PICKAXE efficiency=3");
        ItemMeta meta = f.player("Alice").getInventory().getItem(0).getItemMeta();
        meta.setDisplayName("Особая кирка");
        meta.setLore(List.of("Старая"));
        f.player("Alice").getInventory().getItem(0).setItemMeta(meta);
        f.run("Alice /rent create 1 1h", "Alice /rent blacklist add Carl", "give Alice IRON_AXE", "Alice /rent create 1 1h", "give Alice IRON_SWORD");
        announce(f, "Alice", "1").run("quit Alice", "give Bob DIAMOND_ORE 1", "Bob /rent list", "click Bob 1", "Bob /rent board", "click Bob 0",
                "click Bob 15", "Bob /rent admin fine Bob 2", "give Bob STONE_AXE", "hold Bob 1", "Bob /rent create 0 1h", "Carl /rent list", "click Carl 1", "Carl /rent my");
        f.run("Bob /rent admin delete " + f.id("active"));
        f.clear();
        // The new fixture starts with empty output, so the checks below see only lines printed
        // after the restart.
        f = f.restart().run("join Alice", "join Bob", "join Carl", "Carl /rent list", "click Carl 0", "Alice /rent my", "Alice /rent warehouse",
                "Bob /rent penalties", "op Bob", "Bob /rent admin logs");
        f.saw("Особая кирка\" {EFFICIENCY=3} | Старая", "[Carl] [RentTools] Владелец запретил", "[Alice] [RentTools] У вас входящих откликов на аренду: 1.",
                "request-id:", "announcement-id:", "[Alice] Склад\n  0: DIAMOND_ORE", "Причина: Админ-штраф", "listing-created", "[Bob] [RentTools] У вас активных аренд: 1.");
        f.server.stop();
        assertTrue(f.file("reputation.yml").contains("lost-rentals: 1"));
    }
}
