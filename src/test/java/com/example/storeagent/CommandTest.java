/*
 * Drives /storeagent through the test server's console, where 'as <name>' runs a line as a joined
 * player, and checks the text each sender gets back. Subcommands that reach the backend answer
 * asynchronously, so those checks poll a player's messages or the server log with
 * TestServer.await. Argument and permission errors found locally appear in the console call's own
 * return value. The stub backend's balances, 1000 for Steve and 50 for Alex, underlie the
 * arithmetic below.
 */
package com.example.storeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;

import stubs.server.StubPlayer;

/**
 * The /storeagent commands, their tab completion, the balance placeholder and messages.yml.
 */
class CommandTest {

    /** Waits for the chat line, which carries the messages.yml prefix. */
    private static void sees(StubPlayer p, String line) {
        TestServer.await(() -> p.messages().contains("[Store] " + line));
    }

    @Test
    void helpAndTabCompletionShowAdminCommandsOnlyToAdmins() throws Exception {
        try (TestServer t = new TestServer()) {
            StubPlayer steve = t.server.join("Steve", null);
            t.server.console("as Steve storeagent");
            // Without op, Steve sees only the player lines of the help, while the console also
            // sees admin lines such as pending.
            assertEquals(List.of("--- StoreAgent Help ---", "/storeagent store - Open the store GUI.", "/storeagent link  - Link your account."), steve.messages());
            assertTrue(t.server.console("storeagent").contains("/storeagent pending - View offline queue size."));
            // Tab completion hides the admin subcommands until the player is op, and then lists
            // them ahead of the player ones.
            assertEquals(List.of("store", "link", "unlink"), t.server.tabComplete(steve, "storeagent "));
            t.server.console("op Steve");
            assertEquals(List.of("status", "pending", "give", "take", "set", "store", "link", "unlink"), t.server.tabComplete(steve, "storeagent "));
            // No names are offered for the player argument of give.
            assertEquals(List.of(), t.server.tabComplete(steve, "storeagent give "));
        }
    }

    @Test
    void balanceOfSelfAndOfOthersForAdminsOnly() throws Exception {
        try (TestServer t = new TestServer()) {
            StubPlayer steve = t.server.join("Steve", null);
            t.server.console("as Steve storeagent balance");
            sees(steve, "Your balance: 1000 credits.");
            t.server.console("storeagent balance Alex");
            // Console replies go to the server log rather than to a player's chat, so the log is
            // polled.
            TestServer.await(() -> t.logged("[Store] Alex's balance: 50 credits."));
            // The console has no balance of its own, so it must name a player.
            assertTrue(t.server.console("storeagent balance").contains("[Store] Usage: /storeagent balance <player>"));
            t.server.console("as Steve storeagent balance Alex");
            sees(steve, "You do not have permission to do that.");
            // A non-admin may name himself, in any case.
            steve.clearMessages();
            t.server.console("as Steve storeagent balance steve");
            sees(steve, "Your balance: 1000 credits.");
            t.backend.setDown(true);
            t.server.console("as Steve storeagent balance");
            // With the backend down, the reason after the colon replaces the number.
            sees(steve, "Could not fetch the balance: Backend unavailable");
        }
    }

    @Test
    void linkAndUnlinkThroughTheBackend() throws Exception {
        try (TestServer t = new TestServer()) {
            StubPlayer steve = t.server.join("Steve", null);
            t.server.console("as Steve storeagent link");
            sees(steve, "Usage: /storeagent link <code>");
            t.server.console("as Steve storeagent link ABC123");
            // The code ABC123 resolves to the store user steve_web.
            sees(steve, "Your account is now linked to steve_web.");
            t.server.console("as Steve storeagent link ABC123");
            // A code works only once: the second use is refused and the backend's error text is
            // shown.
            sees(steve, "Could not link your account: Invalid or expired link code");
            t.server.console("as Steve storeagent unlink");
            sees(steve, "Your account has been unlinked.");
            t.server.console("as Steve storeagent unlink");
            // Unlinking an account that is no longer linked reports a failure.
            sees(steve, "Could not unlink your account: Account not linked or error.");
            for (String sub : List.of("link ABC123", "unlink", "store")) {
                // Each player-only subcommand refuses the console. sub is the assertion message,
                // so it shows which one failed.
                assertTrue(t.server.console("storeagent " + sub).contains("[Store] Only players can use this command."), sub);
            }
        }
    }

