/* Stand-in for the Paper API: an item's name, lore and flags. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

/** The editable details of an item; changes apply through ItemStack.setItemMeta. */
public interface ItemMeta extends Cloneable {

    boolean hasDisplayName();

    Component displayName();

    void displayName(Component displayName);

    boolean hasLore();

    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean isHideTooltip();

    void setHideTooltip(boolean hideTooltip);

    ItemMeta clone();
}
