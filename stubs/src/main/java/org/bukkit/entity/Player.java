// Stand-in for Bukkit's Player: stands at a location whose direction is where
// it looks, eyes 1.62 above the feet; it prints and keeps the messages it is sent.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.util.RayTraceResult;

public class Player implements CommandSender {

    private final String name;
    private final List<String> messages = new ArrayList<>();
    private Location location;

    public Player(String name, Location location) {
        this.name = name;
        this.location = location.clone();
    }

    public boolean isOnline() { return Bukkit.getOnlinePlayers().contains(this); }
    public boolean isDead() { return false; }
    public Location getLocation() { return location.clone(); }
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    /** The first solid block along the player's look, within that distance, or null. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        RayTraceResult hit = eye.getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance, FluidCollisionMode.NEVER, true);
        return hit == null ? null : hit.getHitBlock();
    }

    public void teleport(Location location) { this.location = location.clone(); }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
        messages.add(message);
    }

    /** Stand-in only: every message this player was sent, oldest first. */
    public List<String> getMessages() { return messages; }
}
