/*
 * Opens the store GUI as stub players and reads the open view through its plain title and 'TYPE
 * name [lore]' slot strings. Clicks on slots move between the category view, the paged product
 * views and back, and make purchases. The last test drives GuiSession directly: categories come
 * from the products, a null category is grouped as Uncategorized, icons fall back when unset, and
 * both categories and products page by 28.
 */
package com.example.storeagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.storeagent.gui.GuiSession;
import com.example.storeagent.models.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import stubs.server.StubPlayer;
import stubs.server.StubServer;

/**
 * The store GUI of /storeagent store: views, paging, purchases, and GuiSession's paging rules.
 */
class GuiTest {

    /** Joins the player, runs /storeagent store and waits for the category view. */
    private static StubPlayer open(TestServer t, String name) {
        StubPlayer p = t.server.join(name, null);
        t.server.console("as " + name + " storeagent store");
        // The view opens only after the backend answers, so it is polled for.
        TestServer.await(() -> p.getOpenInventory() != null);
        return p;
    }

    private static String title(StubPlayer p) {
        return StubServer.plain(p.getOpenInventory().title());
    }

    /** "TYPE name [lore]" of a slot of the open view, null when empty. */
    private static String slot(StubPlayer p, int i) {
        ItemStack item = p.getOpenInventory().getTopInventory().getItem(i);
        if (item == null) {
            return null;
        }
        ItemMeta m = item.getItemMeta();
        // The lore is left off when the item has none.
        return item.getType() + " " + StubServer.plain(m.displayName()) + (m.lore() == null ? "" : " " + m.lore().stream().map(StubServer::plain).toList());
    }

    @Test
    void storeShowsCategoriesProductsPagesAndBack() throws Exception {
        try (TestServer t = new TestServer()) {
            StubPlayer steve = open(t, "Steve");
            assertTrue(steve.messages().contains("[Store] Opening the store..."));
            assertEquals("✦ Store | Balance: 1000", title(steve));
            // Slot 49 shows the balance here and is the back button in the product views.
            assertEquals("PLAYER_HEAD Your Balance: 1000 Credits [Browse categories to find items!]", slot(steve, 49));
            assertEquals("NAME_TAG ✦ Ranks [2 items available, , Click to browse!]", slot(steve, 10));
            // Category slots start at 10 and show product counts: 2 ranks and 30 items.
            assertEquals("CHEST ✦ Items [30 items available, , Click to browse!]", slot(steve, 11));

            t.server.click("Steve", 10);
            assertEquals("✦ Store | Ranks (Page 1)", title(steve));
            assertEquals("DIAMOND VIP Rank [Fly and the VIP group, , Price: 500 credits, ➜ Click to buy!]", slot(steve, 10));
            // MVP costs 1500, more than Steve's 1000, so it is marked as unaffordable.
            assertEquals("NETHER_STAR MVP Rank [Announced to everyone, , Price: 1500 credits, ✘ Not enough credits!]", slot(steve, 11));
            t.server.click("Steve", 49);
            assertEquals("✦ Store | Balance: 1000", title(steve));

            t.server.click("Steve", 11);
            assertEquals("✦ Store | Items (Page 1)", title(steve));
            assertEquals("ARROW Next Page ▶", slot(steve, 53));
            // Page 1 has no previous page, so slot 45 holds a filler pane.
            assertTrue(slot(steve, 45).startsWith("GRAY_STAINED_GLASS_PANE"));
            t.server.click("Steve", 53);
            assertEquals("✦ Store | Items (Page 2)", title(steve));
            // 30 items on pages of 28 leave 2 for page 2, so slot 12 is empty.
            assertTrue(slot(steve, 10).startsWith("EMERALD 1000 Coins") && slot(steve, 11).startsWith("PAPER Shout-out"));
            assertNull(slot(steve, 12));
            assertEquals("ARROW ◀ Previous Page", slot(steve, 45));
            assertTrue(slot(steve, 53).startsWith("GRAY_STAINED_GLASS_PANE"));
            t.server.click("Steve", 45);
            assertEquals("✦ Store | Items (Page 1)", title(steve));
            t.server.click("Steve", 49);
            assertEquals("✦ Store | Balance: 1000", title(steve));
        }
    }

