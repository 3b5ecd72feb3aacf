// Stand-in for a Paper server (host side): the scheduler, with one main thread (ticks of 50 ms) and a pool of workers.
// The system property stubs.tickMillis shortens the tick, so that tests need not wait out minute-long timers.
package stubs.server;

import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.*;

public class StubScheduler implements BukkitScheduler {
    private static final long TICK_MS = Long.getLong("stubs.tickMillis", 50);
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    volatile Thread mainThread;
    final ScheduledThreadPoolExecutor main = new ScheduledThreadPoolExecutor(1, r -> mainThread = daemon(r, "Server thread"));
    private final ScheduledThreadPoolExecutor async = new ScheduledThreadPoolExecutor(8, r -> daemon(r, "Scheduler worker"));

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(Plugin owner) { this.owner = owner; }

        public int getTaskId() { return id; }

        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            if (future != null) future.cancel(false);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable r, long delay, long period, boolean sync) {
        // Bukkit throws IllegalPluginAccessException in this case; this stub throws
        // IllegalStateException instead, so code catching the Bukkit type will not see it.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin);
        tasks.put(t.id, t);
        Runnable body = () -> {
            if (t.cancelled) throw new CancellationException(); // also ends a repeating task cancelled before it was stored
            try {
                r.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing task " + t.id, e);
            }
            if (period <= 0) tasks.remove(t.id);
        };
        ScheduledThreadPoolExecutor ex = sync ? main : async;
        long ms = Math.max(sync ? 1 : 0, delay) * TICK_MS;
        t.future = period > 0 ? ex.scheduleAtFixedRate(body, ms, period * TICK_MS, TimeUnit.MILLISECONDS) : ex.schedule(body, ms, TimeUnit.MILLISECONDS);
        return t;
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return schedule(p, r, 1, 0, true); }
    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return schedule(p, r, 0, 0, false); }
    public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return schedule(p, r, delay, 0, false); }

    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) {
        return schedule(p, r, delay, Math.max(1, period), false);
    }

    public void cancelTask(int taskId) {
        Task t = tasks.get(taskId);
        if (t != null) t.cancel();
    }

    public void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    void shutdown() throws InterruptedException {
        main.shutdownNow();
        async.shutdownNow();
        main.awaitTermination(5, TimeUnit.SECONDS);
        async.awaitTermination(5, TimeUnit.SECONDS);
    }
}
