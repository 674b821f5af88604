/* Stand-in for the Paper API: a human, with inventories and an open inventory view. */
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human entity. */
public interface HumanEntity extends Entity, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    /** Opens the inventory (closing the current one first) and returns the new view. */
    InventoryView openInventory(Inventory inventory);

    /** The open view; the player's own inventory when nothing else is open. */
    InventoryView getOpenInventory();

    void closeInventory();
}
