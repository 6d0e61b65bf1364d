package com.ixlelin.schrodinger;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in entry point: opens the store, restores the saved quantum blocks,
 * runs the manager's loop and offers each loading chunk for natural spawns.
 */
public final class SchrodingerBlocks extends JavaPlugin implements Listener {

    private QuantumStore store;
    private QuantumManager manager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        this.store = new QuantumStore(new File(getDataFolder(), "quantum-blocks.txt"));
        this.manager = new QuantumManager(this);
        for (QuantumBlock qb : store.load()) {
            manager.restore(qb);
        }
        manager.start();
        Bukkit.getPluginManager().registerEvents(this, this);
        getCommand("quantum").setExecutor(new QuantumCommand(this));
    }

    @Override
    public void onDisable() {
        manager.stop();
        store.save(manager.activeBlocks());
    }

    public QuantumStore getStore() { return store; }
    public QuantumManager getManager() { return manager; }

    /** Tells the player whose look collapsed a quantum block what it became. */
    public void notifyCollapse(Player observer, QuantumBlock qb, Material result) {
        observer.sendMessage("The quantum block you observed collapsed into " + result
                + " (it was " + qb.getStateA() + " or " + qb.getStateB() + ").");
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        manager.trySpawnInChunk(event.getChunk());
    }
}
