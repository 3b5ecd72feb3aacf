/*
 * Tests four services that deliveries depend on, one test each: the per-delivery lock, placeholder
 * substitution in strings and string arrays, the IP allowlist, and message lookup. The lock,
 * placeholder and allowlist services are built directly, without a server. The message test needs
 * a loaded plug-in, so it starts a TestServer and closes it with try-with-resources.
 */
package com.example.storeagent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.storeagent.models.Delivery;
import com.example.storeagent.services.IdempotencyService;
import com.example.storeagent.services.LanguageService;
import com.example.storeagent.services.PlaceholderService;
import com.example.storeagent.services.SecurityService;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import stubs.server.StubServer;

/**
 * The rules the jobs rest on: locks, placeholders, the IP allowlist and message lookup.
 */
class RulesTest {

    private static final Logger LOGGER = Logger.getLogger("RulesTest");

    @Test
    void aDeliveryLockIsHeldByOneCallerUntilReleased() {
        IdempotencyService idempotency = new IdempotencyService(null, LOGGER);
        assertTrue(idempotency.tryLock("d1"));
        assertFalse(idempotency.tryLock("d1"));
        // clearStaleLocks does not free a lock that was just taken, so the next tryLock still
        // fails; unlock then frees it for the next caller.
        idempotency.clearStaleLocks();
        assertFalse(idempotency.tryLock("d1"));
        idempotency.unlock("d1");
        assertTrue(idempotency.tryLock("d1"));
    }

    @Test
    void placeholderServiceReplacesStandardAndPrimitivePayloadPlaceholders() {
        Delivery delivery = new Delivery("d1", "o1", "COMMANDS", new Delivery.Player("u-1", "Steve"),
                JsonParser.parseString("{\"placeholders\":{\"rank\":\"VIP\",\"days\":30,\"nested\":{\"a\":1}}}").getAsJsonObject());
        PlaceholderService placeholders = new PlaceholderService();
        // {rank} takes VIP and {days} takes the number 30 from payload.placeholders. {nested}
        // stays as written because its value is an object, not a primitive.
        assertEquals("Steve u-1 o1 d1 VIP 30 {nested}", placeholders.replace("{player} {uuid} {orderId} {deliveryId} {rank} {days} {nested}", delivery));
        // Null input never throws: a null string gives "", a null array element gives "", and a
        // null array gives an empty array.
        assertEquals("", placeholders.replace((String) null, delivery));
        assertArrayEquals(new String[] {"Steve", ""}, placeholders.replace(new String[] {"{player}", null}, delivery));
        assertArrayEquals(new String[0], placeholders.replace((String[]) null, delivery));
    }

    @Test
    void securityServiceAllowsExactAddressesOnlyWhenEnabled() {
        SecurityService security = new SecurityService(true, List.of("127.0.0.1"), LOGGER);
        assertTrue(security.isAllowed("127.0.0.1"));
        assertTrue(security.isAllowed("0:0:0:0:0:0:0:1"));
        assertFalse(security.isAllowed("127.0.0.2"));
        // With the allowlist disabled, any address passes even though the list is empty.
        assertTrue(new SecurityService(false, List.of(), LOGGER).isAllowed("10.1.2.3"));
    }

    @Test
    void languageServiceFillsPlaceholderPairsAndFallsBackToTheKey() throws Exception {
        try (TestServer t = new TestServer()) {
            LanguageService lang = new LanguageService((StoreAgentPlugin) t.plugin);
            // The trailing arguments are key/value pairs. amount becomes 5, player has no value
            // and becomes empty, and {new_balance}, which is never passed, stays literal.
            assertEquals("[Store] Gave 5 credits to . New balance: {new_balance}.",
                    StubServer.plain(lang.get("balance-add", "amount", "5", "player")));
            // An unknown key still gets the "[Store] " prefix around the key itself, whereas
            // getRaw returns a "Missing message" text without the prefix.
            assertEquals("[Store] no-such-key", StubServer.plain(lang.get("no-such-key")));
            assertEquals("Missing message: no-such-key", lang.getRaw("no-such-key"));
        }
    }
}
