/*
 * Tracks quantum blocks by a world-and-coordinates string key and runs a one-tick timer that
 * shimmers, resets and collapses them. Blocks enter through place, trySpawnInChunk or restore, and
 * each key lives in both active and shimmerPhase; most changes then persist the whole active set
 * through the plugin's store. Each tick snapshots the online players and active entries, and for
 * every block in a loaded chunk it does one of four things: resets it to stateA when no player is
 * within 1.5 times the observe range, drops it when its type matches neither state, collapses it
 * when a player in range can see it, or else flips it on the shimmer cadence. Nothing moves until
 * start is called, and reload copies config values into the fields the tick reads.
 */
package com.ixlelin.schrodinger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Registry of all currently-tracked quantum blocks plus the per-tick
 * shimmer/observe loop. While a player is nearby the real block flips
 * between stateA and stateB on the shimmer cadence, and it collapses to
 * one of the two once a player in range has line of sight to it.
 */
public final class QuantumManager {

    private final SchrodingerBlocks plugin;
    /**
     * Keyed by keyOf, so one block position holds at most one record; a second put for the same
     * position replaces the first.
     */
    private final Map<String, QuantumBlock> active = new ConcurrentHashMap<>();
    /**
     * Records which state the block last showed: true means stateA, false means stateB. A new
     * entry starts false, so the first flip shows stateA.
     */
    private final Map<String, Boolean> shimmerPhase = new ConcurrentHashMap<>();
    /**
     * Null whenever no timer is scheduled; start and stop keep it that way.
     */
    private BukkitRunnable task;

    /**
     * Built once in the constructor; reload does not rebuild it.
     */
    private final List<Material> safeCandidates;

    private double observeRange;
    private long shimmerPeriod;
    private int maxBlocks;
    private boolean naturalEnabled;
    private double naturalChance;
    private int naturalMaxPerChunk;
    private int naturalMinY;
    private int naturalMaxY;

    public QuantumManager(SchrodingerBlocks plugin) {
        this.plugin = plugin;
        this.safeCandidates = buildSafeCandidates();
        reload();
    }

    /**
     * Reads each setting with a default and bounds it; for example, min-y 80 with max-y 10 is
     * swapped to the range 10..80. shimmerPeriod and observeRange are read on every tick, so they
     * take effect without a restart.
     */
    public void reload() {
        this.observeRange = Math.max(1.0,
                plugin.getConfig().getDouble("observe-range", 24.0));
        this.shimmerPeriod = Math.max(1L,
                plugin.getConfig().getLong("shimmer-period-ticks", 4L));
        this.maxBlocks = Math.max(1,
                plugin.getConfig().getInt("max-active-blocks", 500));
        this.naturalEnabled = plugin.getConfig().getBoolean("natural-spawn.enabled", true);
        this.naturalChance = clamp01(plugin.getConfig().getDouble("natural-spawn.chance-per-chunk", 0.12));
        this.naturalMaxPerChunk = Math.max(0, plugin.getConfig().getInt("natural-spawn.max-per-chunk", 1));
        int minY = plugin.getConfig().getInt("natural-spawn.min-y", -60);
        int maxY = plugin.getConfig().getInt("natural-spawn.max-y", 64);
        this.naturalMinY = Math.min(minY, maxY);
        this.naturalMaxY = Math.max(minY, maxY);
    }

    private static double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    public double getObserveRange() { return observeRange; }
    public long getShimmerPeriod() { return shimmerPeriod; }
    public int getActiveCount() { return active.size(); }
    public int getMaxBlocks() { return maxBlocks; }
    public List<Material> getSafeCandidates() { return safeCandidates; }
    public int getSafeCandidateCount() { return safeCandidates.size(); }
    public boolean isNaturalSpawnEnabled() { return naturalEnabled; }
    public double getNaturalChance() { return naturalChance; }
    public int getNaturalMaxPerChunk() { return naturalMaxPerChunk; }
    public int getNaturalMinY() { return naturalMinY; }
    public int getNaturalMaxY() { return naturalMaxY; }

