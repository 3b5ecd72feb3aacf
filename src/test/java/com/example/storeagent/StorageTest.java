package com.example.storeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The database behind idempotency, the offline queue and the pending acks: SQLite by default,
 * MySQL/MariaDB (the one .ci/run starts) with database.type mysql.
 */
class StorageTest {

    /**
     * Returns the first column of each row with ';' after each one, so rows a and b give "a;b;"
     * and no rows give "". The user name doubles as the password, and an SQLException is rethrown
     * unchecked.
     */
    private static String query(String url, String user, String sql) {
        try (Connection conn = DriverManager.getConnection(url, user, user); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                rows.append(rs.getString(1)).append(';');
            }
            return rows.toString();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void sqliteRecordsAppliedDeliveriesAndResendsFailedAcks() throws Exception {
        try (TestServer t = new TestServer()) {
            String db = "jdbc:sqlite:" + t.root.getPath() + "/plugins/StoreAgent/storeagent.db";
            // Alex is not online, so the delivery is acked DEFERRED and held in offline_queue.
            t.deliver("s1", "COMMANDS", "Alex", "{\"commands\":[\"say hi {player}\"]}");
            assertEquals("DEFERRED", t.ack("s1").get("status").getAsString());
            assertEquals("s1;", query(db, null, "SELECT delivery_id FROM offline_queue"));

            // The backend goes down before Alex joins, so the DELIVERED ack sent after applying
            // the delivery fails.
            t.backend.setDown(true);
            t.server.join("Alex", null);
            // The failed ack is logged before its pending_acks row is written.
            TestServer.await(() -> query(db, null, "SELECT status FROM pending_acks").equals("DELIVERED;"));
            assertEquals("Alex;", query(db, null, "SELECT player_name FROM applied_deliveries"));
            // Applying the delivery removes it from offline_queue.
            assertEquals("", query(db, null, "SELECT delivery_id FROM offline_queue"));

            t.backend.setDown(false);
            // Once the backend is reachable again, the pending ack is resent with status
            // DELIVERED.
            TestServer.await(() -> t.ack("s1").get("status").getAsString().equals("DELIVERED"));
            TestServer.await(() -> t.logged("Successfully resent pending ACK for delivery s1"));
            // A successful resend deletes the pending_acks row.
            assertEquals("", query(db, null, "SELECT id FROM pending_acks"));
        }
    }

    @Test
    void mysqlRecordsAppliedDeliveries() throws Exception {
        // The id is fresh on every run because the MySQL database outlives the test, and an id
        // applied in an earlier run would be treated as a replay.
        String id = "m" + System.nanoTime();
        // No port is set, and the test's own query connects on 3306.
        try (TestServer t = new TestServer(true, "database:\n  type: mysql\n  host: 127.0.0.1\n  database: storeagent_test\n"
                + "  username: storeagent\n  password: storeagent\n")) {
            t.deliver(id, "ECONOMY", "Steve", "{\"amount\":7}");
            assertEquals("DELIVERED", t.ack(id).get("status").getAsString());
            assertEquals("Steve;", query("jdbc:mysql://127.0.0.1:3306/storeagent_test", "storeagent",
                    "SELECT player_name FROM applied_deliveries WHERE delivery_id = '" + id + "'"));
            // Queues the same delivery id a second time.
            t.deliver(id, "ECONOMY", "Steve", "{\"amount\":7}");
            // The backend started empty, so two acks means the repeated delivery has been answered
            // too.
            TestServer.await(() -> t.backend.acks().size() == 2);
            assertEquals("Idempotent replay: Already delivered.", t.ack(id).getAsJsonObject("receipt").get("message").getAsString());
            // The balance is 7, not 14, so the amount was deposited only once.
            assertTrue(t.server.balance("Steve") == 7.0);
        }
    }
}
