/*
 * Prices an item by its material from a YAML file in the plugin data folder. load() must run
 * before calculate(). It creates the file if needed, reads it, adds tier, type and per-material
 * defaults and saves. calculate() first looks for a materials.<MATERIAL> entry. Without one it
 * adds a tier price to a type price, both taken from the material name split at its first
 * underscore.
 */
package com.cylelia.renttools.manager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ItemPenaltyManager {

    private final JavaPlugin plugin;
    private final File file;
    private FileConfiguration config;

    public ItemPenaltyManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "item-penalties.yml");
    }

    public void load() {
        ensureFile();
        config = YamlConfiguration.loadConfiguration(file);
        populateDefaults();
        save();
    }

    public double calculate(ItemStack item) {
        if (item == null) {
            return 0.0D;
        }

        Material material = item.getType();
        String materialName = material.name();
        String materialPath = "materials." + materialName;
        // Exact entries win over the tier and type sum. Once a material entry is in the file,
        // later edits to tiers or types no longer change that item's price.
        if (config.contains(materialPath)) {
            return config.getDouble(materialPath);
        }

        // Example: NETHERITE_SWORD without a material entry gives tiers.NETHERITE 250 plus
        // types.SWORD 30, which is 280 with defaults. A missing tier or type key counts as 0, so
        // DIAMOND_HORSE_ARMOR yields only the diamond price.
        String tier = toolTier(materialName);
        String type = toolType(materialName);
        return basePrice(tier) + typePrice(type);
    }

    public void save() {
        try {
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save item-penalties.yml", exception);
        }
    }

    private void populateDefaults() {
        config.addDefault("settings.mode", "TIER_PLUS_TYPE");
        config.addDefault("tiers.WOODEN", 5.0D);
        config.addDefault("tiers.STONE", 10.0D);
        config.addDefault("tiers.IRON", 25.0D);
        config.addDefault("tiers.GOLDEN", 20.0D);
        config.addDefault("tiers.COPPER", 18.0D);
        config.addDefault("tiers.DIAMOND", 100.0D);
        config.addDefault("tiers.NETHERITE", 250.0D);

        config.addDefault("types.SWORD", 30.0D);
        config.addDefault("types.PICKAXE", 35.0D);
        config.addDefault("types.AXE", 30.0D);
        config.addDefault("types.SHOVEL", 15.0D);
        config.addDefault("types.HOE", 15.0D);
        config.addDefault("types.SPEAR", 40.0D);
        config.addDefault("types.MACE", 60.0D);

        // Tier and type defaults are registered first because these reads go through getDouble,
        // which falls back to registered defaults when the file lacks the key.
        config.addDefault("materials.SPEAR", typePrice("SPEAR"));
        config.addDefault("materials.MACE", typePrice("MACE"));

        for (String tier : List.of("WOODEN", "STONE", "IRON", "GOLDEN", "COPPER", "DIAMOND", "NETHERITE")) {
            for (String type : List.of("SWORD", "PICKAXE", "AXE", "SHOVEL", "HOE", "SPEAR")) {
                // Example: DIAMOND_PICKAXE defaults to 100 plus 35, which is 135. A value already
                // in the file is kept.
                config.addDefault("materials." + tier + "_" + type, basePrice(tier) + typePrice(type));
            }
        }
        config.options().copyDefaults(true);
    }

    private double basePrice(String tier) {
        return config.getDouble("tiers." + tier);
    }

    private double typePrice(String type) {
        return config.getDouble("types." + type);
    }

    private String toolTier(String materialName) {
        // Only the first underscore splits, so any further underscores stay in the type. With no
        // underscore, both tier and type are the whole name, so MACE is looked up as tiers.MACE
        // plus types.MACE.
        int separator = materialName.indexOf('_');
        return separator == -1 ? materialName : materialName.substring(0, separator);
    }

    private String toolType(String materialName) {
        int separator = materialName.indexOf('_');
        return separator == -1 ? materialName : materialName.substring(separator + 1);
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
                throw new IOException("Could not create item-penalties.yml");
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not create item-penalties.yml", exception);
        }
    }
}