    /**
     * If a Material is in this set OR fails any of the
     * {@code isBlock() && isSolid() && isOccluding() && !hasGravity() &&
     * !isLegacy() && !isAir()} predicates we treat it as unsafe. This keeps
     * quantum blocks out of furnaces, dispensers, pistons and similar
     * functional blocks.
     */
    // Names rather than enum constants, so entries that don't exist on the
    // running server version resolve to null via matchByName() and are
    // silently skipped.
    private static final String[] BLACKLIST_NAMES = {
            "DISPENSER", "DROPPER", "FURNACE", "BLAST_FURNACE", "SMOKER",
            "OBSERVER", "NOTE_BLOCK", "JUKEBOX", "CRAFTER",
            "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK",
            "STRUCTURE_BLOCK", "JIGSAW",
            "SPAWNER", "TRIAL_SPAWNER", "VAULT",
            "BARRIER", "LIGHT",
            "REDSTONE_LAMP", "REDSTONE_ORE", "DEEPSLATE_REDSTONE_ORE",
            "TARGET",
            "PISTON", "STICKY_PISTON", "PISTON_HEAD", "MOVING_PISTON",
            "BEDROCK",
            "SCULK_CATALYST", "SCULK_SHRIEKER",
            "BUDDING_AMETHYST",
    };

    private static final String[] FALLBACK_NAMES = {
            "STONE", "COBBLESTONE", "DEEPSLATE", "OAK_PLANKS",
            "STONE_BRICKS", "DIRT", "ANDESITE",
    };

    /**
     * The list keeps the order of Material.values(). seededStateB picks by index, so this order
     * decides which stateB a given seed produces.
     */
    private List<Material> buildSafeCandidates() {
        Set<Material> blacklist = new HashSet<>();
        for (String name : BLACKLIST_NAMES) {
            Material m = matchByName(name);
            if (m != null) blacklist.add(m);
        }
        List<Material> out = new ArrayList<>();
        // A material is kept only if it passes every check below in turn; any exception from a
        // property lookup drops that material.
        for (Material m : Material.values()) {
            try {
                if (!m.isBlock()) continue;
                if (m.isLegacy()) continue;
                if (!m.isSolid()) continue;
                if (!m.isOccluding()) continue;
                if (m.hasGravity()) continue;
                if (m.isAir()) continue;
                if (blacklist.contains(m)) continue;
                // Infested variants are excluded as well
                if (m.name().startsWith("INFESTED_")) continue;
                out.add(m);
            } catch (Throwable ignored) {
                // Skip materials whose property lookups fail.
            }
        }
        // The hardcoded names are tried only when the scan found nothing, and a name missing on
        // this server is skipped.
        if (out.isEmpty()) {
            plugin.getLogger().warning("Safe-candidate scan produced no materials; using hardcoded fallback set.");
            for (String name : FALLBACK_NAMES) {
                Material m = matchByName(name);
                if (m != null) out.add(m);
            }
        }
        // Ensures the list is never empty, so index-based picks always have a candidate.
        if (out.isEmpty()) out.add(Material.STONE); // last-ditch sanity
        return Collections.unmodifiableList(out);
    }

    /**
     * Resolve a Material by name, returning null for names that do not
     * exist on this server version.
     */
    private static Material matchByName(String name) {
        try {
            // valueOf needs the exact upper-case constant name.
            return Material.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException ex) {
            return null;
        }
    }

    /**
     * Returns true iff the block's material is in our safe candidate set.
     */
    public boolean isSafeNaturalBlock(Block block) {
        if (block == null) return false;
        Material type = block.getType();
        // Air is rejected before the list lookup.
        if (type.isAir()) return false;
        return safeCandidates.contains(type);
    }

