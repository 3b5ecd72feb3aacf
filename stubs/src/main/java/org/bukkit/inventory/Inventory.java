// Stand-in for the Paper API's org.bukkit.inventory.Inventory (only what StoreAgent and the host use).
package org.bukkit.inventory;

import java.util.HashMap;
import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] slots;
    final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }
    /** The slots' own stacks, as the server hands out live stacks. */
    public ItemStack[] getContents() { return slots.clone(); }
    public void setContents(ItemStack[] items) { System.arraycopy(items, 0, slots, 0, slots.length); }

    /** Merges into similar stacks, then fills empty slots; returns what did not fit, keyed by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int pass = 0; pass < 2; pass++) {
                for (int s = 0; s < slots.length && left > 0; s++) {
                    if (pass == 0 && slots[s] != null && slots[s].isSimilar(item)) {
                        int n = Math.min(left, max - slots[s].getAmount());
                        if (n > 0) {
                            slots[s].setAmount(slots[s].getAmount() + n);
                            left -= n;
                        }
                    } else if (pass == 1 && slots[s] == null) {
                        slots[s] = item.clone();
                        slots[s].setAmount(Math.min(left, max));
                        left -= slots[s].getAmount();
                    }
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
