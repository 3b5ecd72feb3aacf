/*
 * Routes clicks inside store menus either to menu navigation or to a purchase request. The click
 * event is cancelled once its view is recognised as a store menu, so nothing can be moved out of
 * it. The clicked item's persistent data then picks the path: an action tag drives paging, going
 * back or opening a category on StoreGuiManager. A product tag closes the menu, sends an
 * asynchronous purchase through ApiClient and messages the player with the outcome. The tag keys
 * read here are the ones StoreGuiManager writes onto each item it renders.
 */
package com.example.storeagent.gui;

import com.example.storeagent.StoreAgentPlugin;
import com.example.storeagent.services.ApiClient;
import com.example.storeagent.services.LanguageService;

import java.util.Collections;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class GuiListener implements Listener {

    private final StoreAgentPlugin plugin;
    private final StoreGuiManager guiManager;
    private final ApiClient apiClient;
    private final LanguageService lang;

    public GuiListener(StoreAgentPlugin plugin, StoreGuiManager guiManager, ApiClient apiClient, LanguageService lang) {
        this.plugin = plugin;
        this.guiManager = guiManager;
        this.apiClient = apiClient;
        this.lang = lang;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored; the pattern variable gives the player for the
        // calls below.
        if (!(event.getWhoClicked() instanceof Player player))
            return;

        // A store view is recognised only by its plain-text title. Every title StoreGuiManager
        // builds starts with "✦ Store", so only an inventory whose title starts with it is
        // handled here.
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (!title.startsWith(StoreGuiManager.GUI_TITLE_ID))
            return;

        // Cancelling comes before the item checks, so clicks on filler panes, empty slots or the
        // player's own inventory under a store view also move nothing.
        event.setCancelled(true);
        ItemStack clicked = event.getCurrentItem();
        // Empty slots and items without meta carry no tags and are ignored.
        if (clicked == null || !clicked.hasItemMeta())
            return;

        ItemMeta meta = clicked.getItemMeta();

        // Navigation actions
        if (meta.getPersistentDataContainer().has(guiManager.actionKey, PersistentDataType.STRING)) {
            String action = meta.getPersistentDataContainer()
                    .get(guiManager.actionKey, PersistentDataType.STRING);
            // Unknown action strings do nothing. Because the branch returns afterwards, an item
            // with both an action tag and a product tag is treated only as navigation.
            switch (action) {
                case "next_page" -> guiManager.nextPage(player);
                case "prev_page" -> guiManager.prevPage(player);
                case "go_back" -> guiManager.goBack(player);
                case "open_category" -> {
                    String cat = meta.getPersistentDataContainer()
                            .get(guiManager.categoryKey, PersistentDataType.STRING);
                    // A category button missing its category tag is ignored rather than opening a
                    // null category.
                    if (cat != null)
                        guiManager.openCategory(player, cat);
                }
            }
            return;
        }

        // Purchase action
        if (meta.getPersistentDataContainer().has(guiManager.productKey, PersistentDataType.STRING)) {
            String productId = meta.getPersistentDataContainer()
                    .get(guiManager.productKey, PersistentDataType.STRING);
            // Price is stored as an INTEGER tag when the item is rendered, so the price sent is
            // the one shown in the lore, not a fresh lookup.
            Integer price = meta.getPersistentDataContainer()
                    .get(guiManager.priceKey, PersistentDataType.INTEGER);
            String type = meta.getPersistentDataContainer()
                    .get(guiManager.typeKey, PersistentDataType.STRING);

            // Only id and price are required; a missing type tag is passed on as null.
            if (productId == null || price == null)
                return;

            // The menu is closed before the request is sent, so the result messages arrive with no
            // store view open.
            player.closeInventory();
            // No extra purchase fields are sent with this request.
            Map<String, Object> payload = Collections.emptyMap();

            apiClient.purchase(player.getName(), productId, type, payload, price)
                    .thenRun(() -> {
                        player.sendMessage(lang.get("purchase-success",
                                "item", productId, "price", String.valueOf(price)));
                    })
                    .exceptionally(ex -> {
                        // exceptionally receives the failure wrapped, usually in a
                        // CompletionException, so the message shown is taken from its cause.
                        player.sendMessage(lang.get("purchase-fail", "error", ex.getCause().getMessage()));
                        return null;
                    });
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
    }
}
