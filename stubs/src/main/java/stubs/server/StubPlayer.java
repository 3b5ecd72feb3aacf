// Stand-in for a Paper server (host side): a player (offline-mode UUID unless given) that records what it is sent.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.*;

public class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID uuid;
    volatile boolean online;
    volatile boolean playedBefore;
    volatile boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile InventoryView view;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StubPlayer(StubServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public boolean isOnline() { return online; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    /**
     * Ops hold every permission here, even one whose default is "not op", which Bukkit denies to
     * operators.
     */
    public boolean hasPermission(String permission) { return op || server.permissionDefault(permission); }

    public void sendMessage(Component message) {
        String text = StubServer.plain(message);
        messages.add(text);
        server.out("[to " + name + "] " + text);
    }

    /** The plain text of every message this player received so far. */
    public List<String> messages() { return List.copyOf(messages); }
    public void clearMessages() { messages.clear(); }

    public PlayerInventory getInventory() { return inventory; }
    /**
     * This stub gives null while no inventory is open, whereas Bukkit then gives the player's own
     * crafting view.
     */
    public InventoryView getOpenInventory() { return view; }

    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        return view = new InventoryView(inv, this);
    }

    public void closeInventory() {
        InventoryView v = view;
        if (v == null) return;
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(v));
    }
}
