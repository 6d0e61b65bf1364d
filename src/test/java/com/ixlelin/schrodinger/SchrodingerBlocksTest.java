/*
 * Drives the whole plug-in through Bukkit.startServer, which reads plugin.yml and enables it. It
 * checks shimmering, collapse, dropping of changed blocks, natural spawns, persistence, the
 * safe-candidate list and the /quantum command from a player and from the console. Before each
 * test, a fresh world with chunk (0,0) loaded holds a stone block at (0,65,5), placed as a quantum
 * block with state B gold. After each test the server stops, and onDisable saves into the
 * temporary plugins folder. The expectations assume the default configuration: observe range 24
 * and a shimmer period of 4 ticks.
 */
package com.ixlelin.schrodinger;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's jobs, with the plug-in loaded from plugin.yml by the stand-in server. */
class SchrodingerBlocksTest {

    @TempDir
    File plugins;
    World world;
    SchrodingerBlocks plugin;
    Block block;

    @BeforeEach
    void start() throws Exception {
        // createWorld replaces any earlier world of that name, so each test starts with no blocks
        // set.
        world = Bukkit.createWorld("world");
        world.loadChunk(0, 0);
        // The world has to exist before startServer, because onEnable restores saved blocks
        // through Bukkit.getWorld.
        plugin = (SchrodingerBlocks) Bukkit.startServer(plugins);
        block = world.getBlockAt(0, 65, 5);
        block.setType(Material.STONE, false);
        plugin.getManager().place(block, Material.GOLD_BLOCK);
    }

    @AfterEach
    void stop() {
        Bukkit.stopServer();
    }

    /**
     * startServer clears the player list, so each test sees only the players it joins here.
     */
    Player playerAt(double z) {
        return Bukkit.join("Alex", new Location(world, 0.5, 64, z));
    }

    @Test
    void shimmersOnThePeriodWhileAPlayerIsNear() {
        // 30 blocks off: beyond observe-range (24), within 1.5 x it.
        Player player = playerAt(35.5);
        // The assertions pin the timing: gold through tick 11, stone at tick 12, and gold again at
        // tick 16, one change every 4 ticks.
        Bukkit.tick(8);
        assertEquals(Material.GOLD_BLOCK, block.getType());
        Bukkit.tick(3);
        assertEquals(Material.GOLD_BLOCK, block.getType());
        Bukkit.tick(1);
        assertEquals(Material.STONE, block.getType());
        Bukkit.tick(4);
        assertEquals(Material.GOLD_BLOCK, block.getType());
        // At 100 blocks off nobody is near. One tick later the block shows state A again, but the
        // manager still tracks it.
        player.teleport(new Location(world, 0.5, 64, 100));
        Bukkit.tick(1);
        assertEquals(Material.STONE, block.getType());
        assertNotNull(plugin.getManager().getAt(block.getLocation()));
    }

    @Test
    void collapsesWhenSeenAndNotBehindAWall() {
        // From z 0.5 the player looks along +z toward the block at z 5.
        Player player = playerAt(0.5);
        // The stone wall at z 3 sits between the player and the block, so 20 ticks must pass
        // without a collapse.
        Block wall = world.getBlockAt(0, 65, 3);
        wall.setType(Material.STONE, false);
        Bukkit.tick(20);
        QuantumBlock qb = plugin.getManager().getAt(block.getLocation());
        assertNotNull(qb);
        // Once the wall is air, one tick is enough for the look to reach the block and collapse it
        // into its seeded state.
        wall.setType(Material.AIR, false);
        Bukkit.tick(1);
        assertEquals(qb.collapseState(), block.getType());
        assertNull(plugin.getManager().getAt(block.getLocation()));
        // The first message is the collapse notice from notifyCollapse, which names the resulting
        // material.
        assertTrue(player.getMessages().get(0).contains(qb.collapseState().name()));
    }

    @Test
    void dropsABlockThatSomethingElseChanged() throws Exception {
        playerAt(35.5);
        // The block is changed behind the manager's back. After one tick it must stop tracking the
        // block and leave the dirt in place.
        block.setType(Material.DIRT, false);
        Bukkit.tick(1);
        assertNull(plugin.getManager().getAt(block.getLocation()));
        assertEquals(Material.DIRT, block.getType());
        // Nothing saved the drop but onDisable, so it holds after a restart only through that save.
        Bukkit.stopServer();
        // The restart reads the same plugins folder, so the dropped block must be absent from what
        // onDisable saved.
        assertNull(((SchrodingerBlocks) Bukkit.startServer(plugins)).getManager().getAt(block.getLocation()));
    }

