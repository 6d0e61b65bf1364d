// Stand-in for Bukkit's Sound: the sounds that the plug-in names.
package org.bukkit;

public enum Sound {
    BLOCK_BEACON_DEACTIVATE, BLOCK_AMETHYST_BLOCK_RESONATE
}
