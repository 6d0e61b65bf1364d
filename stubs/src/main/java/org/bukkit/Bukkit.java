// Stand-in for Bukkit's static API and the server behind it: worlds, players, commands, listeners,
// and the host's part, which loads, ticks and unloads the plug-in that plugin.yml names.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {

    private static final Map<String, World> worlds = new HashMap<>();
    private static final List<Player> players = new ArrayList<>();
    private static final Map<String, PluginCommand> commands = new HashMap<>();
    private static PluginManager pluginManager = new PluginManager();
    private static JavaPlugin plugin;

    public static Collection<Player> getOnlinePlayers() { return players; }
    public static World getWorld(String name) { return worlds.get(name); }
    public static PluginManager getPluginManager() { return pluginManager; }
    public static PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public static CommandSender getConsoleSender() {
        return message -> System.out.println("[console] " + message);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0]);
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Host: a new, empty world. */
    public static World createWorld(String name) {
        World world = new World(name);
        worlds.put(name, world);
        return world;
    }

    /** Host: a player who joins at that location. */
    public static Player join(String name, Location location) {
        Player player = new Player(name, location);
        players.add(player);
        return player;
    }

    /** Host: starts afresh, with no players, and enables the plug-in; its data folder is pluginsFolder/name. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin startServer(File pluginsFolder) throws ReflectiveOperationException {
        stopServer();
        players.clear();
        commands.clear();
        pluginManager = new PluginManager();
        Map<String, Object> description = new Yaml().load(Bukkit.class.getClassLoader().getResourceAsStream("plugin.yml"));
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((name, properties) -> commands.put(name, new PluginCommand(String.valueOf(properties.get("usage")))));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name));
        plugin.onEnable();
        return plugin;
    }

    /** Host: disables the loaded plug-in, if any. */
    public static void stopServer() {
        if (plugin != null) plugin.onDisable();
        plugin = null;
    }

    /** Host: lets that many server ticks pass. */
    public static void tick(int count) {
        for (int i = 0; i < count; i++) BukkitRunnable.runDueTasks();
    }
}
