/*
 * Wraps the optional Vault economy. setup looks up the registered Economy provider once and keeps
 * it, and every later call checks that stored provider first, so without one has and withdraw
 * answer false and deposit does nothing. Call setup before the rest; until then the bridge acts as
 * disabled.
 */
package com.cylelia.renttools.economy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class EconomyBridge {

    private Economy economy;

    // Vault is optional: without it its classes are missing and no economy is used
    public boolean setup() {
        try {
            RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
            economy = provider == null ? null : provider.getProvider();
        } catch (NoClassDefFoundError error) {
            economy = null;
        }
        return economy != null;
    }

    public boolean isEnabled() {
        return economy != null;
    }

    public boolean has(OfflinePlayer player, double amount) {
        return economy != null && economy.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        // A withdrawal counts only when Vault reports the transaction as successful.
        return economy != null && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public void deposit(OfflinePlayer player, double amount) {
        if (economy != null) {
            economy.depositPlayer(player, amount);
        }
    }
}