    /**
     * Returns null without changing anything once maxBlocks records exist. stateA is whatever the
     * block is now, and it is not checked against the safe list. Every successful call saves the
     * full set.
     */
    public QuantumBlock place(Block block, Material forcedStateB) {
        if (active.size() >= maxBlocks) return null;
        Location loc = block.getLocation();
        // Because the seed comes only from coordinates, the same position always gets the same
        // stateB, unless one is forced, and the same collapse result.
        long seed = QuantumBlock.seedFor(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material stateA = block.getType();
        Material stateB = forcedStateB != null
                ? forcedStateB
                : QuantumBlock.seededStateB(seed, safeCandidates);
        QuantumBlock qb = new QuantumBlock(loc, stateA, stateB, seed);
        String key = keyOf(loc);
        active.put(key, qb);
        shimmerPhase.put(key, false);
        plugin.getStore().save(active.values());
        return qb;
    }

    /**
     * Randomly roll for new quantum blocks inside the given chunk.
     * Uses ThreadLocalRandom so we do not touch the seeded RNG used for
     * collapse determinism; blocks already tracked in {@link #active} are
     * skipped.
     */
    public int trySpawnInChunk(Chunk chunk) {
        if (!naturalEnabled || naturalMaxPerChunk <= 0) return 0;
        if (chunk == null) return 0;
        World world = chunk.getWorld();
        if (world == null) return 0;
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // nextDouble is in [0,1), so a chance of 0.12 lets about 12% of calls go on; 0 never does
        // and 1 always does.
        if (rng.nextDouble() >= naturalChance) return 0;
        // Clamps the configured band to the world's height. With min-y -60 and a world minimum of
        // -64, loY stays -60. If the band lies wholly outside the world, loY exceeds hiY and
        // nothing spawns.
        int loY = Math.max(naturalMinY, world.getMinHeight());
        int hiY = Math.min(naturalMaxY, world.getMaxHeight() - 1);
        if (loY > hiY) return 0;
        int placed = 0;
        // Counts attempts, not placements: an attempt on an unsafe or already tracked block uses
        // up one try.
        for (int attempt = 0; attempt < naturalMaxPerChunk && active.size() < maxBlocks; attempt++) {
            // Shifting the chunk index by 4 gives its first block coordinate; for example, chunk x
            // 3 covers blocks 48..63.
            int x = (chunk.getX() << 4) + rng.nextInt(16);
            int z = (chunk.getZ() << 4) + rng.nextInt(16);
            // The bound is inclusive at both ends: for -60..64, nextInt(125) gives offsets 0..124.
            int y = loY + rng.nextInt(hiY - loY + 1);
            Block block;
            try {
                block = world.getBlockAt(x, y, z);
            } catch (Throwable t) {
                continue;
            }
            if (!isSafeNaturalBlock(block)) continue;
            Location loc = block.getLocation();
            String key = keyOf(loc);
            if (active.containsKey(key)) continue;
            long seed = QuantumBlock.seedFor(x, y, z);
            Material stateA = block.getType();
            Material stateB = QuantumBlock.seededStateB(seed, safeCandidates);
            QuantumBlock qb = new QuantumBlock(loc, stateA, stateB, seed);
            active.put(key, qb);
            shimmerPhase.put(key, false);
            placed++;
        }
        // Saves only when something was added.
        if (placed > 0) {
            plugin.getStore().save(active.values());
        }
        return placed;
    }

    public QuantumBlock getAt(Location loc) {
        return active.get(keyOf(loc));
    }

    public boolean forget(Location loc) {
        String key = keyOf(loc);
        // The phase entry is dropped along with the record, and the store is written only if a
        // record existed.
        boolean removed = active.remove(key) != null;
        shimmerPhase.remove(key);
        if (removed) plugin.getStore().save(active.values());
        return removed;
    }

    /**
     * Returns the count before clearing. World blocks keep whatever state they show now; only
     * tracking is dropped.
     */
    public int forgetAll() {
        int n = active.size();
        active.clear();
        shimmerPhase.clear();
        plugin.getStore().save(active.values());
        return n;
    }

    /**
     * Neither saves nor checks maxBlocks; the phase is reset to false.
     */
    public void restore(QuantumBlock qb) {
        String key = keyOf(qb.getLocation());
        active.put(key, qb);
        shimmerPhase.put(key, false);
    }

    public void start() {
        // Cancelling any earlier timer first keeps at most one loop per manager; a restart also
        // resets the tick counter.
        stop();
        this.task = new BukkitRunnable() {
            private long ticks = 0L;
            @Override
            public void run() {
                ticks++;
                tick(ticks);
            }
        };
        // Runs after a one-tick delay and then every tick, so the counter passed to tick starts at
        // 1.
        task.runTaskTimer(plugin, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            // cancel throws IllegalStateException when the runnable was never scheduled.
            try { task.cancel(); } catch (IllegalStateException ignored) { /* not scheduled */ }
            task = null;
        }
    }

    private void tick(long ticks) {
        if (active.isEmpty()) return;
        // With a period of 4, flips happen on ticks 4, 8, 12 and so on.
        boolean flipThisTick = (ticks % shimmerPeriod) == 0L;
        // Snapshots let the loop remove map entries without disturbing iteration.
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        List<Map.Entry<String, QuantumBlock>> entries = new ArrayList<>(active.entrySet());
        double rangeSq = observeRange * observeRange;
        // With the default range of 24, shimmering continues within 36 blocks, but collapsing
        // needs a viewer within 24.
        double nearRange = observeRange * 1.5;
        double nearRangeSq = nearRange * nearRange;
        for (Map.Entry<String, QuantumBlock> entry : entries) {
            String key = entry.getKey();
            QuantumBlock qb = entry.getValue();
            Location loc = qb.getLocation();
            World world = loc.getWorld();
            if (world == null) {
                active.remove(key);
                shimmerPhase.remove(key);
                continue;
            }
            // Blocks in unloaded chunks stay tracked but are not touched, so the check does not
            // load chunks.
            if (!world.isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) continue;

            // No player nearby: put the block back to stateA and skip shimmering.
            if (!hasNearbyPlayer(loc, world, players, nearRangeSq)) {
                Block idle = world.getBlockAt(loc);
                // Acts only when the block shows stateB and the two states differ. Setting the
                // phase to true means the next flip shows stateB.
                if (idle.getType() == qb.getStateB() && qb.getStateA() != qb.getStateB()) {
                    // Passing false for physics makes setType skip neighbour updates.
                    try { idle.setType(qb.getStateA(), false); } catch (Throwable ignored) {}
                    shimmerPhase.put(key, true);
                }
                continue;
            }

            Block block = world.getBlockAt(loc);
            // Block was changed by something else; forget it silently.
            if (block.getType() != qb.getStateA() && block.getType() != qb.getStateB()) {
                active.remove(key);
                shimmerPhase.remove(key);
                continue;
            }

            Player observer = findObserver(qb, block, players, rangeSq);
            if (observer != null) {
                collapse(key, qb, block, observer);
                continue;
            }

            // Shimmer: flip stateA<->stateB and emit a particle.
            if (flipThisTick) {
                // Toggles the stored phase and maps true to stateA and false to stateB.
                boolean phase = !shimmerPhase.getOrDefault(key, false);
                shimmerPhase.put(key, phase);
                Material show = phase ? qb.getStateA() : qb.getStateB();
                // Skips the world write when the block already shows the chosen state.
                if (block.getType() != show) {
                    try {
                        block.setType(show, false);
                    } catch (Throwable ignored) {
                    }
                }
                emitShimmerParticle(world, loc);
            }
        }

        // periodic flush every 100 ticks
        if (ticks % 100L == 0L) {
            plugin.getStore().save(active.values());
        }
    }

    private boolean hasNearbyPlayer(Location loc, World world, List<Player> players, double rangeSq) {
        // Measures from the block's centre to the player's feet, unlike findObserver, which uses
        // the eye position.
        double cx = loc.getBlockX() + 0.5;
        double cy = loc.getBlockY() + 0.5;
        double cz = loc.getBlockZ() + 0.5;
        for (Player p : players) {
            if (!p.isOnline() || p.isDead()) continue;
            Location pl = p.getLocation();
            if (pl.getWorld() == null || !pl.getWorld().equals(world)) continue;
            double dx = pl.getX() - cx;
            double dy = pl.getY() - cy;
            double dz = pl.getZ() - cz;
            if (dx * dx + dy * dy + dz * dz <= rangeSq) return true;
        }
        return false;
    }

    /**
     * Returns the first player in range who can see the block, using a
     * raytrace so blocks behind walls are not collapsed.
     */
    private Player findObserver(QuantumBlock qb, Block block, List<Player> players, double rangeSq) {
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        for (Player p : players) {
            if (!p.isOnline() || p.isDead()) continue;
            Location eye = p.getEyeLocation();
            if (eye.getWorld() == null || !eye.getWorld().equals(center.getWorld())) continue;
            // Uses the plain observe range, squared, from the eye to the block centre.
            if (eye.distanceSquared(center) > rangeSq) continue;
            if (hasLineOfSight(eye, block, qb)) return p;
        }
        return null;
    }

    private boolean hasLineOfSight(Location eye, Block target, QuantumBlock qb) {
        World world = eye.getWorld();
        if (world == null) return false;
        Vector start = eye.toVector();
        Vector center = target.getLocation().add(0.5, 0.5, 0.5).toVector();
        Vector dir = center.clone().subtract(start);
        double len = dir.length();
        // An eye almost at the block centre counts as seeing it.
        if (len < 0.0001) return true;
        dir.normalize();
        // One extra block of reach lets the ray reach the target instead of stopping just short of
        // it.
        double maxDist = len + 1.0;
        // Fluids are ignored and passable blocks are skipped, so any other solid hit on the way
        // blocks the view.
        RayTraceResult hit = world.rayTraceBlocks(eye, dir, maxDist, FluidCollisionMode.NEVER, true);
        if (hit == null || hit.getHitBlock() == null) return false;
        Block hitBlock = hit.getHitBlock();
        // Only a hit on the target's own coordinates counts as line of sight.
        return hitBlock.getX() == target.getX()
                && hitBlock.getY() == target.getY()
                && hitBlock.getZ() == target.getZ();
    }

    private void collapse(String key, QuantumBlock qb, Block block, Player observer) {
        // Tracking is removed first, so later ticks never see this position again, even though the
        // block now shows only one state.
        active.remove(key);
        shimmerPhase.remove(key);
        // Seeded from the block's coordinates, so the same position always collapses to the same
        // material.
        Material result = qb.collapseState();
        block.setType(result, false);
        World world = block.getWorld();
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        if (world != null) {
            try {
                world.spawnParticle(Particle.END_ROD, center, 18, 0.25, 0.25, 0.25, 0.02);
                world.spawnParticle(Particle.WITCH, center, 12, 0.3, 0.3, 0.3, 0.0);
                world.playSound(center, Sound.BLOCK_BEACON_DEACTIVATE, 0.6f, 1.6f);
                world.playSound(center, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 0.7f, 1.2f);
            } catch (Throwable ignored) {
                // Particles and sounds are cosmetic.
            }
        }
        // The observer is the first qualifying player in online-list order.
        plugin.notifyCollapse(observer, qb, result);
        plugin.getStore().save(active.values());
    }

    private void emitShimmerParticle(World world, Location loc) {
        try {
            Location center = loc.clone().add(0.5, 0.5, 0.5);
            world.spawnParticle(Particle.PORTAL, center, 4, 0.3, 0.3, 0.3, 0.01);
        } catch (Throwable ignored) {
        }
    }

    public static String keyOf(Location loc) {
        // Missing worlds become "?"; for example, a block at 10, 64, -3 in "world" gives
        // "world,10,64,-3".
        String w = loc.getWorld() != null ? loc.getWorld().getName() : "?";
        return w + "," + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }

    public Collection<QuantumBlock> activeBlocks() {
        // Returns a copy, so callers cannot change the registry through it.
        return new ArrayList<>(active.values());
    }

    public Iterator<QuantumBlock> iterator() {
        return new ArrayList<>(active.values()).iterator();
    }

    public static Material parseMaterial(String name, Material fallback) {
        if (name == null) return fallback;
        // Trims the name and lets matchMaterial resolve it. Unknown names and non-block materials
        // both return the fallback.
        Material m = Material.matchMaterial(name.trim());
        if (m == null || !m.isBlock()) return fallback;
        return m;
    }
}
