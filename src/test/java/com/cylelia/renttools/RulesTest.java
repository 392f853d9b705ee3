/*
 * Checks the plugin's rules and refusal messages. The first three tests call ToolValidator,
 * TimeUtil and ItemSerializer directly. The others build a Fixture in the temporary folder with a
 * config snippet, often through the JobsTest helpers listed, rented and announce, and play console
 * lines through it with run. Those lines are ServerConsole verbs such as give, click, hold and
 * die, or player commands such as /rent list. Afterwards, saw checks the printed output and count
 * checks how much of a material a player has.
 */
package com.cylelia.renttools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylelia.renttools.util.ItemSerializer;
import com.cylelia.renttools.util.TimeUtil;
import com.cylelia.renttools.util.ToolValidator;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The rules and error paths the jobs rest on, related cases grouped
class RulesTest {

    /**
     * JUnit injects a new empty folder for each test, and every Fixture is built on it; the
     * death-penalty test gives each of its runs its own subfolder.
     */
    @TempDir
    Path dir;

    @Test
    void toolValidatorTakesOnlyWhitelistedTools() {
        // The list mixes two tools, a block written in lower case, PAPER and an unknown name. Only
        // the tools are expected to pass, so being listed is not enough, and the unknown entry
        // must not make loading fail.
        ToolValidator validator = new ToolValidator(YamlConfiguration.loadConfiguration(
                new StringReader("tools-whitelist: [IRON_PICKAXE, MACE, diamond_ore, PAPER, NO_SUCH_THING]")));
        assertTrue(validator.isRentable(new ItemStack(Material.IRON_PICKAXE)));
        assertTrue(validator.isRentable(new ItemStack(Material.MACE)));
        assertFalse(validator.isRentable(new ItemStack(Material.IRON_SWORD)));
        assertFalse(validator.isRentable(new ItemStack(Material.DIAMOND_ORE)));
        assertFalse(validator.isRentable(new ItemStack(Material.PAPER)));
        assertFalse(validator.isRentable(new ItemStack(Material.AIR)));
        assertFalse(validator.isRentable(null));
    }

