/*
 * Each test queues deliveries on the stub backend with t.deliver(id, type, player, payload JSON)
 * and reads back the acknowledgement the plugin posts with t.ack, so every case is judged by its
 * status and receipt message. Command, item, economy and permission payloads are applied to online
 * or offline stub players. The cases cover good payloads, malformed ones, unregistered handlers,
 * replays, and the pull loop's backoff and batch size. status and message read fields of the ack
 * JSON that Gson builds from AckRequest.
 */
package com.example.storeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import stubs.server.StubPlayer;
import stubs.server.StubServer;

/**
 * Deliveries pulled from the backend, applied by each handler and acknowledged.
 */
class DeliveryTest {

    private static String status(JsonObject ack) {
        return ack.get("status").getAsString();
    }

    private static String message(JsonObject ack) {
        return ack.getAsJsonObject("receipt").get("message").getAsString();
    }

    @Test
    void commandsRunWithPlaceholdersAndUnknownCommandsFail() throws Exception {
        try (TestServer t = new TestServer()) {
            StubPlayer steve = t.server.join("Steve", null);
            // Each placeholder is filled from the delivery: the player name, its UUID, order-c1 as
            // the order id t.deliver sets, the delivery id, and rank from the placeholders map.
            t.deliver("c1", "COMMANDS", "Steve", "{\"commands\":[\"say {player} {uuid} {orderId} {deliveryId} {rank}\"],\"placeholders\":{\"rank\":\"VIP\"}}");
            assertEquals("DELIVERED", status(t.ack("c1")));
            assertTrue(t.logged("[Server] Steve " + steve.getUniqueId() + " order-c1 c1 VIP"));

            // Type matching ignores case. One of the two commands is unknown, so the delivery
            // fails and the receipt counts 1/2.
            t.deliver("c2", "commands", "Steve", "{\"commands\":[\"say ok\",\"nosuchcommand\"]}");
            JsonObject ack = t.ack("c2");
            assertEquals("FAILED", status(ack));
            assertTrue(message(ack).startsWith("Failed to dispatch 1/2 commands"), message(ack));

            // A command that throws in the main-thread task fails the delivery instead of hanging it.
            t.deliver("c3", "COMMANDS", "Steve", "{\"commands\":[\"say {rank}\"],\"placeholders\":\"VIP\"}");
            // Here placeholders is a string rather than an object.
            assertEquals("FAILED", status(t.ack("c3")));
        }
    }

    @Test
    void offlinePlayerIsDeferredQueuedAndServedOnJoin() throws Exception {
        try (TestServer t = new TestServer()) {
            t.deliver("o1", "COMMANDS", "Alex", "{\"commands\":[\"say welcome {player}\"]}");
            // Alex is not online, so the delivery is deferred and kept in the offline queue.
            assertEquals("DEFERRED", status(t.ack("o1")));
            assertTrue(t.server.console("storeagent pending").contains("Pending Offline Deliveries: 1"));

            t.server.join("Alex", null);
            // Joining runs PlayerJoinListener, which applies the queued delivery off the main
            // thread, and a later ack reports DELIVERED.
            TestServer.await(() -> status(t.ack("o1")).equals("DELIVERED"));
            assertTrue(t.logged("[Server] welcome Alex"));
            // The applied delivery leaves the queue.
            assertTrue(t.server.console("storeagent pending").contains("Pending Offline Deliveries: 0"));
        }
    }

    @Test
    void itemsGoIntoTheInventoryUntilItIsFull() throws Exception {
        try (TestServer t = new TestServer()) {
            StubPlayer steve = t.server.join("Steve", null);
            // The unknown material NOPE is skipped, while the diamonds are given with colour codes
            // stripped from name and lore.
            t.deliver("i1", "ITEMS", "Steve", "{\"items\":[{\"material\":\"diamond\",\"amount\":3,\"name\":\"&bShiny\",\"lore\":[\"&7From the store\"]},{\"material\":\"NOPE\"}]}");
            assertEquals("DELIVERED", status(t.ack("i1")));
            ItemStack item = steve.getInventory().getItem(0);
            assertEquals("DIAMOND x3 Shiny [From the store]", item.getType() + " x" + item.getAmount() + " "
                    + StubServer.plain(item.getItemMeta().displayName()) + " " + item.getItemMeta().lore().stream().map(StubServer::plain).toList());

            // Slot 0 holds the diamonds, so 35 of the 36 main slots are free: 35 stacks fit and 1
            // does not.
            String stacks = String.join(",", java.util.Collections.nCopies(36, "{\"material\":\"STONE\",\"amount\":64}"));
            t.deliver("i2", "ITEMS", "Steve", "{\"items\":[" + stacks + "]}");
            JsonObject full = t.ack("i2");
            assertEquals("FAILED", status(full));
            assertEquals("Player inventory was full. 1 of 36 item stacks could not be given.", message(full));

            // Room for one of two stacks: deferred with nothing kept, so the retry gives both once.
            steve.getInventory().setItem(1, null);
            // With stashIfFull, a short inventory defers the delivery instead of failing it.
            t.deliver("i3", "ITEMS", "Steve", "{\"items\":[{\"material\":\"STONE\",\"amount\":64},{\"material\":\"STONE\",\"amount\":64}],\"stashIfFull\":true}");
            assertEquals("DEFERRED", status(t.ack("i3")));
            assertNull(steve.getInventory().getItem(1));
        }
    }

