/* Stand-in for the Paper API: what a player sees: a top inventory above their own. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

/** An open view: raw slots count through the top inventory, then the player's. */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    Component title();

    /** The item at a raw slot. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);
}
