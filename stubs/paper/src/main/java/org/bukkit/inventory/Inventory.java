/* Stand-in for the Paper API: a row of item slots. */
package org.bukkit.inventory;

import java.util.HashMap;

/** Slots 0..size-1; an empty slot holds null. */
public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Puts the items in matching stacks, then in empty slots; returns what did not fit. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    InventoryHolder getHolder();
}
