/*
 * Runs a scripted scene and prints what happens. A stone block at (0,65,4) becomes a quantum block
 * with state B gold. The player watches it alternate from about 26 blocks away, then steps close,
 * and it collapses. The world, the chunk and the block are set up before the server starts, and
 * then the command targets that block.
 */
package com.ixlelin.schrodinger;

import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** The plug-in in the stand-in server: a quantum block is placed, shimmers, and collapses when seen. */
public final class Example {

    public static void main(String[] args) throws Exception {
        World world = Bukkit.createWorld("world");
        world.loadChunk(0, 0);
        Block block = world.getBlockAt(0, 65, 4);
        block.setType(Material.STONE, false);
        Bukkit.startServer(Files.createTempDirectory("plugins").toFile());
        // The location's look direction defaults to +z, so the stone block four blocks ahead is
        // the one targeted.
        Player player = Bukkit.join("Alex", new Location(world, 0.5, 64, 0.5));
        System.out.println("Alex looks at the stone block 4 blocks away: /quantum place gold_block");
        Bukkit.dispatchCommand(player, "quantum place gold_block");
        // From z 30.5 the block is about 26.5 away: outside the 24-block observe range, but inside
        // 1.5 times it (36).
        player.teleport(new Location(world, 0.5, 64, 30.5));
        System.out.println("Alex walks 26 blocks off: near enough to make it shimmer, too far to observe it.");
        // Four-tick steps match the 4-tick shimmer period, so successive prints can show the two
        // states in turn.
        for (int tick = 4; tick <= 16; tick += 4) {
            Bukkit.tick(4);
            System.out.println("tick " + tick + ": the block shows " + block.getType());
        }
        player.teleport(new Location(world, 0.5, 64, 10.5));
        System.out.println("Alex comes back within 24 blocks and sees it.");
        // A single tick is enough for the observation check to run and collapse the block.
        Bukkit.tick(1);
        System.out.println("The block is now " + block.getType() + ".");
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "quantum status");
        Bukkit.stopServer();
    }
}
