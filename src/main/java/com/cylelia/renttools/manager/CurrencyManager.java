/*
 * Moves payments between players in one of two currencies, chosen by the currency.type config
 * value. One is an economy reached through EconomyBridge; the other is physical items counted in
 * the payer's inventory. Item amounts are rounded up to whole items, taken from the payer's
 * storage slots and added to the receiver's inventory. Anything that does not fit goes to
 * WarehouseManager, and everything does if the receiver is offline. chargeAndPay, charge and has
 * treat zero or negative amounts as already met, and pay does nothing for them.
 */
package com.cylelia.renttools.manager;

import com.cylelia.renttools.economy.EconomyBridge;
import com.cylelia.renttools.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class CurrencyManager {

    private final JavaPlugin plugin;
    private final EconomyBridge economy;
    private final WarehouseManager warehouseManager;

    public CurrencyManager(JavaPlugin plugin, EconomyBridge economy, WarehouseManager warehouseManager) {
        this.plugin = plugin;
        this.economy = economy;
        this.warehouseManager = warehouseManager;
    }

    public boolean chargeAndPay(Player payer, UUID receiverId, String receiverName, double amount, String warehouseReason) {
        if (amount <= 0) {
            return true;
        }
        // In economy mode, chargeVault does both the withdrawal and the deposit.
        if (!useItemCurrency()) {
            return chargeVault(payer, receiverId, amount);
        }

        // The item count is worked out once and reused for the deposit, so the receiver gets
        // exactly as many items as charge removes.
        int quantity = itemsAmount(amount);
        if (!charge(payer, amount)) {
            return false;
        }

        depositItems(receiverId, receiverName, quantity, warehouseReason);
        return true;
    }

    public void pay(UUID receiverId, String receiverName, double amount, String warehouseReason) {
        if (amount <= 0) {
            return;
        }
        if (!useItemCurrency()) {
            economy.deposit(Bukkit.getOfflinePlayer(receiverId), amount);
            return;
        }

        depositItems(receiverId, receiverName, itemsAmount(amount), warehouseReason);
    }

    public boolean charge(Player payer, double amount) {
        if (amount <= 0) {
            return true;
        }
        if (!useItemCurrency()) {
            if (!economy.isEnabled()) {
                return false;
            }
            OfflinePlayer offlinePayer = Bukkit.getOfflinePlayer(payer.getUniqueId());
            // Both the balance check and the withdrawal must succeed for a true result.
            return economy.has(offlinePayer, amount) && economy.withdraw(offlinePayer, amount);
        }

        int amountItems = itemsAmount(amount);
        // The total held is counted first, so nothing is removed unless the payer holds enough.
        if (countCurrency(payer) < amountItems) {
            return false;
        }
        removeCurrency(payer, amountItems);
        return true;
    }

    public boolean has(Player player, double amount) {
        if (amount <= 0) {
            return true;
        }
        if (!useItemCurrency()) {
            return economy.has(Bukkit.getOfflinePlayer(player.getUniqueId()), amount);
        }
        return countCurrency(player) >= itemsAmount(amount);
    }

    public String format(double amount) {
        if (!useItemCurrency()) {
            // Economy amounts are shown as plain doubles, such as 12.5. In item mode the amount is
            // rounded up, so 12.5 shows as 13 followed by the configured item name.
            return Double.toString(amount);
        }
        return itemsAmount(amount) + " " + plugin.getConfig().getString("currency.item-name", "алмазной руды");
    }

    public int itemsAmount(double amount) {
        // Rounds up, so any fraction costs a whole extra item: 2.1 becomes 3, and 3.0 stays 3.
        return (int) Math.ceil(amount);
    }

    public boolean useItemCurrency() {
        // Any value other than ITEM, compared ignoring case, selects the economy; the default is
        // ITEM.
        return plugin.getConfig().getString("currency.type", "ITEM").equalsIgnoreCase("ITEM");
    }

    private boolean chargeVault(Player payer, UUID receiverId, double amount) {
        if (!economy.isEnabled()) {
            return false;
        }
        OfflinePlayer offlinePayer = Bukkit.getOfflinePlayer(payer.getUniqueId());
        // The receiver is credited only after the payer's withdrawal succeeds.
        if (!economy.has(offlinePayer, amount) || !economy.withdraw(offlinePayer, amount)) {
            return false;
        }
        economy.deposit(Bukkit.getOfflinePlayer(receiverId), amount);
        return true;
    }

    private int countCurrency(Player player) {
        int amount = 0;
        // Only storage slots are searched, so currency in the armour or off-hand slots is neither
        // counted nor spent.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (isCurrency(item)) {
                amount += item.getAmount();
            }
        }
        return amount;
    }

    private void removeCurrency(Player player, int amountToRemove) {
        int remaining = amountToRemove;
        ItemStack[] contents = player.getInventory().getStorageContents();
        // Takes from slots in order until the amount is covered. Taking 10 from stacks of 4 and 64
        // leaves 0 and 58.
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack item = contents[i];
            if (!isCurrency(item)) {
                continue;
            }
            int take = Math.min(item.getAmount(), remaining);
            item.setAmount(item.getAmount() - take);
            remaining -= take;
            if (item.getAmount() <= 0) {
                contents[i] = null;
            }
        }
        // Emptied slots were set to null in the array, so the array is written back to apply every
        // change to the inventory.
        player.getInventory().setStorageContents(contents);
    }

    private void depositItems(UUID receiverId, String receiverName, int amountToDeposit, String reason) {
        Player receiver = Bukkit.getPlayer(receiverId);
        for (ItemStack item : createCurrencyStacks(amountToDeposit)) {
            // An offline receiver gets every stack placed in the warehouse.
            if (receiver == null) {
                warehouseManager.add(receiverId, receiverName, item, reason);
                continue;
            }

            // addItem returns the stacks that did not fit. Each one is warehoused, and the player
            // gets one message per leftover stack.
            var leftovers = receiver.getInventory().addItem(item);
            for (ItemStack leftover : leftovers.values()) {
                warehouseManager.add(receiverId, receiverName, leftover, reason);
                receiver.sendMessage(Text.prefixed("§eЧасть оплаты отправлена на склад: §6/rent warehouse§e."));
            }
        }
    }

    private List<ItemStack> createCurrencyStacks(int amount) {
        // Payouts always use the first resolved material, even when several materials count as
        // currency.
        Material material = currencyMaterials().get(0);
        int maxStack = material.getMaxStackSize();
        List<ItemStack> stacks = new ArrayList<>();
        int remaining = amount;
        while (remaining > 0) {
            // Splits the amount into stacks of the maximum size: 150 with a stack size of 64
            // becomes 64, 64 and 22.
            int stackAmount = Math.min(maxStack, remaining);
            stacks.add(new ItemStack(material, stackAmount));
            remaining -= stackAmount;
        }
        return stacks;
    }

    private boolean isCurrency(ItemStack item) {
        return item != null && currencyMaterials().contains(item.getType());
    }

    private List<Material> currencyMaterials() {
        List<Material> materials = new ArrayList<>();
        // Names that Material.matchMaterial cannot resolve are skipped. If none resolve, the two
        // diamond ore types are used.
        for (String name : plugin.getConfig().getStringList("currency.item-materials")) {
            Material material = Material.matchMaterial(name);
            if (material != null) {
                materials.add(material);
            }
        }
        if (materials.isEmpty()) {
            materials.add(Material.DIAMOND_ORE);
            materials.add(Material.DEEPSLATE_DIAMOND_ORE);
        }
        return materials;
    }
}
