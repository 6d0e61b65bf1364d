// Stand-in for Bukkit's BukkitRunnable: a task run on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private static final List<BukkitRunnable> scheduled = new ArrayList<>();
    private static long currentTick;
    private long nextRun;
    private long period;

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        this.nextRun = currentTick + delay;
        this.period = period;
        scheduled.add(this);
    }

    public void cancel() {
        if (!scheduled.remove(this)) throw new IllegalStateException("Not scheduled yet");
    }

    /** Stand-in only: one server tick, running each scheduled task that is due. */
    public static void runDueTasks() {
        currentTick++;
        for (BukkitRunnable task : new ArrayList<>(scheduled)) {
            if (task.nextRun <= currentTick && scheduled.contains(task)) {
                task.nextRun += task.period;
                task.run();
            }
        }
    }
}
