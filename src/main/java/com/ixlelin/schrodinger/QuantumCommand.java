/*
 * Parses /quantum and acts on its first argument, lower-cased so any case matches. clear, status
 * and reload work on the plug-in's QuantumManager and answer any sender. place, info and forget
 * need a Player. They find the block that player looks at within REACH, then place, read or forget
 * the quantum block there. Returning false, for no argument or an unknown subcommand, makes Bukkit
 * show the command's usage instead of a reply.
 */
package com.ixlelin.schrodinger;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Executor of /quantum: place, info and forget act on the block the player
 * looks at; clear, status and reload work from the console too.
 */
public final class QuantumCommand implements CommandExecutor {

    /** How far, in blocks, a player reaches for the block looked at. */
    private static final int REACH = 6;

    private final SchrodingerBlocks plugin;

    public QuantumCommand(SchrodingerBlocks plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no subcommand there is nothing to dispatch, so false hands the sender the usage
        // text.
        if (args.length == 0) return false;
        QuantumManager manager = plugin.getManager();
        // Locale.ROOT keeps the lower-casing independent of the server's locale, so "PLACE"
        // matches "place" everywhere.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "clear":
                sender.sendMessage("Forgot " + manager.forgetAll() + " quantum block(s).");
                return true;
            case "status":
                sender.sendMessage("Quantum blocks: " + manager.getActiveCount() + "/" + manager.getMaxBlocks()
                        + ", observe range " + manager.getObserveRange() + ", shimmer period "
                        + manager.getShimmerPeriod() + " ticks, " + manager.getSafeCandidateCount() + " safe candidates.");
                sender.sendMessage("Natural spawn: " + (manager.isNaturalSpawnEnabled() ? "on" : "off")
                        + ", chance " + manager.getNaturalChance() + ", at most " + manager.getNaturalMaxPerChunk()
                        + " per chunk, Y " + manager.getNaturalMinY() + " to " + manager.getNaturalMaxY() + ".");
                return true;
            case "reload":
                // The configuration is reread before the manager reloads, so the manager's reload
                // runs after the new file is in memory.
                plugin.reloadConfig();
                manager.reload();
                sender.sendMessage("SchrodingerBlocks configuration reloaded.");
                return true;
            // These three fall through to the player-only path below; every other word ends at
            // default with false.
            case "place":
            case "info":
            case "forget":
                break;
            default:
                return false;
        }
        // A console sender gets an explanation and true, so no usage text follows it.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("/" + label + " " + sub + " needs a player.");
            return true;
        }
        // forced stays null for info, forget and a bare place, and a bare place then passes null
        // on to manager.place.
        Material forced = null;
        if (sub.equals("place") && args.length > 1) {
            // The material is checked before the target block, so a bad name is reported even when
            // the player looks at nothing; "nope" and "diamond" are both refused this way in the
            // tests.
            forced = QuantumManager.parseMaterial(args[1], null);
            if (forced == null) {
                player.sendMessage(args[1] + " is not a block material.");
                return true;
            }
        }
        // This is null when no block lies within REACH blocks along the player's look.
        Block block = player.getTargetBlockExact(REACH);
        if (block == null) {
            player.sendMessage("Look at a block within " + REACH + " blocks.");
            return true;
        }
        if (sub.equals("place")) {
            // A null result means the manager refused the placement, which this reply reports as
            // the cap being reached.
            QuantumBlock qb = manager.place(block, forced);
            player.sendMessage(qb == null
                    ? "The cap of " + manager.getMaxBlocks() + " quantum blocks is reached."
                    : "Quantum block placed: state A " + qb.getStateA() + ", state B " + qb.getStateB() + ".");
        } else if (sub.equals("info")) {
            QuantumBlock qb = manager.getAt(block.getLocation());
            player.sendMessage(qb == null
                    ? "That is not a quantum block."
                    : "Quantum block: state A " + qb.getStateA() + ", state B " + qb.getStateB() + ".");
        } else {
            // forget reports whether a tracked block was removed at that location, which picks the
            // reply.
            player.sendMessage(manager.forget(block.getLocation())
                    ? "That block is no longer a quantum block."
                    : "That is not a quantum block.");
        }
        return true;
    }
}
