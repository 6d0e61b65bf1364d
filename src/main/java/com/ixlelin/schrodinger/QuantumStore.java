/*
 * Persists quantum blocks as comma-separated lines holding the location key from
 * QuantumManager.keyOf, then state A, state B and the seed. load therefore expects exactly seven
 * fields. save overwrites the whole file with the blocks given. load rebuilds QuantumBlock objects
 * and drops any line it cannot resolve. Read and write failures come out as UncheckedIOException.
 */
package com.ixlelin.schrodinger;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Plain-text store of the tracked quantum blocks, one line a block:
 * world,x,y,z,stateA,stateB,seed.
 */
public final class QuantumStore {

    private final File file;

    public QuantumStore(File file) {
        this.file = file;
    }

    /** Rewrites the file with exactly the given blocks. */
    public void save(Collection<QuantumBlock> blocks) {
        List<String> lines = new ArrayList<>();
        for (QuantumBlock qb : blocks) {
            lines.add(QuantumManager.keyOf(qb.getLocation()) + "," + qb.getStateA() + ","
                    + qb.getStateB() + "," + qb.getSeed());
        }
        try {
            // With no open options Files.write creates or truncates the file, so a block left out
            // of the collection disappears; an empty collection leaves an empty file.
            Files.write(file.toPath(), lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the saved blocks back; lines whose world or material is unknown are skipped. */
    public List<QuantumBlock> load() {
        List<QuantumBlock> out = new ArrayList<>();
        // A missing file, as on the first start, means no blocks rather than an error.
        if (!file.exists()) return out;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            String[] f = line.split(",");
            // Lines without exactly seven fields are skipped, blank ones included, since
            // "".split(",") gives one field.
            if (f.length != 7) continue;
            World world = Bukkit.getWorld(f[0]);
            Material stateA = QuantumManager.parseMaterial(f[4], null);
            Material stateB = QuantumManager.parseMaterial(f[5], null);
            // A world that Bukkit does not know, or a name that parseMaterial rejects, drops the
            // line.
            if (world == null || stateA == null || stateB == null) continue;
            // A malformed number throws NumberFormatException, which nothing here catches, so one
            // bad coordinate stops the whole load.
            Location loc = new Location(world, Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
            out.add(new QuantumBlock(loc, stateA, stateB, Long.parseLong(f[6])));
        }
        return out;
    }
}
