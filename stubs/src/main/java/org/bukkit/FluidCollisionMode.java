// Stand-in for Bukkit's FluidCollisionMode.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
