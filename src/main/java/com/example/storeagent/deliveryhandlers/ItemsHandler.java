/*
 * Gives a delivery's items to an online player. execute schedules all the work on the main server
 * thread and blocks on a future until that task completes it. The task resolves the player, builds
 * ItemStacks from the payload's items array through parseItems, and adds them to the inventory.
 * Unknown or malformed entries are skipped with a log line, and a player who is not online yields
 * RETRY_REQUIRED.
 */
package com.example.storeagent.deliveryhandlers;

import com.example.storeagent.StoreAgentPlugin;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.example.storeagent.models.Delivery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemsHandler implements DeliveryHandler {

    private final StoreAgentPlugin plugin;

    public ItemsHandler(StoreAgentPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public HandlerResult execute(Delivery delivery) {
        CompletableFuture<HandlerResult> future = new CompletableFuture<>();

        // The catch completes the future on any exception from the task, so join always gets a
        // result once the task has run. The caller must not be the main thread, or the task never
        // starts.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                UUID playerUUID = delivery.player().getUUID();
                if (playerUUID == null) {
                    future.complete(HandlerResult.failure("Cannot give items without a player UUID."));
                    return;
                }

                Player player = plugin.getServer().getPlayer(playerUUID);
                if (player == null) {
                    // When the UUID matches no one online, a player with the exact username is
                    // used instead.
                    player = plugin.getServer().getPlayerExact(delivery.player().username());
                }

                if (player == null || !player.isOnline()) {
                    future.complete(HandlerResult.retry("Player is not online."));
                    return;
                }

                if (!delivery.payload().has("items") || !delivery.payload().get("items").isJsonArray()) {
                    future.complete(HandlerResult.failure("Payload is missing 'items' array."));
                    return;
                }

                List<ItemStack> items = parseItems(delivery.payload().getAsJsonArray("items"));
                // Bad entries are dropped rather than failing the delivery. For example, two
                // entries where one has an unknown material give one stack and SUCCESS. FAILURE
                // comes only when nothing parses.
                if (items.isEmpty()) {
                    future.complete(HandlerResult.failure("No valid items could be parsed from the payload."));
                    return;
                }

                // addItem returns leftovers keyed by argument index, and an empty map means
                // everything fit. Stacks that did fit stay in the inventory when the result is
                // FAILURE. For RETRY_REQUIRED the inventory is put back as it was, so the retry
                // gives the whole list once.
                ItemStack[] before = Arrays.stream(player.getInventory().getContents()).map(stack -> stack == null ? null : stack.clone()).toArray(ItemStack[]::new);
                Map<Integer, ItemStack> remainingItems = player.getInventory().addItem(items.toArray(new ItemStack[0]));

                if (remainingItems.isEmpty()) {
                    future.complete(HandlerResult.success(String.format("Gave %d item stacks to %s.", items.size(), player.getName())));
                } else {
                    // Only an explicit true takes the restore-and-retry path. When the key is
                    // absent, the result is FAILURE and the stacks that did fit are kept.
                    boolean stashIfFull = delivery.payload().has("stashIfFull") && delivery.payload().get("stashIfFull").getAsBoolean();
                    if (stashIfFull) {
                        player.getInventory().setContents(before);
                        future.complete(HandlerResult.retry("Player inventory is full. Stashing is not yet implemented, delivery deferred."));
                    } else {
                        // The map counts stacks that had leftovers, not item units. For example, 3
                        // stacks where one only partly fit report "1 of 3".
                        future.complete(HandlerResult.failure(String.format("Player inventory was full. %d of %d item stacks could not be given.", remainingItems.size(), items.size())));
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Error giving items to player", e);
                future.complete(HandlerResult.failure("Internal error giving items."));
            }
        });

        // join has no timeout and returns whichever result the task completed the future with.
        return future.join();
    }

    /**
     * Builds one ItemStack per well-formed entry, in input order. The material name is upper-cased
     * before the exact-name lookup, so "diamond" matches DIAMOND.
     */
    private List<ItemStack> parseItems(JsonArray itemsArray) {
        List<ItemStack> parsedItems = new ArrayList<>();
        for (JsonElement itemElement : itemsArray) {
            try {
                JsonObject itemObj = itemElement.getAsJsonObject();
                String materialName = itemObj.get("material").getAsString().toUpperCase();
                Material material = Material.getMaterial(materialName);
                if (material == null) {
                    plugin.getLogger().warning("Invalid material specified: " + materialName);
                    continue;
                }

                // amount defaults to 1 when the key is absent.
                int amount = itemObj.has("amount") ? itemObj.get("amount").getAsInt() : 1;
                ItemStack itemStack = new ItemStack(material, amount);

                ItemMeta meta = itemStack.getItemMeta();
                // getItemMeta is null for materials without meta, such as air. Such a stack is
                // added without a name or lore.
                if (meta != null) {
                    if (itemObj.has("name")) {
                        // Name and lore lines are read as legacy text with & colour codes, so
                        // "&aGem" becomes a green "Gem".
                        meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize(itemObj.get("name").getAsString()));
                    }
                    if (itemObj.has("lore")) {
                        List<Component> lore = new ArrayList<>();
                        itemObj.getAsJsonArray("lore").forEach(line -> lore.add(LegacyComponentSerializer.legacyAmpersand().deserialize(line.getAsString())));
                        meta.lore(lore);
                    }
                    // Edits to meta reach the stack only through setItemMeta.
                    itemStack.setItemMeta(meta);
                }
                parsedItems.add(itemStack);
            } catch (Exception e) {
                // Any exception here, such as a non-object entry, a missing material key or a
                // non-numeric amount, skips only that entry.
                plugin.getLogger().severe("Failed to parse an item from payload: " + itemElement.toString());
            }
        }
        return parsedItems;
    }
}
