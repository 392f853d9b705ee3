// Stand-in for the Spigot/Bukkit API (org.bukkit.enchantments.Enchantment): a few enchantments with their keys and max levels.
package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * Only five here; Bukkit defines every enchantment.
 */
public enum Enchantment {
    SHARPNESS(5),
    EFFICIENCY(5),
    FORTUNE(3),
    UNBREAKING(3),
    MENDING(1);

    private final int maxLevel;

    Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public int getMaxLevel() {
        return maxLevel;
    }
}