    @Test
    void giveTakeAndSetChangeTheBackendBalance() throws Exception {
        try (TestServer t = new TestServer()) {
            t.server.console("storeagent give Alex 25");
            // Alex starts at 50: give 25 makes 75, take 70 leaves 5, and set 300 replaces the
            // balance outright.
            TestServer.await(() -> t.logged("[Store] Gave 25 credits to Alex. New balance: 75."));
            t.server.console("storeagent take Alex 70");
            TestServer.await(() -> t.logged("[Store] Took 70 credits from Alex. New balance: 5."));
            t.server.console("storeagent set Alex 300");
            TestServer.await(() -> t.logged("[Store] Set Alex's balance to 300."));
            assertEquals(300, t.backend.balance("Alex"));
        }
    }

    @Test
    void adminCommandsCheckArgumentsBackendRefusalsAndPermission() throws Exception {
        try (TestServer t = new TestServer()) {
            // A non-numeric amount is rejected before any request is made, so the reply is in the
            // console call's own output.
            assertTrue(t.server.console("storeagent give Alex ten").contains("[Store] The amount must be a whole number."));
            assertTrue(t.server.console("storeagent take Alex").contains("[Store] Usage: /storeagent take <player> <amount>"));
            t.server.console("storeagent take Alex 51");
            t.server.console("storeagent set Alex -1");
            // Taking 51 from 50 credits and setting -1 are both refused by the backend, and each
            // prints the generic error, hence the count of two.
            TestServer.await(() -> t.server.log().stream().filter(l -> l.contains("[Store] Something went wrong. Please try again later.")).count() == 2);
            StubPlayer steve = t.server.join("Steve", null);
            t.server.console("as Steve storeagent set Alex 0");
            sees(steve, "You do not have permission to do that.");
            // Neither refused request nor the denied player's set changed Alex's balance.
            assertEquals(50, t.backend.balance("Alex"));
        }
    }

    @Test
    void statusAndPendingShowTheLoadedSettings() throws Exception {
        // The extra config text turns debug logging on, which status reports as Enabled.
        try (TestServer t = new TestServer(true, "debugLogging: true\n")) {
            String status = t.server.console("storeagent status");
            for (String line : List.of("Plugin Version: 1.0.0", "Server ID: test-server", "Debug Logging: Enabled", "Pending Offline Deliveries: 0")) {
                assertTrue(status.contains(line), line);
            }
            // The URL points at the stub backend on loopback with a port that varies, so it is
            // matched by pattern.
            assertTrue(status.matches("(?s).*Backend URL: http://127\\.0\\.0\\.1:\\d+/api\n.*"), status);
            assertTrue(t.server.console("storeagent pending").endsWith("]: Pending Offline Deliveries: 0"));
            assertTrue(t.server.console("storeagent pullnow").contains("Manual pull is not implemented yet."));
        }
    }

    @Test
    void balancePlaceholderIsFetchedThenCached() throws Exception {
        try (TestServer t = new TestServer()) {
            assertEquals("...", t.server.placeholder("Steve", "%storeagent_balance%"));
            // The cached balance prints as a decimal: 1000 becomes 1000.0.
            TestServer.await(() -> t.server.placeholder("Steve", "%storeagent_balance%").equals("1000.0"));
            t.server.console("storeagent set Steve 5");
            TestServer.await(() -> t.backend.balance("Steve") == 5);
            // Within 60 s no new fetch replaces the cached value.
            for (int i = 0; i < 5; i++) {
                assertEquals("1000.0", t.server.placeholder("Steve", "%storeagent_balance%"));
                Thread.sleep(100);
            }
            // A placeholder the plugin does not know is returned untouched.
            assertEquals("%storeagent_other%", t.server.placeholder("Steve", "%storeagent_other%"));
        }
    }

    @Test
    void messagesComeFromTheFileInTheDataFolder() throws Exception {
        try (TestServer t = new TestServer()) {
            Path file = t.plugin.getDataFolder().toPath().resolve("messages.yml");
            assertTrue(Files.readString(file).contains("player-only: '&cOnly players can use this command.'"));
            // Overwrites the file with a new prefix and two messages. The colour code &7 is
            // stripped from the output.
            Files.writeString(file, "prefix: '&7(Shop) '\nplayer-only: 'Players only'\nbalance-check-other: '{player} has {balance}'\n");
            PluginManager pm = t.server.getPluginManager();
            // Disabling and re-enabling the plugin on the main thread makes it read messages.yml
            // again.
            t.server.sync(() -> {
                pm.disablePlugin(t.plugin);
                pm.enablePlugin(t.plugin);
                return null;
            });
            assertTrue(t.server.console("storeagent unlink").contains("]: (Shop) Players only"));
            t.server.console("storeagent balance Alex");
            // {player} and {balance} are filled in, giving Alex has 50.
            TestServer.await(() -> t.logged("]: (Shop) Alex has 50"));
        }
    }
}
