/* Stand-in for the Paper API: a click in an open inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A click on a raw slot of the view (top inventory first, then the player's). */
public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }
}
