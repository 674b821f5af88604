/* Stand-in for the Paper API: item types (only those the plug-in, its files and the console use). */
package org.bukkit;

import java.util.Locale;

/** An item type. */
public enum Material {
    AIR,
    STONE,
    DIRT,
    DIAMOND,
    DIAMOND_SWORD,
    DIAMOND_HELMET,
    BREAD,
    PAPER,
    NAME_TAG,
    SPECTRAL_ARROW,
    GRAY_STAINED_GLASS_PANE,
    WHITE_DYE,
    GRAY_DYE,
    RED_DYE,
    ORANGE_DYE,
    YELLOW_DYE,
    LIME_DYE,
    LIGHT_BLUE_DYE,
    BLUE_DYE,
    MAGENTA_DYE,
    PINK_DYE;

    public boolean isAir() {
        return this == AIR;
    }

    /** The material for a name such as "red_dye" or "minecraft:red_dye", or null. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        if (key.startsWith("MINECRAFT")) key = key.substring("MINECRAFT".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
