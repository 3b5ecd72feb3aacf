/*
 * Holds one player's store browsing state. It fixes the balance and product list at creation,
 * groups products by category in first-seen order, and tracks the current view, category and page.
 * StoreGuiManager changes view, category and page through the setters. It then asks for the
 * current page's slice and for the next and previous flags to build each inventory. Both views
 * page in blocks of 28, which matches the 4 by 7 inner grid of a 54-slot chest.
 */
package com.example.storeagent.gui;

import com.example.storeagent.models.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GuiSession {

    /**
     * Balance is a snapshot taken when the session is built and is never refreshed here, so
     * affordability checks use that value.
     */
    private final int balance;
    private final List<Product> allProducts;
    private final Map<String, List<Product>> categoryMap;
    private final List<String> categoryNames;
    private final Map<String, String> categoryMaterials;

    public enum ViewType { CATEGORIES, ITEMS }

    private ViewType view = ViewType.CATEGORIES;
    private String currentCategory = null;
    private int page = 0;

    // GUI layout constants
    public static final int GUI_ROWS = 6;
    /**
     * Six rows of nine slots.
     */
    public static final int GUI_SIZE = 54;
    public static final int ITEMS_PER_PAGE = 28; // rows 1-4, columns 1-7
    /**
     * Categories share the same 28-slot inner grid as products.
     */
    public static final int CATS_PER_PAGE = 28;
    /**
     * Bottom-row slots: 45 is the first column, 49 the centre and 53 the last. SLOT_BACK and
     * SLOT_INFO share slot 49; the manager fills it with one or the other depending on the view.
     */
    public static final int SLOT_PREV = 45;
    public static final int SLOT_BACK = 49;
    public static final int SLOT_INFO = 49;
    public static final int SLOT_NEXT = 53;

    public GuiSession(int balance, List<Product> products, Map<String, String> categoryMaterials) {
        this.balance = balance;
        this.allProducts = products;
        // A null map becomes empty, so lookups need no null checks.
        this.categoryMaterials = categoryMaterials != null ? categoryMaterials : new HashMap<>();

        // Products with a null or empty category go under "Uncategorized". LinkedHashMap keeps
        // first-appearance order, e.g. products in categories B, A, B give the keys [B, A].
        this.categoryMap = products.stream()
                .collect(Collectors.groupingBy(
                        p -> p.category() != null && !p.category().isEmpty() ? p.category() : "Uncategorized",
                        LinkedHashMap::new,
                        Collectors.toList()));

        // A list copy of the keys gives index access for paging categories.
        this.categoryNames = new ArrayList<>(categoryMap.keySet());
    }

    public GuiSession(int balance, List<Product> products) {
        this(balance, products, null);
    }

    public int getBalance() {
        return balance;
    }

    public ViewType getView() {
        return view;
    }

    public String getCurrentCategory() {
        return currentCategory;
    }

    public int getPage() {
        return page;
    }

    public List<String> getCategoryNames() {
        return categoryNames;
    }

    public Map<String, List<Product>> getCategoryMap() {
        return categoryMap;
    }

    public void setView(ViewType view) {
        this.view = view;
    }

    public void setCurrentCategory(String cat) {
        this.currentCategory = cat;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * The slice for the current page, e.g. 30 items on page 1 gives start 28 and end min(56, 30) =
     * 30, which is 2 items. An unknown category or a page past the end gives an empty list. The
     * result is a subList view of the grouped list.
     */
    public List<Product> getCurrentPageItems() {
        if (view == ViewType.CATEGORIES)
            return Collections.emptyList();
        List<Product> items = categoryMap.getOrDefault(currentCategory, Collections.emptyList());
        int start = page * ITEMS_PER_PAGE;
        if (start >= items.size())
            return Collections.emptyList();
        int end = Math.min(start + ITEMS_PER_PAGE, items.size());
        return items.subList(start, end);
    }

    /**
     * The view is not checked, so this is used only when rendering the category view.
     */
    public List<String> getCurrentPageCategories() {
        int start = page * CATS_PER_PAGE;
        if (start >= categoryNames.size())
            return Collections.emptyList();
        int end = Math.min(start + CATS_PER_PAGE, categoryNames.size());
        return categoryNames.subList(start, end);
    }

    public boolean hasNextPage() {
        if (view == ViewType.CATEGORIES) {
            // A next page exists when items remain past this page, e.g. on page 0 exactly 28
            // categories gives 28 < 28, false, while 29 gives true.
            return (page + 1) * CATS_PER_PAGE < categoryNames.size();
        }
        List<Product> items = categoryMap.getOrDefault(currentCategory, Collections.emptyList());
        return (page + 1) * ITEMS_PER_PAGE < items.size();
    }

    public boolean hasPrevPage() {
        return page > 0;
    }

    /**
     * Fallback order: the configured material for the category, then the first product's material,
     * then "CHEST". An empty configured string counts as unset.
     */
    public String getCategoryMaterial(String category) {
        String catMat = categoryMaterials.get(category);
        if (catMat != null && !catMat.isEmpty())
            return catMat;
        List<Product> items = categoryMap.get(category);
        if (items != null && !items.isEmpty()) {
            return items.get(0).material();
        }
        return "CHEST";
    }

    /**
     * Zero for a category name not in the map.
     */
    public int getCategoryItemCount(String category) {
        List<Product> items = categoryMap.get(category);
        return items != null ? items.size() : 0;
    }
}