    @Test
    void spawnsInALoadingChunkWithinTheYRange() throws Exception {
        // The file alone changes nothing until reloadConfig and manager.reload run. Keys it leaves
        // out keep their default values.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(),
                "natural-spawn:\n  chance-per-chunk: 1.0\n  max-per-chunk: 3\n  min-y: 0\n  max-y: 10\n");
        plugin.reloadConfig();
        plugin.getManager().reload();
        // Chunk (1,0) covers x 16 to 31 and z 0 to 15. Filling y from -5 to 15 with stone puts
        // candidates both inside and outside the Y range 0 to 10.
        for (int x = 16; x < 32; x++) {
            for (int y = -5; y <= 15; y++) {
                for (int z = 0; z < 16; z++) world.getBlockAt(x, y, z).setType(Material.STONE, false);
            }
        }
        // loadChunk fires ChunkLoadEvent, which the plug-in's listener passes to trySpawnInChunk.
        // At chance 1.0 at least one block must spawn, and at most 3.
        world.loadChunk(1, 0);
        List<QuantumBlock> spawned = plugin.getManager().activeBlocks().stream()
                .filter(qb -> qb.getLocation().getBlockX() >= 16).toList();
        assertTrue(!spawned.isEmpty() && spawned.size() <= 3);
        for (QuantumBlock qb : spawned) {
            assertTrue(qb.getLocation().getBlockX() < 32 && qb.getLocation().getBlockZ() < 16);
            assertTrue(qb.getLocation().getBlockY() >= 0 && qb.getLocation().getBlockY() <= 10);
            // State A is the block that was already there, stone in every filled position.
            assertEquals(Material.STONE, qb.getStateA());
        }
    }

    @Test
    void savedBlocksComeBackOnTheNextStart() throws Exception {
        // saveDefaultConfig in onEnable must have written config.yml into the data folder.
        assertTrue(new File(plugin.getDataFolder(), "config.yml").exists());
        Block other = world.getBlockAt(4, 10, 4);
        other.setType(Material.DIRT, false);
        // With null, the manager picks state B itself; the test only needs the saved values back
        // unchanged.
        QuantumBlock saved = plugin.getManager().place(other, null);
        Bukkit.stopServer();
        File store = new File(plugin.getDataFolder(), "quantum-blocks.txt");
        // The two appended lines name a world that does not exist and DIAMOND, which parseMaterial
        // rejects. Both must be skipped, leaving the 2 real blocks.
        Files.writeString(store.toPath(), "nowhere,1,2,3,STONE,DIRT,7\nworld,1,2,3,DIAMOND,DIRT,7\n",
                StandardOpenOption.APPEND);
        QuantumManager manager = ((SchrodingerBlocks) Bukkit.startServer(plugins)).getManager();
        assertEquals(2, manager.getActiveCount());
        QuantumBlock back = manager.getAt(other.getLocation());
        assertEquals(List.of(saved.getStateA(), saved.getStateB(), saved.getSeed()),
                List.of(back.getStateA(), back.getStateB(), back.getSeed()));
        assertEquals(Material.GOLD_BLOCK, manager.getAt(block.getLocation()).getStateB());
    }

    @Test
    void safeCandidatesAreSolidOccludingStillCurrentBlocksOffTheBlacklist() {
        // Left out: AIR, WATER, GLASS, SAND, FURNACE, INFESTED_STONE, LEGACY_STONE and DIAMOND.
        assertEquals(List.of(Material.STONE, Material.DIRT, Material.DEEPSLATE, Material.GOLD_BLOCK),
                plugin.getManager().getSafeCandidates());
        // The stone at (0,65,5) counts as safe, while (0,2,0) was never set and so is air.
        assertTrue(plugin.getManager().isSafeNaturalBlock(block));
        assertFalse(plugin.getManager().isSafeNaturalBlock(world.getBlockAt(0, 2, 0)));
    }

    @Test
    void playerPlacesInspectsAndForgetsTheBlockLookedAt() {
        // Each dispatch adds one reply, so the final assertion checks them all in order.
        Player player = playerAt(0.5);
        Bukkit.dispatchCommand(player, "quantum info");
        Bukkit.dispatchCommand(player, "quantum forget");
        Bukkit.dispatchCommand(player, "quantum info");
        // "nope" is no material and "diamond" no block. Both are refused before any change, so the
        // forgotten spot stays untracked.
        Bukkit.dispatchCommand(player, "quantum place nope");
        Bukkit.dispatchCommand(player, "quantum place diamond");
        assertNull(plugin.getManager().getAt(block.getLocation()));
        Bukkit.dispatchCommand(player, "quantum place deepslate");
        assertEquals(Material.DEEPSLATE, plugin.getManager().getAt(block.getLocation()).getStateB());
        // Looking along -z turns the player away from every block that was set, so the bare place
        // finds nothing within 6.
        player.teleport(player.getLocation().setDirection(new Vector(0, 0, -1)));
        Bukkit.dispatchCommand(player, "quantum place");
        assertEquals(List.of("Quantum block: state A STONE, state B GOLD_BLOCK.",
                "That block is no longer a quantum block.", "That is not a quantum block.",
                "nope is not a block material.", "diamond is not a block material.",
                "Quantum block placed: state A STONE, state B DEEPSLATE.", "Look at a block within 6 blocks."),
                player.getMessages());
    }

    @Test
    void consoleReadsStatusReloadsAndClears() throws Exception {
        List<String> said = new ArrayList<>();
        // A method reference acts as the console and collects each reply in said.
        CommandSender console = said::add;
        // With a cap of 1, the block placed in setup already fills it, hence 1/1 in status and the
        // player's refused place.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), "max-active-blocks: 1\n");
        Bukkit.dispatchCommand(console, "quantum reload");
        Bukkit.dispatchCommand(console, "quantum status");
        Bukkit.dispatchCommand(console, "quantum place");
        // An unknown subcommand returns false, so the usage line from plugin.yml is sent instead.
        Bukkit.dispatchCommand(console, "quantum bogus");
        Player player = playerAt(0.5);
        Bukkit.dispatchCommand(player, "quantum place");
        assertEquals(List.of("The cap of 1 quantum blocks is reached."), player.getMessages());
        Bukkit.dispatchCommand(console, "quantum clear");
        assertEquals(0, plugin.getManager().getActiveCount());
        assertEquals(List.of("SchrodingerBlocks configuration reloaded.",
                "Quantum blocks: 1/1, observe range 24.0, shimmer period 4 ticks, 4 safe candidates.",
                "Natural spawn: on, chance 0.12, at most 1 per chunk, Y -60 to 64.",
                "/quantum place needs a player.",
                "/quantum place [material] | info | forget | clear | status | reload",
                "Forgot 1 quantum block(s)."), said);
    }
}
