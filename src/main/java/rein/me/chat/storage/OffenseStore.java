/*
 * Keeps a log of word-filter hits in one table and serves per-player counts, paged history, recent
 * hits, clears and age-based pruning. start() reads the storage settings, builds the JDBC URL and
 * creates the table on the worker thread. Every later statement is queued on that same thread, so
 * the shared connection is only ever touched there. If start() fails, or after shutdown(), the
 * executor rejects tasks: record() then drops hits silently and the query methods return
 * already-failed futures.
 */
package rein.me.chat.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

import rein.me.chat.ReinChat;

/**
 * Persists word-filter hits to SQLite or MySQL, reconnecting when the
 * connection is closed or no longer valid. Queries run on a single background
 * thread and their results are returned as CompletableFutures.
 */
public final class OffenseStore {
    /**
     * The id is assigned by the database and ignored by record(). prune() compares time against a
     * cutoff taken from System.currentTimeMillis(), so time is expected in epoch milliseconds.
     */
    public record Offense(long id, UUID uuid, String name, String server, String rule,
                          String action, String matched, String message, long time) {}

    /** Maximum snapshot length kept per row. */
    private static final int MAX_TEXT = 256;

    /** A database step that may throw; run() turns a failure into a failed future. */
    @FunctionalInterface
    private interface SqlTask<T> { T run(Connection c) throws SQLException; }

    private final ReinChat plugin;

