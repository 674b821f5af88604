/*
 * Replacement for the ReinCore library (the plug-in maker's own library, not served by any
 * registry). Tasks: runs work that must happen on the server's main thread from any thread.
 */
package rein.me.core.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Scheduler helpers. */
public final class Tasks {

    /** How long an off-thread caller waits for the main thread before giving up. */
    private static final long TIMEOUT_SECONDS = 5;

    private Tasks() {
    }

    /**
     * Runs the callable on the main thread (directly when already there) and returns its result.
     *
     * @return the callable's result, or {@code fallback} when it throws, the plug-in cannot
     *         schedule, or the main thread does not run it in time
     */
    public static <T> T callSync(Plugin plugin, Callable<T> callable, T fallback) {
        Future<T> future = null;
        try {
            if (Bukkit.isPrimaryThread()) {
                return callable.call();
            }
            future = Bukkit.getScheduler().callSyncMethod(plugin, callable);
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Main-thread task failed", ex);
        }
        // A timed-out task must not run later, after the caller already used the fallback.
        if (future != null) {
            future.cancel(false);
        }
        return fallback;
    }
}