    @Test
    void clickingAProductBuysItOrReportsTheBackendError() throws Exception {
        try (TestServer t = new TestServer()) {
            StubPlayer steve = open(t, "Steve");
            t.server.click("Steve", 10);
            // Clicks in the store view are cancelled, so nothing can be taken out.
            assertTrue(t.server.click("Steve", 0).isCancelled());
            t.server.click("Steve", 10);
            // Buying closes the view, and the price of 500 is taken from 1000.
            assertNull(steve.getOpenInventory());
            TestServer.await(() -> steve.messages().contains("[Store] You bought vip for 500 credits!"));
            assertEquals(500, t.backend.balance("Steve"));

            StubPlayer alex = open(t, "Alex");
            t.server.click("Alex", 10);
            t.server.click("Alex", 10);
            // Alex has 50; the backend refuses and its error text is relayed.
            TestServer.await(() -> alex.messages().contains("[Store] Purchase failed: Insufficient balance"));
            assertEquals(50, t.backend.balance("Alex"));

            // Other inventories are left alone.
            steve.openInventory(t.server.createInventory(null, 9, Component.text("Steve's Store")));
            steve.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.STONE));
            assertFalse(t.server.click("Steve", 0).isCancelled());

            t.backend.setDown(true);
            t.server.console("as Alex storeagent store");
            // With the backend down the store fails to load, and the player is told so.
            TestServer.await(() -> alex.messages().contains("[Store] Could not load the store. Please try again later."));
        }
    }

    @Test
    void sessionPagesByTwentyEightAndFallsBackForCategoryMaterials() {
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < 57; i++) {
            // 28 products go in A and 29 in B, and one more has no category.
            products.add(new Product("p" + i, "P", "", i < 28 ? "A" : "B", i < 28 ? "STONE" : "BOOK", 1, "ITEMS"));
        }
        products.add(new Product("u", "U", "", null, "APPLE", 1, "ITEMS"));
        GuiSession s = new GuiSession(0, products, Map.of("A", "GOLD_BLOCK", "B", ""));
        assertEquals(List.of("A", "B", "Uncategorized"), s.getCategoryNames());
        // B's empty icon falls back to its products' BOOK, Uncategorized falls back to APPLE, and
        // the unknown C falls back to CHEST.
        assertEquals(List.of("GOLD_BLOCK", "BOOK", "APPLE", "CHEST"), List.of("A", "B", "Uncategorized", "C").stream().map(s::getCategoryMaterial).toList());
        // Three categories fit on one page.
        assertFalse(s.hasNextPage());
        s.setView(GuiSession.ViewType.ITEMS);
        s.setCurrentCategory("A");
        // A's 28 products fill exactly one page.
        assertFalse(s.hasNextPage());
        s.setCurrentCategory("B");
        assertTrue(s.hasNextPage() && !s.hasPrevPage());
        s.setPage(1);
        // B's 29 products run from p28 to p56, which leaves only p56 for page 1.
        assertEquals(List.of("p56"), s.getCurrentPageItems().stream().map(Product::id).toList());
        assertTrue(!s.hasNextPage() && s.hasPrevPage());
        s.setPage(2);
        // A page past the end is empty rather than an error.
        assertEquals(List.of(), s.getCurrentPageItems());

        // 29 categories: a second page of one.
        GuiSession c = new GuiSession(0, products.stream().limit(29).map(p -> new Product(p.id(), "P", "", p.id(), "STONE", 1, "ITEMS")).toList());
        assertTrue(c.hasNextPage());
        c.setPage(1);
        assertEquals(List.of("p28"), c.getCurrentPageCategories());
        assertFalse(c.hasNextPage());
    }
}
