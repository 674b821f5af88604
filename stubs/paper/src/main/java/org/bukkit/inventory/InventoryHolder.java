/* Stand-in for the Paper API: what owns an inventory. */
package org.bukkit.inventory;

/** The owner of an inventory; plug-ins use their own holders to recognise their menus. */
public interface InventoryHolder {

    Inventory getInventory();
}
