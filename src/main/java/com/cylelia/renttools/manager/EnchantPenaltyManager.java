/*
 * Prices the enchantments on an item from a YAML file in the plugin data folder. load() must run
 * before calculate(). It creates the file if absent, reads it, merges generated per-enchantment
 * defaults and writes the result back. calculate() adds one price per enchantment, looked up under
 * enchantments.<namespaced key>.levels. It uses an exact level entry when one is present and
 * otherwise the best-priced lower level.
 */
package com.cylelia.renttools.manager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class EnchantPenaltyManager {

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Null until load() runs; calculate() and save() both read it.
     */
    private FileConfiguration config;

    public EnchantPenaltyManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "enchant-penalties.yml");
    }

    public void load() {
        ensureFile();
        config = YamlConfiguration.loadConfiguration(file);
        populateDefaults();
        save();
    }

    /**
     * A null item yields 0, and so does an item with no enchantments. Example: Sharpness 2 priced
     * 50 plus Unbreaking 1 priced 25 gives 75.
     */
    public double calculate(ItemStack item) {
        if (item == null) {
            return 0.0D;
        }

        double total = 0.0D;
        Map<Enchantment, Integer> enchants = item.getEnchantments();
        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            total += price(entry.getKey(), entry.getValue());
        }
        return total;
    }

    public void save() {
        try {
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save enchant-penalties.yml", exception);
        }
    }

    private double price(Enchantment enchantment, int level) {
        String enchantKey = key(enchantment);
        String exact = "enchantments." + enchantKey + ".levels." + level;
        // Only a numeric value counts as an exact match; a text value at this path falls through
        // to the scan below.
        if (config.isDouble(exact) || config.isInt(exact)) {
            return config.getDouble(exact);
        }

        ConfigurationSection levels = config.getConfigurationSection("enchantments." + enchantKey + ".levels");
        if (levels == null) {
            return 0.0D;
        }

        // Takes the largest price among configured levels at or below the item's level, not the
        // price of the nearest one. Example: levels 1:25, 2:50 and 3:75 with an item at level 5
        // give 75. Starting at 0 means an item below every configured level, or only negative
        // prices, gives 0.
        double highestPrice = 0.0D;
        for (String rawLevel : levels.getKeys(false)) {
            try {
                int configuredLevel = Integer.parseInt(rawLevel);
                if (configuredLevel <= level) {
                    highestPrice = Math.max(highestPrice, levels.getDouble(rawLevel));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return highestPrice;
    }

    private void populateDefaults() {
        config.addDefault("settings.default-price-per-level", 25.0D);
        config.addDefault("settings.use-enchant-prices", true);
        config.options().copyDefaults(true);

        // Defaults were copied just above, so this read sees a per-level price edited in the file
        // before falling back to 25.
        double defaultPrice = config.getDouble("settings.default-price-per-level", 25.0D);
        for (Enchantment enchantment : Registry.ENCHANTMENT) {
            String enchantKey = key(enchantment);
            config.addDefault("enchantments." + enchantKey + ".max-level", enchantment.getMaxLevel());
            for (int level = 1; level <= enchantment.getMaxLevel(); level++) {
                // Each level defaults to the base price times the level, so 25 per level makes
                // level 3 cost 75. addDefault never overwrites a value already in the file.
                config.addDefault("enchantments." + enchantKey + ".levels." + level, defaultPrice * level);
            }
        }
        config.options().copyDefaults(true);
    }

    private void ensureFile() {
        if (file.exists()) {
            return;
        }

        try {
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                throw new IOException("Could not create plugin data folder");
            }
            if (!file.createNewFile()) {
                throw new IOException("Could not create enchant-penalties.yml");
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not create enchant-penalties.yml", exception);
        }
    }

    private String key(Enchantment enchantment) {
        // Namespaced key string such as minecraft:sharpness, used as the YAML section name.
        return enchantment.getKey().toString();
    }
}
