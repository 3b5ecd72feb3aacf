// Stand-in for the Paper API's org.bukkit.Material (only what StoreAgent and the host use).
package org.bukkit;

import java.util.Locale;

/**
 * Defines only a few materials, so other names Paper knows give null here.
 */
public enum Material {
    AIR, STONE, COBBLESTONE, OAK_LOG, TORCH, CHEST, BARRIER, ARROW, PLAYER_HEAD, GRAY_STAINED_GLASS_PANE,
    DIAMOND, DIAMOND_BLOCK, GOLD_INGOT, GOLD_BLOCK, IRON_INGOT, IRON_BLOCK, NETHERITE_INGOT, EMERALD, EMERALD_BLOCK,
    NAME_TAG, BOOK, PAPER, BREAD, COOKED_BEEF, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, EXPERIENCE_BOTTLE,
    NETHER_STAR, BEACON, ENDER_PEARL(16), DIAMOND_SWORD(1), IRON_SWORD(1), NETHERITE_SWORD(1), DIAMOND_PICKAXE(1),
    BOW(1), SHIELD(1), ELYTRA(1), TOTEM_OF_UNDYING(1), ENCHANTED_BOOK(1);

    private final int maxStack;

    Material() { this(64); }
    Material(int maxStack) { this.maxStack = maxStack; }

    public int getMaxStackSize() { return maxStack; }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        return getMaterial(n.startsWith("MINECRAFT:") ? n.substring(10) : n);
    }
}
