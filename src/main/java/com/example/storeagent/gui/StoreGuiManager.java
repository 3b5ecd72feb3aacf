/*
 * Builds and navigates the chest-style store menus, keeping one GuiSession per player UUID.
 * openMainMenu fetches balance, products and category materials asynchronously. On the server's
 * main thread it then creates the session and shows the category view. Later navigation calls look
 * the session up, change its view, category or page, and open a freshly built 54-slot inventory.
 * Each clickable item is tagged with persistent data under the keys held here. GuiListener reads
 * those tags back to tell navigation from purchases, and recognises these menus by the
 * GUI_TITLE_ID prefix that every title starts with.
 */
package com.example.storeagent.gui;

import com.example.storeagent.StoreAgentPlugin;
import com.example.storeagent.models.Product;
import com.example.storeagent.services.ApiClient;
import com.example.storeagent.services.LanguageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class StoreGuiManager {

    private final StoreAgentPlugin plugin;
    private final ApiClient apiClient;
    private final LanguageService lang;

    /**
     * Public so the listener reads the same keys; each is namespaced to the plugin, so tags
     * written here and read there match.
     */
    public final NamespacedKey productKey;
    public final NamespacedKey priceKey;
    public final NamespacedKey typeKey;
    public final NamespacedKey actionKey;
    public final NamespacedKey categoryKey;

    /**
     * Keyed by player UUID; openMainMenu replaces any existing entry, and entries are dropped only
     * through removeSession.
     */
    private final Map<UUID, GuiSession> sessions = new ConcurrentHashMap<>();

    /**
     * Every menu title starts with this prefix, and the listener only handles views whose plain
     * title starts with it, so changing it changes which views are treated as store menus.
     */
    public static final String GUI_TITLE_ID = "✦ Store";

    public StoreGuiManager(StoreAgentPlugin plugin, ApiClient apiClient, LanguageService lang) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.lang = lang;
        this.productKey = new NamespacedKey(plugin, "product_id");
        this.priceKey = new NamespacedKey(plugin, "product_price");
        this.typeKey = new NamespacedKey(plugin, "product_type");
        this.actionKey = new NamespacedKey(plugin, "gui_action");
        this.categoryKey = new NamespacedKey(plugin, "gui_category");
    }

    public Map<UUID, GuiSession> getSessions() {
        return sessions;
    }

    public void openMainMenu(Player player) {
        // Load balance + products + categories async, then open on main thread
        CompletableFuture<Integer> balFuture = apiClient.getBalance(player.getName());
        CompletableFuture<List<Product>> prodFuture = apiClient.getProducts();
        CompletableFuture<Map<String, String>> catFuture = apiClient.getCategories();

        // Two thenCombine stages wait for all three futures. The first pair is packed into an
        // Object[] because thenCombine passes only two values onward. A failure in any of the
        // three skips straight to exceptionally.
        balFuture.thenCombine(prodFuture, (balance, products) -> new Object[] { balance, products })
                .thenCombine(catFuture, (data, categoryMaterials) -> {
                    // Unboxes the Integer balance; the cast back to List is unchecked because the
                    // array is typed Object.
                    int balance = (int) data[0];
                    @SuppressWarnings("unchecked")
                    List<Product> products = (List<Product>) data[1];

                    // Building and opening inventories is handed to the main thread through the
                    // scheduler instead of running in the combining stage.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        GuiSession session = new GuiSession(balance, products, categoryMaterials);
                        session.setView(GuiSession.ViewType.CATEGORIES);
                        session.setPage(0);
                        sessions.put(player.getUniqueId(), session);
                        renderCategoryView(player, session);
                    });
                    // The stage's value is unused; null only completes the chain.
                    return null;
                }).exceptionally(ex -> {
                    // Any failure, including one from products or categories, shows the
                    // balance-check-fail message to the player and logs the exception message.
                    player.sendMessage(lang.get("balance-check-fail"));
                    plugin.getLogger().warning("Failed to open store GUI: " + ex.getMessage());
                    return null;
                });
    }

    /**
     * Without a session, for example if the menu was never opened through openMainMenu, the call
     * is ignored. The page resets to 0 for the new category.
     */
    public void openCategory(Player player, String category) {
        GuiSession session = sessions.get(player.getUniqueId());
        if (session == null)
            return;

        session.setView(GuiSession.ViewType.ITEMS);
        session.setCurrentCategory(category);
        session.setPage(0);
        renderItemsView(player, session);
    }

    public void nextPage(Player player) {
        GuiSession session = sessions.get(player.getUniqueId());
        // Guarded by hasNextPage, so the page never moves past the last one that has content.
        if (session == null || !session.hasNextPage())
            return;

        session.setPage(session.getPage() + 1);
        render(player, session);
    }

    public void prevPage(Player player) {
        GuiSession session = sessions.get(player.getUniqueId());
        // hasPrevPage keeps the page from dropping below 0.
        if (session == null || !session.hasPrevPage())
            return;

        session.setPage(session.getPage() - 1);
        render(player, session);
    }

    /**
     * Returns to the first page of categories; the current category is left set but is unused in
     * this view.
     */
    public void goBack(Player player) {
        GuiSession session = sessions.get(player.getUniqueId());
        if (session == null)
            return;

        session.setView(GuiSession.ViewType.CATEGORIES);
        session.setPage(0);
        renderCategoryView(player, session);
    }

    /**
     * Re-renders whichever view the session is in after a page change.
     */
    private void render(Player player, GuiSession session) {
        if (session.getView() == GuiSession.ViewType.CATEGORIES) {
            renderCategoryView(player, session);
        } else {
            renderItemsView(player, session);
        }
    }

    private void renderCategoryView(Player player, GuiSession session) {
        // Section-sign colour codes are parsed by the legacy serializer, e.g. a balance of 150
        // gives a title reading "✦ Store | Balance: 150" with coloured segments.
        String title = GUI_TITLE_ID + " §8| §aBalance: §e" + session.getBalance();
        Inventory inv = Bukkit.createInventory(null, GuiSession.GUI_SIZE,
                LegacyComponentSerializer.legacySection().deserialize(title));

        // Fill with glass panes
        fillBorder(inv);

        // Add category items
        List<String> cats = session.getCurrentPageCategories();
        int[] contentSlots = getContentSlots();

        // Bounded by both lists; the page slice is at most 28, the same as the slot count.
        for (int i = 0; i < cats.size() && i < contentSlots.length; i++) {
            String cat = cats.get(i);
            // Unknown or missing material names fall back to STONE rather than failing the render.
            Material mat = safeMaterial(session.getCategoryMaterial(cat));

            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text("✦ " + cat, NamedTextColor.GOLD)
                    .decoration(TextDecoration.ITALIC, false));

            int count = session.getCategoryItemCount(cat);
            List<Component> lore = new ArrayList<>();
            // Pluralises by count, e.g. 1 gives "1 item available" and 3 gives "3 items
            // available".
            lore.add(Component.text(count + " item" + (count != 1 ? "s" : "") + " available", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.empty());
            lore.add(Component.text("Click to browse!", NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);

            // The action and category tags are what the listener reads to open this category.
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "open_category");
            meta.getPersistentDataContainer().set(categoryKey, PersistentDataType.STRING, cat);

            item.setItemMeta(meta);
            inv.setItem(contentSlots[i], item);
        }

        // Navigation bar
        addNavBar(inv, session);

        // Opening the new inventory replaces whatever view the player had, while the session keeps
        // its state.
        player.openInventory(inv);
    }

    private void renderItemsView(Player player, GuiSession session) {
        // The page is shown 1-based, so internal page 0 appears as "Page 1".
        String title = GUI_TITLE_ID + " §8| §f" + session.getCurrentCategory() + " §7(Page " + (session.getPage() + 1) + ")";
        Inventory inv = Bukkit.createInventory(null, GuiSession.GUI_SIZE,
                LegacyComponentSerializer.legacySection().deserialize(title));

        // Fill with glass panes
        fillBorder(inv);

        // Add product items
        List<Product> items = session.getCurrentPageItems();
        int[] contentSlots = getContentSlots();

        for (int i = 0; i < items.size() && i < contentSlots.length; i++) {
            Product p = items.get(i);
            Material mat = safeMaterial(p.material());

            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();

            // Names and descriptions go through the ampersand serializer, so & colour codes inside
            // them apply; the leading "&a" sets green unless the name overrides it.
            meta.displayName(LegacyComponentSerializer.legacyAmpersand().deserialize("&a" + p.name())
                    .decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            if (p.description() != null && !p.description().isEmpty()) {
                lore.add(LegacyComponentSerializer.legacyAmpersand().deserialize("&7" + p.description())
                        .decoration(TextDecoration.ITALIC, false));
            }
            lore.add(Component.empty());
            // The price line comes from the language file, with its {price} placeholder replaced
            // by the product price.
            lore.add(LegacyComponentSerializer.legacyAmpersand()
                    .deserialize(lang.getRaw("item-lore-price").replace("{price}", String.valueOf(p.price())))
                    .decoration(TextDecoration.ITALIC, false));

            // Affordability only chooses the last lore line; the product tags below are written in
            // both cases.
            boolean canAfford = session.getBalance() >= p.price();
            if (canAfford) {
                lore.add(LegacyComponentSerializer.legacyAmpersand()
                        .deserialize(lang.getRaw("item-lore-click"))
                        .decoration(TextDecoration.ITALIC, false));
            } else {
                lore.add(Component.text("✘ Not enough credits!", NamedTextColor.RED)
                        .decoration(TextDecoration.ITALIC, false));
            }

            meta.lore(lore);

            // No action tag is set, so the listener treats this item as a purchase and reads these
            // three tags.
            meta.getPersistentDataContainer().set(productKey, PersistentDataType.STRING, p.id());
            meta.getPersistentDataContainer().set(priceKey, PersistentDataType.INTEGER, p.price());
            meta.getPersistentDataContainer().set(typeKey, PersistentDataType.STRING, p.type());
            item.setItemMeta(meta);

            inv.setItem(contentSlots[i], item);
        }

        // Nav bar
        addNavBar(inv, session);

        player.openInventory(inv);
    }

    /**
     * Places panes on the perimeter, rows 0 and 5 plus columns 0 and 8, which is 26 of the 54
     * slots. Each slot receives its own clone of the pane.
     */
    private void fillBorder(Inventory inv) {
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = filler.getItemMeta();
        meta.displayName(Component.text(" "));
        filler.setItemMeta(meta);

        for (int i = 0; i < GuiSession.GUI_SIZE; i++) {
            int row = i / 9;
            int col = i % 9;
            // Top row, bottom row, left col, right col
            if (row == 0 || row == 5 || col == 0 || col == 8) {
                inv.setItem(i, filler.clone());
            }
        }
    }

    /**
     * Called after fillBorder, so the arrows and the centre item overwrite panes in the bottom
     * row. Slots whose condition is false keep their pane.
     */
    private void addNavBar(Inventory inv, GuiSession session) {
        // Previous page
        if (session.hasPrevPage()) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta meta = prev.getItemMeta();
            meta.displayName(Component.text("◀ Previous Page", NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "prev_page");
            prev.setItemMeta(meta);
            inv.setItem(GuiSession.SLOT_PREV, prev);
        }

        // Next page
        if (session.hasNextPage()) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta meta = next.getItemMeta();
            meta.displayName(Component.text("Next Page ▶", NamedTextColor.YELLOW)
                    .decoration(TextDecoration.ITALIC, false));
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "next_page");
            next.setItemMeta(meta);
            inv.setItem(GuiSession.SLOT_NEXT, next);
        }

        // Back button (only in items view)
        if (session.getView() == GuiSession.ViewType.ITEMS) {
            ItemStack back = new ItemStack(Material.BARRIER);
            ItemMeta meta = back.getItemMeta();
            meta.displayName(Component.text("← Back to Categories", NamedTextColor.RED)
                    .decoration(TextDecoration.ITALIC, false));
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "go_back");
            back.setItemMeta(meta);
            inv.setItem(GuiSession.SLOT_BACK, back);
        } else {
            // Balance info in category view
            ItemStack info = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta meta = info.getItemMeta();
            meta.displayName(Component.text("Your Balance: " + session.getBalance() + " Credits", NamedTextColor.GREEN)
                    .decoration(TextDecoration.ITALIC, false));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Browse categories to find items!", NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);
            info.setItemMeta(meta);
            inv.setItem(GuiSession.SLOT_INFO, info);
        }
    }

    // Rows 1-4, columns 1-7 (inner area)
    private int[] getContentSlots() {
        // Fills 4 rows by 7 columns, 28 slots, left to right and top to bottom, e.g. row 1 column
        // 1 is 10 and row 4 column 7 is 43. The array length relies on ITEMS_PER_PAGE equalling
        // that count.
        int[] slots = new int[GuiSession.ITEMS_PER_PAGE];
        int idx = 0;
        for (int row = 1; row <= 4; row++) {
            for (int col = 1; col <= 7; col++) {
                slots[idx++] = row * 9 + col;
            }
        }
        return slots;
    }

    /**
     * Null, empty and unmatched names all become STONE; matchMaterial resolves the rest by name.
     */
    private Material safeMaterial(String name) {
        if (name == null || name.isEmpty())
            return Material.STONE;
        Material mat = Material.matchMaterial(name);
        return mat != null ? mat : Material.STONE;
    }

    /**
     * After removal, navigation clicks for this player are ignored until openMainMenu creates a
     * new session.
     */
    public void removeSession(UUID uuid) {
        sessions.remove(uuid);
    }
}
