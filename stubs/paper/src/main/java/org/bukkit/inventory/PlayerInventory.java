/* Stand-in for the Paper API: a player's own inventory. */
package org.bukkit.inventory;

/** 36 storage slots (0..8 the hotbar, 0 held), 36..39 armour (boots..helmet), 40 off hand. */
public interface PlayerInventory extends Inventory {

    /** The held item; an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    ItemStack[] getStorageContents();

    ItemStack[] getArmorContents();
}