    @Test
    void economyDepositsPositiveAmountsAndAlertsDiscord() throws Exception {
        try (TestServer t = new TestServer()) {
            t.deliver("e1", "ECONOMY", "Steve", "{\"amount\":250,\"productName\":\"Coins\",\"price\":49.99}");
            assertEquals("DELIVERED", status(t.ack("e1")));
            // The 250 is deposited through the economy and read back as a double.
            assertEquals(250.0, t.server.balance("Steve"));
            TestServer.await(() -> !t.backend.webhooks().isEmpty());
            JsonObject embed = com.google.gson.JsonParser.parseString(t.backend.webhooks().get(0)).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject();
            // The webhook embed lists the player, the product name and the price as its field
            // values, in that order.
            assertEquals("[Steve, Coins, 49.99]", embed.getAsJsonArray("fields").asList().stream().map(f -> f.getAsJsonObject().get("value").getAsString()).toList().toString());

            t.deliver("e2", "ECONOMY", "Steve", "{\"amount\":0}");
            // An amount of zero is refused with the positivity message.
            assertEquals("Economy amount must be positive.", message(t.ack("e2")));
        }
    }

    @Test
    void permissionsAddGroupsAndNodes() throws Exception {
        try (TestServer t = new TestServer()) {
            t.server.join("Steve", null);
            t.deliver("p1", "PERMISSIONS", "Steve", "{\"groups\":[\"vip\"],\"nodes\":[\"essentials.fly\"]}");
            assertEquals("DELIVERED", status(t.ack("p1")));
            // The group is stored as the node group.vip, next to the plain node.
            assertEquals(List.of("essentials.fly", "group.vip"), List.copyOf(t.server.nodes("Steve")));
        }
    }

    @Test
    void typesWithoutHandlerFail() throws Exception {
        try (TestServer t = new TestServer(false, "")) {
            t.deliver("u1", "FOO", "Steve", "{}");
            // An unknown type is named in the failure message.
            assertEquals("No handler found for delivery type: FOO", message(t.ack("u1")));
            // Without Vault and LuckPerms their handlers are not registered.
            t.deliver("u2", "ECONOMY", "Steve", "{\"amount\":5}");
            t.deliver("u3", "PERMISSIONS", "Steve", "{\"groups\":[\"vip\"]}");
            assertEquals("FAILED", status(t.ack("u2")));
            assertEquals("No handler found for delivery type: PERMISSIONS", message(t.ack("u3")));
        }
    }

    @Test
    void malformedPayloadsFailInEachHandler() throws Exception {
        try (TestServer t = new TestServer()) {
            t.server.join("Steve", null);
            t.deliver("m1", "COMMANDS", "Steve", "{}");
            t.deliver("m2", "ITEMS", "Steve", "{\"items\":[{\"material\":\"NOPE\"}]}");
            t.deliver("m3", "ECONOMY", "Steve", "{\"price\":1}");
            t.deliver("m4", "PERMISSIONS", "Steve", "{\"groups\":\"vip\"}");
            // Queued directly so that the uuid can be the non-UUID text bad, which Player.getUUID
            // turns into null.
            t.backend.queueDelivery(com.google.gson.JsonParser.parseString("{\"deliveryId\":\"m5\",\"type\":\"ITEMS\",\"player\":{\"uuid\":\"bad\",\"username\":\"Steve\"},\"payload\":{}}").getAsJsonObject());
            assertEquals("Payload is missing 'commands' array.", message(t.ack("m1")));
            assertEquals("No valid items could be parsed from the payload.", message(t.ack("m2")));
            assertEquals("Payload is missing 'amount' field.", message(t.ack("m3")));
            // groups is a string rather than an array, and the permissions handler reports the
            // resulting error.
            assertTrue(message(t.ack("m4")).startsWith("Error during LuckPerms operation"), message(t.ack("m4")));
            assertEquals("Cannot give items without a player UUID.", message(t.ack("m5")));
        }
    }

    @Test
    void replayedDeliveryIsAckedButNotAppliedAgain() throws Exception {
        try (TestServer t = new TestServer()) {
            t.deliver("r1", "ECONOMY", "Steve", "{\"amount\":10}");
            t.ack("r1");
            t.deliver("r1", "ECONOMY", "Steve", "{\"amount\":10}");
            // Both acks must arrive before the second one is read.
            TestServer.await(() -> t.backend.acks().size() == 2);
            assertEquals("Idempotent replay: Already delivered.", message(t.ack("r1")));
            // The second ack reports a replay, and the deposit of 10 is not repeated.
            assertEquals(10.0, t.server.balance("Steve"));
        }
    }

    @Test
    void pullBacksOffWhileTheBackendIsDownAndHonoursTheBatchLimit() throws Exception {
        // backoffMaxSeconds caps the wait between failed pulls, and batchLimit is sent as the
        // limit of each pull.
        try (TestServer t = new TestServer(true, "backoffMaxSeconds: 4\nbatchLimit: 2\ndebugLogging: true\n")) {
            t.backend.setDown(true);
            // The waits run 1, 2, then 4 seconds, and 4 repeats once the cap is reached.
            TestServer.await(() -> t.server.log().stream().filter(l -> l.contains("Next pull in 4 seconds")).count() == 2);
            assertTrue(t.logged("Next pull in 1 seconds") && t.logged("Next pull in 2 seconds"));
            for (String id : List.of("b1", "b2", "b3")) {
                t.deliver(id, "ECONOMY", "Steve", "{\"amount\":1}");
            }
            t.backend.setDown(false);
            t.ack("b3");
            // With a limit of 2, three queued deliveries arrive in pulls of 2 and 1, and a
            // successful pull resets the backoff.
            assertTrue(t.logged("Resetting backoff") && t.logged("Pulled 2 deliveries") && t.logged("Pulled 1 deliveries"));
        }
    }
}
