package com.example.storeagent;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bukkit.plugin.java.JavaPlugin;

import stubs.backend.StoreBackend;
import stubs.server.StubServer;

/**
 * Test helper: the store backend stand-in on a loopback port and the server stand-in in a temp
 * folder, with StoreAgent loaded from the test class path as the server loads a plug-in.
 */
public class TestServer implements AutoCloseable {

    public final StoreBackend backend;
    public final StubServer server;
    public final JavaPlugin plugin;
    public final File root;

    /**
     * extraConfig is appended to a valid config.yml pointing at the backend; null writes none.
     */
    public TestServer(boolean withProviders, String extraConfig) throws Exception {
        backend = StoreBackend.load(Path.of("../stubs/backend-data.json"));
        int port = backend.start(0);
        root = Files.createTempDirectory("storeagent").toFile();
        Path plugins = root.toPath().resolve("plugins");
        Files.createDirectories(plugins.resolve("bStats"));
        Files.writeString(plugins.resolve("bStats/config.yml"), "enabled: false\n");
        if (extraConfig != null) {
            Files.createDirectories(plugins.resolve("StoreAgent"));
            Files.writeString(plugins.resolve("StoreAgent/config.yml"), "baseUrl: http://127.0.0.1:" + port + "/api\n"
                    + "serverId: test-server\nserverToken: test-token\npollIntervalSeconds: 1\n"
                    + "discord:\n  enabled: true\n  webhookUrl: http://127.0.0.1:" + port + "/webhook\n" + extraConfig);
        }
        server = new StubServer(root, withProviders);
        plugin = server.loadPlugin(getClass().getClassLoader());
    }

    public TestServer() throws Exception {
        this(true, "");
    }

    /**
     * Queues a delivery on the backend for the named player (offline-mode UUID) and returns its id.
     */
    public String deliver(String id, String type, String player, String payload) {
        String uuid = stubs.server.StubPlayer.offlineUuid(player).toString();
        return backend.queueDelivery(JsonParser.parseString("{\"deliveryId\":\"" + id + "\",\"orderId\":\"order-" + id + "\",\"type\":\"" + type
                + "\",\"player\":{\"uuid\":\"" + uuid + "\",\"username\":\"" + player + "\"},\"payload\":" + payload + "}").getAsJsonObject());
    }

    /**
     * The last ack the backend recorded for the delivery, waiting up to 10 s for one.
     */
    public JsonObject ack(String deliveryId) {
        await(() -> backend.acks().stream().anyMatch(a -> a.get("deliveryId").getAsString().equals(deliveryId)));
        return backend.acks().stream().filter(a -> a.get("deliveryId").getAsString().equals(deliveryId)).reduce((a, b) -> b).orElseThrow();
    }

    public boolean logged(String text) {
        return server.log().stream().anyMatch(l -> l.contains(text));
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
        backend.stop();
    }
}
