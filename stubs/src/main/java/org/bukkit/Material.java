// Stand-in for Bukkit's Material: a handful of materials with the properties
// that the plug-in reads.
package org.bukkit;

import java.util.Locale;

public enum Material {
    // block, solid, occluding, gravity
    AIR(true, false, false, false),
    STONE(true, true, true, false),
    DIRT(true, true, true, false),
    DEEPSLATE(true, true, true, false),
    GOLD_BLOCK(true, true, true, false),
    WATER(true, false, false, false),
    GLASS(true, true, false, false),
    SAND(true, true, true, true),
    FURNACE(true, true, true, false),
    INFESTED_STONE(true, true, true, false),
    LEGACY_STONE(true, true, true, false),
    DIAMOND(false, false, false, false);

    private final boolean block;
    private final boolean solid;
    private final boolean occluding;
    private final boolean gravity;

    Material(boolean block, boolean solid, boolean occluding, boolean gravity) {
        this.block = block;
        this.solid = solid;
        this.occluding = occluding;
        this.gravity = gravity;
    }

    public boolean isBlock() { return block; }
    public boolean isSolid() { return solid; }
    public boolean isOccluding() { return occluding; }
    public boolean hasGravity() { return gravity; }
    public boolean isAir() { return this == AIR; }
    public boolean isLegacy() { return name().startsWith("LEGACY_"); }

    /** The current material of that name, in any case and with or without the "minecraft:" prefix, else null. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        for (Material material : values()) {
            if (!material.isLegacy() && material.name().equals(key)) return material;
        }
        return null;
    }
}
