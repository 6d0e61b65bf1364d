// Stand-in for Bukkit's World: its blocks are kept in memory, air where unset,
// and it knows which chunks are loaded; loading a chunk fires ChunkLoadEvent.
package org.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {

    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Set<List<Integer>> loadedChunks = new HashSet<>();

    World(String name) { this.name = name; }
    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** Stand-in only: the memory behind Block.getType() and Block.setType(). */
    public Material getTypeAt(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(List.of(x, z)); }

    public void loadChunk(int x, int z) {
        if (loadedChunks.add(List.of(x, z))) {
            Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(new Chunk(this, x, z)));
        }
    }

    /** Walks the ray from start in small steps and returns the first solid block it meets, or null. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        Vector step = direction.clone().normalize();
        for (double d = 0.0; d <= maxDistance; d += 0.01) {
            Block block = getBlockAt(start.clone().add(step.getX() * d, step.getY() * d, step.getZ() * d));
            if (block.getType().isSolid()) return new RayTraceResult(block);
        }
        return null;
    }

    /** Particles are not drawn here. */
    public void spawnParticle(Particle particle, Location location, int count,
            double offsetX, double offsetY, double offsetZ, double extra) {}

    /** Sounds are not played here. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {}
}
