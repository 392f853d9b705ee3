/*
 * Keeps the set of rentable materials, read from the "tools-whitelist" config list, and checks
 * item stacks against it. The constructor does the first load, and reload refills the same set
 * after config changes.
 */
package com.cylelia.renttools.util;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

public final class ToolValidator {

    private final Set<Material> allowedMaterials = EnumSet.noneOf(Material.class);

    public ToolValidator(FileConfiguration config) {
        reload(config);
    }

    public void reload(FileConfiguration config) {
        allowedMaterials.clear();
        for (String materialName : config.getStringList("tools-whitelist")) {
            // Unknown names come back null from matchMaterial and are skipped without error.
            Material material = Material.matchMaterial(materialName);
            // Listed names that are blocks or lack a tool suffix are dropped, so "STONE" is never
            // allowed even if written in the list.
            if (material != null && !material.isBlock() && isToolMaterial(material)) {
                allowedMaterials.add(material);
            }
        }
    }

    public boolean isRentable(ItemStack item) {
        // A null stack or any air type is never rentable.
        if (item == null || item.getType().isAir()) {
            return false;
        }
        Material material = item.getType();
        return !material.isBlock() && allowedMaterials.contains(material) && isToolMaterial(material);
    }

    private boolean isToolMaterial(Material material) {
        String name = material.name();
        // Matching is by enum name, for example "IRON_AXE" ends with "_AXE", while
        // "DIAMOND_PICKAXE" only matches "_PICKAXE".
        return name.endsWith("_SWORD")
            || name.endsWith("_PICKAXE")
            || name.endsWith("_AXE")
            || name.endsWith("_SHOVEL")
            || name.endsWith("_HOE")
            || name.endsWith("_SPEAR")
            || name.equals("SPEAR")
            || name.equals("MACE");
    }
}
