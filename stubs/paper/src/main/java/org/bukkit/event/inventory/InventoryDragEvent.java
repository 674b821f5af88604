/* Stand-in for the Paper API: a drag across slots of an open inventory view. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A drag over slots of the view. */
public class InventoryDragEvent extends InventoryInteractEvent {

    public InventoryDragEvent(InventoryView view) {
        super(view);
    }
}
