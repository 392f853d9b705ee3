// Stand-in for the Spigot/Bukkit API (org.bukkit.Material): only the materials RentTools and its config name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true, 64),
    WOODEN_SWORD(false, 1), WOODEN_PICKAXE(false, 1), WOODEN_AXE(false, 1), WOODEN_SHOVEL(false, 1), WOODEN_HOE(false, 1), WOODEN_SPEAR(false, 1),
    STONE_SWORD(false, 1), STONE_PICKAXE(false, 1), STONE_AXE(false, 1), STONE_SHOVEL(false, 1), STONE_HOE(false, 1), STONE_SPEAR(false, 1),
    IRON_SWORD(false, 1), IRON_PICKAXE(false, 1), IRON_AXE(false, 1), IRON_SHOVEL(false, 1), IRON_HOE(false, 1), IRON_SPEAR(false, 1),
    GOLDEN_SWORD(false, 1), GOLDEN_PICKAXE(false, 1), GOLDEN_AXE(false, 1), GOLDEN_SHOVEL(false, 1), GOLDEN_HOE(false, 1), GOLDEN_SPEAR(false, 1),
    COPPER_SWORD(false, 1), COPPER_PICKAXE(false, 1), COPPER_AXE(false, 1), COPPER_SHOVEL(false, 1), COPPER_HOE(false, 1), COPPER_SPEAR(false, 1),
    DIAMOND_SWORD(false, 1), DIAMOND_PICKAXE(false, 1), DIAMOND_AXE(false, 1), DIAMOND_SHOVEL(false, 1), DIAMOND_HOE(false, 1), DIAMOND_SPEAR(false, 1),
    NETHERITE_SWORD(false, 1), NETHERITE_PICKAXE(false, 1), NETHERITE_AXE(false, 1), NETHERITE_SHOVEL(false, 1), NETHERITE_HOE(false, 1), NETHERITE_SPEAR(false, 1),
    MACE(false, 1),
    DIAMOND_ORE(true, 64), DEEPSLATE_DIAMOND_ORE(true, 64), SHULKER_BOX(true, 1),
    ANVIL(true, 64), CHEST(true, 64), BARREL(true, 64), OAK_SIGN(true, 16), PLAYER_HEAD(true, 64), BARRIER(true, 64),
    LIGHTNING_ROD(true, 64), LIME_WOOL(true, 64), RED_WOOL(true, 64),
    GOLD_INGOT(false, 64), EMERALD(false, 64), WRITABLE_BOOK(false, 1), PAPER(false, 64), NAME_TAG(false, 64),
    LIME_DYE(false, 64), RED_DYE(false, 64);

    private final boolean block;
    private final int maxStackSize;

    Material(boolean block, int maxStackSize) {
        this.block = block;
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isBlock() {
        return block;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Whitespace is not turned into underscores here, unlike Bukkit's matchMaterial, so a name
     * with spaces gives null.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
