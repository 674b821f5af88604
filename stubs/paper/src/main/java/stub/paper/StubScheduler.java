/*
 * Stand-in for the Paper server's scheduler: tasks counted in ticks, run on the main thread when
 * the server ticks (20 a second in the console, when a test calls tick(n) in-process), background
 * tasks on a thread pool.
 */
package stub.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The tick scheduler. Tasks without a plug-in are the server's own work for the main thread. */
final class StubScheduler implements BukkitScheduler {

    private final StubServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private int nextId = 1;
    private long currentTick;

    StubScheduler(StubServer server) {
        this.server = server;
    }

    /** A scheduled task. */
    final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long next, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        private void run() {
            try {
                runnable.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for "
                        + (owner == null ? "the server" : owner.getDescription().getFullName())
                        + " generated an exception", e);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        Task t = new Task(nextId++, plugin, task, sync, currentTick + Math.max(0, delay), period);
        tasks.add(t);
        return t;
    }

    /** Runs one tick on the calling thread: due main-thread tasks run, due background tasks start. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.next <= currentTick) due.add(t);
            }
            for (Task t : due) {
                if (t.period > 0) {
                    t.next = currentTick + t.period;
                } else {
                    tasks.remove(t);
                }
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.sync) {
                t.run();
            } else {
                async.execute(t::run);
            }
        }
    }

    /** Server work for the main thread at the next tick. */
    void post(Runnable work) {
        add(null, work, true, 0, 0);
    }

    /** Stops background work, letting running tasks finish for a few seconds. */
    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        add(plugin, future, true, 0, 0);
        return future;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(t -> {
            if (t.owner == plugin) t.cancel();
        });
    }
}
