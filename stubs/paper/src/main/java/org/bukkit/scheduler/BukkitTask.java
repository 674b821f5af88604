/* Stand-in for the Paper API: a scheduled task. */
package org.bukkit.scheduler;

/** A task the scheduler runs once or repeatedly. */
public interface BukkitTask {

    void cancel();
}
