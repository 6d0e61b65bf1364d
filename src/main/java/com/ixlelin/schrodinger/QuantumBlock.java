package com.ixlelin.schrodinger;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Immutable record describing a single quantum block. The seed is derived
 * deterministically from the block's coordinates, so state B and the
 * collapse outcome are reproducible for a given position.
 */
public final class QuantumBlock {

    private final Location location;
    private final Material stateA;
    private final Material stateB;
    private final long seed;

    public QuantumBlock(Location location, Material stateA, Material stateB, long seed) {
        this.location = location;
        this.stateA = stateA;
        this.stateB = stateB;
        this.seed = seed;
    }

    public Location getLocation() {
        return location;
    }

    public Material getStateA() {
        return stateA;
    }

    public Material getStateB() {
        return stateB;
    }

    public long getSeed() {
        return seed;
    }

    /**
     * Roll the 50/50 collapse outcome. Uses {@link Random} initialized from
     * {@link #seed} so the outcome is deterministic per-block.
     */
    public Material collapseState() {
        // A fresh Random built from the same seed each call, so every call for one position gives
        // the same material.
        return new Random(seed).nextBoolean() ? stateA : stateB;
    }

    /**
     * Deterministic seed from a block position. The final mixing steps spread
     * adjacent coordinates into uncorrelated seeds.
     */
    public static long seedFor(int x, int y, int z) {
        long h = 1125899906842597L;
        // Coordinates are folded in x, y, z order, so swapping two coordinates gives a different
        // seed.
        h = 31L * h + x;
        h = 31L * h + y;
        h = 31L * h + z;
        // murmur3 fmix64 finalizer
        h ^= (h >>> 33);
        h *= 0xFF51AFD7ED558CCDL;
        h ^= (h >>> 33);
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= (h >>> 33);
        return h;
    }

    /**
     * Pick a deterministic stateB from the safe-candidate list using the
     * given seed. The same seed always yields the same material.
     */
    public static Material seededStateB(long seed, List<Material> candidates) {
        // A null or empty list yields STONE rather than failing.
        if (candidates == null || candidates.isEmpty()) {
            return Material.STONE;
        }
        // Use a different seed mixer so stateA->stateB isn't correlated trivially
        // with the same bits that drive the collapse RNG.
        Random r = new Random(seed ^ 0x9E3779B97F4A7C15L);
        // Index in [0, size), so the result is always one of the candidates; it may equal stateA.
        return candidates.get(r.nextInt(candidates.size()));
    }
}
