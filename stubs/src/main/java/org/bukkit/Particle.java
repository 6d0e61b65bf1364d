// Stand-in for Bukkit's Particle: the particles that the plug-in names.
package org.bukkit;

public enum Particle {
    END_ROD, WITCH, PORTAL
}