    @Test
    void timeUtilParsesEachFormAndFormats() {
        assertEquals(30_000L, TimeUtil.parseToMillis("30s"));
        assertEquals(1_800_000L, TimeUtil.parseToMillis("30m"));
        assertEquals(7_200_000L, TimeUtil.parseToMillis("2H"));
        assertEquals(86_400_000L, TimeUtil.parseToMillis("1d"));
        // Covers an empty string, a bare unit, an unknown unit, letters, a decimal, zero and a
        // negative. Each must raise IllegalArgumentException of its own: a NumberFormatException
        // is a subclass, so it would pass assertThrows but fail the next check.
        for (String bad : new String[] {"", "h", "2x", "abc", "1.5h", "0m", "-1m"}) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> TimeUtil.parseToMillis(bad));
            assertFalse(error instanceof NumberFormatException, bad);
        }
        // 90 061 000 ms is 86 400 000 + 3 600 000 + 60 000 + 1 000, one of each unit; 7 200 000
        // shows that zero parts are left out.
        assertEquals("1 д 1 ч 1 мин 1 сек", TimeUtil.formatDuration(90_061_000L));
        assertEquals("2 ч", TimeUtil.formatDuration(7_200_000L));
        // An end time 5 s in the past gives zero, not a negative remainder.
        assertEquals("0 сек", TimeUtil.formatRemaining(System.currentTimeMillis() - 5_000L));
    }

    @Test
    void itemSerializerKeepsMarkNameLoreAndEnchantments() {
        ItemStack item = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = item.getItemMeta();
        // Cyrillic name and lore check that non-ASCII text survives the Base64 round trip.
        meta.setDisplayName("Меч");
        meta.setLore(List.of("строка"));
        meta.addEnchant(Enchantment.SHARPNESS, 4, true);
        meta.getPersistentDataContainer().set(new NamespacedKey("renttools", "active_rental_id"), PersistentDataType.STRING, "active-1");
        item.setItemMeta(meta);
        ItemStack copy = ItemSerializer.fromBase64(ItemSerializer.toBase64(item));
        assertEquals(Material.DIAMOND_SWORD, copy.getType());
        assertEquals(Map.of(Enchantment.SHARPNESS, 4), copy.getEnchantments());
        assertEquals(List.of("строка"), copy.getItemMeta().getLore());
        assertEquals("Меч", copy.getItemMeta().getDisplayName());
        assertEquals("active-1", copy.getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey("renttools", "active_rental_id"), PersistentDataType.STRING));
    }

    @Test
    void itemCurrencyCountsAllStacksRoundsUpAndOverflowsToWarehouse() throws Exception {
        // Bob pays partly with deepslate ore. Both ore kinds must end at zero, and the warehouse
        // line shows DIAMOND_ORE x2 for a price of 1.5, so the price rounds up and the payment
        // arrives as plain ore.
        Fixture f = JobsTest.listed(new Fixture(dir, ""), "1.5 1h", 1).run("give Bob DEEPSLATE_DIAMOND_ORE 1");
        // IRON_SWORD stacks to one, so 36 of them take every storage slot and Alice's payment
        // cannot fit in her inventory.
        for (int slot = 0; slot < 36; slot++) {
            f.run("give Alice IRON_SWORD");
        }
        f.run("Bob /rent list", "click Bob 0", "Alice /rent warehouse");
        assertEquals(0, f.count("Bob", Material.DIAMOND_ORE) + f.count("Bob", Material.DEEPSLATE_DIAMOND_ORE));
        assertEquals(1, f.count("Bob", Material.IRON_PICKAXE));
        f.saw("[Alice] [RentTools] Часть оплаты отправлена на склад", "0: DIAMOND_ORE x2 | warehouse-id:");
    }

    @Test
    void commissionIsChargedApartFromTheOwnersShare() throws Exception {
        Fixture f = JobsTest.rented(new Fixture(dir, "commission:\n  enabled: true\n  percent: 10\n"), "10 1h", 11);
        assertEquals(9, f.count("Alice", Material.DIAMOND_ORE));
        assertEquals(1, f.count("Bob", Material.DIAMOND_ORE));
        // Bob now has 9 ore against a second listing at 10, and hold Alice 1 picks the hotbar slot
        // that /rent create takes the axe from; the unchanged counts show that no second payment
        // is made.
        f.run("give Bob DIAMOND_ORE 8", "give Alice IRON_AXE", "hold Alice 1", "Alice /rent create 10 1h", "Bob /rent list", "click Bob 0");
        assertEquals(9, f.count("Alice", Material.DIAMOND_ORE));
        assertEquals(9, f.count("Bob", Material.DIAMOND_ORE));
    }

    @Test
    void deathPenaltyFollowsItsSettings() throws Exception {
        // Each key is a config fragment placed under penalties.death, and each value is the fine
        // the death message must name. Lines after the first are indented four spaces so they stay
        // under death. Bob dies while renting a sword with sharpness 3.
        Map<String, String> fines = Map.of(
                "use-enchant-penalties: false", "130",
                "use-item-penalties: false", "75",
                "minimum-amount: 300", "300",
                "use-item-penalties: false\n    use-enchant-penalties: false", "0",
                "use-item-penalties: false\n    use-enchant-penalties: false\n    fallback-when-no-enchants: true\n    fixed-amount: 7", "7",
                "use-item-penalties: false\n    use-enchant-penalties: false\n    fallback-when-no-enchants: true", "6");
        int run = 0;
        for (Map.Entry<String, String> entry : fines.entrySet()) {
            // One subfolder per run gives each config its own server, so the six runs share no
            // rentals and the unordered iteration of Map.of does not matter.
            Fixture f = new Fixture(dir.resolve("run" + run++), "penalties:\n  death:\n    " + entry.getKey() + "\n")
                    .run("join Alice", "join Bob", "give Alice DIAMOND_SWORD sharpness=3", "Alice /rent create 2 1h", "give Bob DIAMOND_ORE 2",
                            "Bob /rent list", "click Bob 0", "die Bob");
            f.saw("штраф " + entry.getValue() + " алмазной руды");
        }
    }

    @Test
    void limitsOnListingsActiveRentalsAndRequests() throws Exception {
        Fixture f = JobsTest.rented(new Fixture(dir, "limits:\n  max-active-listings-per-player: 1\n  max-active-rentals-per-player: 1\n"
                + "  max-requests-per-announcement: 1\n"), "0 1h", 0).run("join Carl", "give Alice IRON_AXE", "Alice /rent create 0 1h", "give Alice STONE_AXE", "Alice /rent create 0 1h",
                "give Bob STONE_AXE", "hold Bob 1", "Bob /rent create 0 1h");
        // Alice's extra listings, and Bob's listing made while he rents, must each hit a limit;
        // the two messages name different limits.
        f.saw("[Alice] [RentTools] Достигнут лимит объявлений/аренд.", "[Bob] [RentTools] Достигнут лимит активных аренд.");
        f.run("give Carl IRON_SWORD");
        // Carl's announcement allows one response. Carl quits before anyone answers, and Alice
        // answers first, so Bob's answer is the one refused as over the limit.
        JobsTest.announce(f, "Carl", "1").run("quit Carl", "Alice /rent board", "click Alice 0", "click Alice 15", "Bob /rent board", "click Bob 0", "click Bob 15");
        f.saw("[Bob] [RentTools] У объявления слишком много откликов.");
    }

    @Test
    void requestsRefusedWhenOwnOrRepeatedAndRejectTellsTheRequester() throws Exception {
        Fixture f = new Fixture(dir, "announcements:\n  instant-rent-enabled: false\n").run("join Alice", "join Bob", "give Alice IRON_SWORD");
        JobsTest.announce(f, "Alice", "1").run("Alice /rent board", "click Alice 0", "click Alice 15");
        f.saw("[Alice] [RentTools] Это твоё объявление.");
        f.run("Bob /rent board", "click Bob 0", "click Bob 15", "Bob /rent board", "click Bob 0", "click Bob 15");
        f.saw("[Bob] [RentTools] Отклик создан", "[Bob] [RentTools] Вы уже оставили отклик.");
        // From Alice's /rent my screen the two clicks reject Bob's response, and Bob is told the
        // announcement id that f.id("ann") reads back.
        f.run("Alice /rent my", "click Alice 37", "click Alice 15");
        f.saw("[Bob] [RentTools] Ваш отклик на объявление " + f.id("ann") + " отклонён.", "[Alice] [RentTools] Отклик отклонён.");
    }

    @Test
    void rentingRefusedForOwnItemUnpaidFinesOrMissingCurrency() throws Exception {
        // Both refusals must leave the ore where it was: Bob keeps 3 and Alice gets none.
        Fixture f = JobsTest.listed(new Fixture(dir, ""), "3 1h 2", 3).run("Alice /rent list", "click Alice 0", "Bob /rent list", "click Bob 0");
        f.saw("[Alice] [RentTools] Нельзя арендовать свой предмет.", "[Bob] [RentTools] Недостаточно валюты для аренды.");
        assertEquals(3, f.count("Bob", Material.DIAMOND_ORE));
        assertEquals(0, f.count("Alice", Material.DIAMOND_ORE));
        // An admin fine of 1 blocks renting even after Bob receives 5 more ore, and he must not
        // get the pickaxe.
        f.run("op Alice", "Alice /rent admin fine Bob 1", "give Bob DIAMOND_ORE 5", "Bob /rent list", "click Bob 0");
        f.saw("[Bob] [RentTools] Нельзя брать новые аренды, пока есть неоплаченные штрафы");
        assertEquals(0, f.count("Bob", Material.IRON_PICKAXE));
    }

    @Test
    void expiryFindsTheItemWhereverTheRenterPutIt() throws Exception {
        // Bob's shulker box is given first, so it takes slot 0 and the rented pickaxes land in
        // slots 1 to 4.
        Fixture f = new Fixture(dir, "rentals:\n  check-period-ticks: 1\n").run("join Alice", "join Bob", "give Bob SHULKER_BOX");
        for (int rental = 0; rental < 5; rental++) {
            f.run("give Alice IRON_PICKAXE", "Alice /rent create 0 2s");
        }
        f.run("Bob /rent list", "click Bob 0", "click Bob 0", "click Bob 0", "click Bob 0");
        Player bob = f.player("Bob");
        // Swords fill slots 5 to 35, so the fifth rental has no room and goes to Bob's warehouse,
        // as the printed line confirms.
        for (int slot = 5; slot < 36; slot++) {
            bob.getInventory().setItem(slot, new ItemStack(Material.IRON_SWORD));
        }
        f.run("click Bob 0", "Bob /rent warehouse");
        f.saw("[Bob] Склад\n  0: IRON_PICKAXE");
        World world = f.server.getWorlds().get(0);
        Inventory chest = ((Container) world.getLoadedChunks()[0].getTileEntities()[0]).getInventory();
        // One pickaxe each goes to the ender chest, into the shulker box item, onto the ground and
        // into the world's chest; take empties the slot, so each pickaxe exists in one place only.
        bob.getEnderChest().addItem(take(bob, 1));
        ItemStack box = bob.getInventory().getItem(0);
        BlockStateMeta boxMeta = (BlockStateMeta) box.getItemMeta();
        Container boxState = (Container) boxMeta.getBlockState();
        boxState.getInventory().addItem(take(bob, 2));
        // getItemMeta and getBlockState give copies, so the state must be written back into the
        // meta and the meta into the item for the pickaxe to stay in the box.
        boxMeta.setBlockState(boxState);
        box.setItemMeta(boxMeta);
        world.dropItem(take(bob, 3));
        chest.addItem(take(bob, 4));
        // Waits on the wall clock past the 2 s term, then runs two ticks for the periodic check to
        // take all five back; the asserts check that every hiding place is empty.
        Thread.sleep(2100);
        f.ticks(2);
        assertEquals(5, f.count("Alice", Material.IRON_PICKAXE));
        assertTrue(world.getEntities().isEmpty());
        assertTrue(Arrays.stream(chest.getContents()).allMatch(Objects::isNull));
        assertTrue(Arrays.stream(bob.getEnderChest().getContents()).allMatch(Objects::isNull));
        assertTrue(Arrays.stream(((Container) ((BlockStateMeta) bob.getInventory().getItem(0).getItemMeta()).getBlockState())
                .getInventory().getContents()).allMatch(Objects::isNull));
    }

    private static ItemStack take(Player player, int slot) {
        ItemStack item = player.getInventory().getItem(slot);
        player.getInventory().setItem(slot, null);
        return item;
    }
}
