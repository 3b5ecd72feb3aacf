// Stand-in for the Paper API's org.bukkit.inventory.PlayerInventory: the 36 storage slots of a player.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(null, 36, null);
    }
}
