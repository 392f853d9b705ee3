/*
 * Keeps penalty records in memory, filled from storage by load() and written back in full after
 * each change. Death penalties are priced from the lost item through the item and enchantment
 * managers and charged through CurrencyManager straight away. Manual penalties are only recorded.
 * Queries filter the list by renter id, and records are paid or removed by their id. Each outcome
 * is reported to the affected player by message.
 */
package com.cylelia.renttools.manager;

import com.cylelia.renttools.model.ActiveRental;
import com.cylelia.renttools.model.PenaltyRecord;
import com.cylelia.renttools.storage.StorageManager;
import com.cylelia.renttools.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class PenaltyManager {

    private final JavaPlugin plugin;
    private final StorageManager storage;
    private final CurrencyManager currencyManager;
    private final EnchantPenaltyManager enchantPenaltyManager;
    private final ItemPenaltyManager itemPenaltyManager;
    /**
     * Holds paid and unpaid records for every player.
     */
    private final List<PenaltyRecord> penalties = new ArrayList<>();

    public PenaltyManager(JavaPlugin plugin,
                          StorageManager storage,
                          CurrencyManager currencyManager,
                          EnchantPenaltyManager enchantPenaltyManager,
                          ItemPenaltyManager itemPenaltyManager) {
        this.plugin = plugin;
        this.storage = storage;
        this.currencyManager = currencyManager;
        this.enchantPenaltyManager = enchantPenaltyManager;
        this.itemPenaltyManager = itemPenaltyManager;
    }

    public void load() {
        penalties.clear();
        penalties.addAll(storage.loadPenalties());
    }

    /**
     * Filters the full list on every call and returns an unmodifiable list. The unpaid helpers
     * below build on it.
     */
    public List<PenaltyRecord> penalties(UUID playerId) {
        return penalties.stream()
                .filter(penalty -> penalty.renterId().equals(playerId))
                .toList();
    }

    public List<PenaltyRecord> unpaid(UUID playerId) {
        return penalties(playerId).stream()
                .filter(penalty -> !penalty.paid())
                .toList();
    }

    public boolean hasUnpaid(UUID playerId) {
        return !unpaid(playerId).isEmpty();
    }

    public double unpaidTotal(UUID playerId) {
        return unpaid(playerId).stream().mapToDouble(PenaltyRecord::amount).sum();
    }

    public int unpaidCount(UUID playerId) {
        return unpaid(playerId).size();
    }

    public String format(double amount) {
        return currencyManager.format(amount);
    }

    /**
     * The record is stored unpaid before payment is tried. If payment succeeds, including when the
     * amount is zero, the stored record becomes its paid copy, and a paid copy is returned.
     */
    public PenaltyRecord issueDeathPenalty(ActiveRental rental, Player renter, ItemStack lostItem) {
        double amount = calculateDeathPenalty(rental, lostItem);
        PenaltyRecord penalty = new PenaltyRecord(
                newId(),
                rental.id(),
                renter.getUniqueId(),
                renter.getName(),
                rental.ownerId(),
                rental.ownerName(),
                amount,
                "Смерть с арендованным предметом",
                false,
                System.currentTimeMillis()
        );

        penalties.add(penalty);
        boolean paid = tryPay(penalty, renter);
        if (paid) {
            replace(penalty.paidCopy());
            save();
            renter.sendMessage(Text.prefixed("§cТы умер с арендованным предметом. Предмет утерян, штраф §e"
                    + currencyManager.format(amount)
                    + " §cсписан."));
            return penalty.paidCopy();
        }

        save();
        renter.sendMessage(Text.prefixed("§cТы умер с арендованным предметом. Предмет утерян, начислен штраф §e"
                + currencyManager.format(amount)
                + "§c. Оплатить: §6/rent penalties§c."));
        return penalty;
    }

    /**
     * Returns false only when no penalty with this id, matched case-insensitively, belongs to the
     * player. An already paid penalty or a failed payment still returns true after a message is
     * sent.
     */
    public boolean pay(Player player, String id) {
        Optional<PenaltyRecord> optionalPenalty = penalties.stream()
                .filter(penalty -> penalty.id().equalsIgnoreCase(id))
                .filter(penalty -> penalty.renterId().equals(player.getUniqueId()))
                .findFirst();

        if (optionalPenalty.isEmpty()) {
            return false;
        }

        PenaltyRecord penalty = optionalPenalty.get();
        if (penalty.paid()) {
            player.sendMessage(Text.prefixed("§eЭтот штраф уже оплачен."));
            return true;
        }

        boolean paid = tryPay(penalty, player);
        if (!paid) {
            player.sendMessage(Text.prefixed("§cНе удалось оплатить штраф. Не хватает валюты."));
            return true;
        }

        replace(penalty.paidCopy());
        save();
        player.sendMessage(Text.prefixed("§aШтраф оплачен: §e" + currencyManager.format(penalty.amount())));
        return true;
    }

    /**
     * Records an unpaid penalty with rental id manual and does not charge anything; the player
     * settles it later through pay.
     */
    public PenaltyRecord issueManual(Player player, UUID ownerId, String ownerName, double amount, String reason) {
        PenaltyRecord penalty = new PenaltyRecord(
                newId(),
                "manual",
                player.getUniqueId(),
                player.getName(),
                ownerId,
                ownerName,
                amount,
                reason,
                false,
                System.currentTimeMillis()
        );
        penalties.add(penalty);
        save();
        player.sendMessage(Text.prefixed("§cВыдан штраф: §e" + currencyManager.format(amount)));
        return penalty;
    }

    /**
     * Removes every record whose id matches case-insensitively, whichever player it belongs to,
     * and saves only when something was removed.
     */
    public boolean remove(String id) {
        boolean removed = penalties.removeIf(penalty -> penalty.id().equalsIgnoreCase(id));
        if (removed) {
            save();
        }
        return removed;
    }

    public void notifyJoin(Player player) {
        int count = unpaidCount(player.getUniqueId());
        // Sends nothing when the player has no unpaid penalties.
        if (count > 0) {
            player.sendMessage(Text.prefixed("§cУ тебя неоплаченных штрафов: §e" + count
                    + " §7(сумма: §e" + currencyManager.format(unpaidTotal(player.getUniqueId())) + "§7). §6/rent penalties"));
        }
    }

    public void save() {
        storage.savePenalties(penalties);
    }

    private double calculateDeathPenalty(ActiveRental rental, ItemStack lostItem) {
        // The item and enchantment prices are each switched on by their own config flag. Example:
        // 135 plus 50 is 185, raised to 200 if minimum-amount is 200.
        double itemPenalty = plugin.getConfig().getBoolean("penalties.death.use-item-penalties", true)
                ? itemPenaltyManager.calculate(lostItem)
                : 0.0D;
        double enchantPenalty = 0.0D;
        if (plugin.getConfig().getBoolean("penalties.death.use-enchant-penalties", true)) {
            enchantPenalty = enchantPenaltyManager.calculate(lostItem);
        }

        double combined = itemPenalty + enchantPenalty;
        double minimum = plugin.getConfig().getDouble("penalties.death.minimum-amount", 0.0D);
        if (combined > 0.0D) {
            return Math.max(combined, minimum);
        }

        // With nothing priced, the penalty is 0 unless the fallback flag is set, and the minimum
        // is not applied.
        if (!plugin.getConfig().getBoolean("penalties.death.fallback-when-no-enchants", false)) {
            return 0.0D;
        }

        double fixed = plugin.getConfig().getDouble("penalties.death.fixed-amount", 0.0D);
        double multiplier = plugin.getConfig().getDouble("penalties.death.price-multiplier", 3.0D);
        // A positive fixed amount wins; otherwise the rental price is multiplied. Example: price
        // 40 times the default 3 gives 120, which is still raised to the minimum.
        double amount = fixed > 0.0D ? fixed : rental.price() * multiplier;
        return Math.max(amount, minimum);
    }

    private boolean tryPay(PenaltyRecord penalty, Player player) {
        // Amounts of zero or less count as paid without touching any balance.
        if (penalty.amount() <= 0.0D) {
            return true;
        }

        // This flag is read for every penalty paid here, manual ones included. It decides whether
        // the charged amount goes on to the owner or is only taken from the player.
        if (plugin.getConfig().getBoolean("penalties.death.pay-owner", true)) {
            return currencyManager.chargeAndPay(
                    player,
                    penalty.ownerId(),
                    penalty.ownerName(),
                    penalty.amount(),
                    "Оплата штрафа " + penalty.id()
            );
        }

        return currencyManager.charge(player, penalty.amount());
    }

    private void replace(PenaltyRecord replacement) {
        // Removing and then appending moves the updated record to the end of the list.
        penalties.removeIf(penalty -> penalty.id().equalsIgnoreCase(replacement.id()));
        penalties.add(replacement);
    }

    private String newId() {
        // Base-36 timestamp plus a random suffix; pay and remove match it case-insensitively.
        return "pen-" + Long.toString(System.currentTimeMillis(), 36) + "-"
                + Integer.toString(ThreadLocalRandom.current().nextInt(4096), 36);
    }
}
