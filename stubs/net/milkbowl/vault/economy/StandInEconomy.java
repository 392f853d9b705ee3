// Stand-in for an economy plugin behind Vault: in-memory balances that never go below zero.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public final class StandInEconomy implements Economy {

    private final Map<UUID, Double> balances = new HashMap<>();

    public double getBalance(UUID playerId) {
        return balances.getOrDefault(playerId, 0.0D);
    }

    public void setBalance(UUID playerId, double amount) {
        balances.put(playerId, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player.getUniqueId()) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || !has(player, amount)) {
            return new EconomyResponse(false);
        }
        setBalance(player.getUniqueId(), getBalance(player.getUniqueId()) - amount);
        return new EconomyResponse(true);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        setBalance(player.getUniqueId(), getBalance(player.getUniqueId()) + amount);
        return new EconomyResponse(true);
    }
}