    /**
     * Having a single worker confines conn and the statements to one thread, so they need no
     * locking. The daemon flag keeps this thread from holding the JVM open.
     */
    private final ExecutorService db = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ReinChat-Offenses");
        t.setDaemon(true);
        return t;
    });

    /**
     * These are filled in by start() and read only on the worker thread. user and pass stay null
     * for SQLite.
     */
    private boolean mysql;
    private String url, user, pass;
    private String table;
    private Connection conn;

    public OffenseStore(ReinChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true once the table exists. It waits for that on the worker thread, so callers know
     * at once whether storage is usable.
     */
    public boolean start() {
        FileConfiguration c = plugin.getConfig();
        // Any value other than "mysql" (in any case), including a missing one, selects SQLite.
        mysql = "mysql".equalsIgnoreCase(c.getString("storage.type", "sqlite"));
        // The prefix is pasted into SQL text, so every character outside letters, digits and
        // underscore is removed; for example "rc-1." becomes "rc1offenses".
        table = c.getString("storage.table-prefix", "reinchat_")
                .replaceAll("[^A-Za-z0-9_]", "") + "offenses";

        if (mysql) {
            url = "jdbc:mysql://" + c.getString("storage.mysql.host", "localhost") + ":"
                    + c.getInt("storage.mysql.port", 3306) + "/"
                    + c.getString("storage.mysql.database", "reinchat")
                    + "?useSSL=" + c.getBoolean("storage.mysql.use-ssl", false)
                    + "&allowPublicKeyRetrieval=true&characterEncoding=utf8";
            user = c.getString("storage.mysql.username", "root");
            pass = c.getString("storage.mysql.password", "");
        } else {
            // The SQLite file name is resolved inside the plugin's data folder, then made absolute
            // for the URL.
            File f = new File(plugin.getDataFolder(), c.getString("storage.sqlite-file", "reinchat.db"));
            url = "jdbc:sqlite:" + f.getAbsolutePath();
        }

        try {
            // Loads the chosen driver class, so a missing driver surfaces here as
            // ClassNotFoundException and is handled by the catch below.
            Class.forName(mysql ? "com.mysql.cj.jdbc.Driver" : "org.sqlite.JDBC");
            // A timeout after 10 seconds, or any SQL error (wrapped in ExecutionException), falls
            // through to the catch.
            db.submit(() -> { createTable(); return null; }).get(10, TimeUnit.SECONDS);
            plugin.getLogger().info("Offense storage ready (" + (mysql ? "MySQL" : "SQLite") + ").");
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Offense storage disabled, could not start " + (mysql ? "MySQL" : "SQLite") + ": " + rootMessage(e));
            // Stops the worker, so every later submission is rejected rather than retried against
            // a broken setup.
            db.shutdownNow();
            return false;
        }
    }

    /**
     * The close task queues behind pending work, so inserts already submitted run before the
     * connection closes. The task is rejected and ignored when start() has already shut the
     * executor down.
     */
    public void shutdown() {
        try {
            db.execute(() -> { try { if (conn != null) conn.close(); } catch (SQLException ignored) {} });
        } catch (RejectedExecutionException ignored) {
        }
        db.shutdown();
        try {
            // Waits at most 5 seconds; whatever is still queued after that is abandoned.
            db.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Record one filter hit. Fire-and-forget; failures are logged, not thrown. */
    public void record(Offense o) {
        try {
            db.execute(() -> {
                String sql = "INSERT INTO " + table + " (player_uuid, player_name, server_name,"
                        + " rule_id, action_type, matched_text, message_text, created_at)"
                        + " VALUES (?,?,?,?,?,?,?,?)";
                // connection() may reconnect here. A failure to connect is an SQLException and is
                // logged like a failed insert.
                try (PreparedStatement ps = connection().prepareStatement(sql)) {
                    ps.setString(1, o.uuid().toString());
                    ps.setString(2, o.name());
                    ps.setString(3, o.server());
                    ps.setString(4, o.rule());
                    ps.setString(5, o.action());
                    // Trims text to MAX_TEXT characters so it fits the MySQL VARCHAR(256) columns.
                    ps.setString(6, cut(o.matched()));
                    ps.setString(7, cut(o.message()));
                    ps.setLong(8, o.time());
                    ps.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not save offense: " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    public CompletableFuture<Integer> count(UUID uuid) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COUNT(*) FROM " + table + " WHERE player_uuid = ?")) {
                ps.setString(1, uuid.toString());
                // COUNT(*) yields one row even when no rows match, so the 0 fallback only guards
                // an empty result set.
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getInt(1) : 0; }
            }
        });
    }

    /** One page of a player's history, newest first. */
    public CompletableFuture<List<Offense>> history(UUID uuid, int page, int pageSize) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(select() +
                    " WHERE player_uuid = ? ORDER BY id DESC LIMIT ? OFFSET ?")) {
                ps.setString(1, uuid.toString());
                ps.setInt(2, pageSize);
                // Pages start at 1: page 1 with pageSize 10 gives offset 0, and page 3 gives
                // offset 20.
                ps.setInt(3, (page - 1) * pageSize);
                return read(ps);
            }
        });
    }

    /** The most recent offenses across all players. */
    public CompletableFuture<List<Offense>> recent(int limit) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(select() + " ORDER BY id DESC LIMIT ?")) {
                ps.setInt(1, limit);
                return read(ps);
            }
        });
    }

    /** Clear one player's history. Resolves to the rows removed. */
    public CompletableFuture<Integer> clear(UUID uuid) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table + " WHERE player_uuid = ?")) {
                ps.setString(1, uuid.toString());
                // Resolves to the number of deleted rows, which is 0 when the player has no
                // history.
                return ps.executeUpdate();
            }
        });
    }

    /** Drop records older than the given number of days. */
    public void prune(int days) {
        // The long literal keeps the multiplication out of int range: 30 days gives 2,592,000,000
        // ms, which is more than an int can hold.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        run(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table + " WHERE created_at < ?")) {
                ps.setLong(1, cutoff);
                return ps.executeUpdate();
            }
        }).thenAccept(n -> { if (n > 0) plugin.getLogger().info("Pruned " + n + " old offense(s)."); })
          .exceptionally(e -> { plugin.getLogger().warning("Offense prune failed: " + rootMessage(e)); return null; });
    }

    /**
     * Runs once from start(). The (player_uuid, id) index serves the per-player filter and the id
     * DESC ordering used by history(), count() and clear().
     */
    private void createTable() throws SQLException {
        try (Statement st = connection().createStatement()) {
            if (mysql) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " ("
                        + "id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                        + "player_uuid VARCHAR(36) NOT NULL,"
                        + "player_name VARCHAR(32) NOT NULL,"
                        + "server_name VARCHAR(64) NOT NULL,"
                        + "rule_id VARCHAR(64) NOT NULL,"
                        + "action_type VARCHAR(16) NOT NULL,"
                        + "matched_text VARCHAR(256),"
                        + "message_text VARCHAR(256),"
                        + "created_at BIGINT NOT NULL,"
                        + "INDEX idx_" + table + "_player (player_uuid, id)"
                        + ") DEFAULT CHARSET=utf8mb4");
            } else {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "player_uuid TEXT NOT NULL,"
                        + "player_name TEXT NOT NULL,"
                        + "server_name TEXT NOT NULL,"
                        + "rule_id TEXT NOT NULL,"
                        + "action_type TEXT NOT NULL,"
                        + "matched_text TEXT,"
                        + "message_text TEXT,"
                        + "created_at INTEGER NOT NULL)");
                // SQLite cannot declare an index inside CREATE TABLE, so it gets a separate
                // idempotent statement.
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_" + table
                        + "_player ON " + table + " (player_uuid, id)");
            }
        }
    }

    private String select() {
        return "SELECT id, player_uuid, player_name, server_name, rule_id, action_type,"
                + " matched_text, message_text, created_at FROM " + table;
    }

    /**
     * Turns each row into an Offense, with matched and message text read as "" when NULL. Every
     * stored player_uuid must parse as a UUID.
     */
    private List<Offense> read(PreparedStatement ps) throws SQLException {
        List<Offense> out = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.add(new Offense(
                        rs.getLong("id"),
                        UUID.fromString(rs.getString("player_uuid")),
                        rs.getString("player_name"),
                        rs.getString("server_name"),
                        rs.getString("rule_id"),
                        rs.getString("action_type"),
                        nullToEmpty(rs.getString("matched_text")),
                        nullToEmpty(rs.getString("message_text")),
                        rs.getLong("created_at")));
            }
        }
        return out;
    }

    /**
     * Runs the task on the worker with a fresh or reused connection. An SQLException is wrapped in
     * CompletionException, so the future fails with the SQL error as its cause. A rejected
     * submission becomes a failed future instead of a thrown exception.
     */
    private <T> CompletableFuture<T> run(SqlTask<T> task) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return task.run(connection());
                } catch (SQLException e) {
                    throw new CompletionException(e);
                }
            }, db);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private Connection connection() throws SQLException {
        // Reconnects when there is no connection, when it is closed, or when a 2-second validity
        // check fails. A dropped MySQL link is replaced on the next use.
        if (conn == null || conn.isClosed() || !conn.isValid(2)) {
            // Closes the stale connection quietly before replacing it, since it may already be
            // broken.
            if (conn != null) try { conn.close(); } catch (SQLException ignored) {}
            conn = DriverManager.getConnection(url, user, pass);
        }
        return conn;
    }

    private static String cut(String s) {
        // Stores null text as "", so inserted rows always hold a string.
        if (s == null) return "";
        return s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Follows the cause chain to its end, so an ExecutionException wrapping an SQLException
     * reports the SQL message. If that message is null, the exception's class name is used.
     */
    private static String rootMessage(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
