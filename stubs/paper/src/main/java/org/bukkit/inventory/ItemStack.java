/* Stand-in for the Paper API: a stack of items. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A type, an amount and optional meta. */
public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of the meta to edit; null for AIR. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new Meta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Every meta is accepted and true is returned here. Bukkit returns false when the meta
        // cannot apply to this material.
        this.meta = itemMeta == null ? null : (Meta) itemMeta.clone();
        return true;
    }

    /** The hover-able name shown in chat: "[name]", showing the item on hover. */
    public Component displayName() {
        // Without a custom name, this uses the material's enum name in title case, so
        // DIAMOND_SWORD gives "Diamond Sword". Paper uses the client's translated item name
        // instead. The hover here carries only the key and the amount, not the name or lore.
        Component name = meta != null && meta.hasDisplayName() ? meta.displayName() : Component.text(typeName());
        return Component.text("[").append(name).append(Component.text("]"))
                .hoverEvent(HoverEvent.showItem(Key.key(type.name().toLowerCase(Locale.ROOT)), amount));
    }

    private String typeName() {
        StringBuilder sb = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }

    /** The meta held by an item stack. */
    private static final class Meta implements ItemMeta {
        private Component displayName;
        private List<Component> lore;
        private boolean hideTooltip;

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public Component displayName() {
            return displayName;
        }

        @Override
        public void displayName(Component displayName) {
            this.displayName = displayName;
        }

        @Override
        public boolean hasLore() {
            return lore != null && !lore.isEmpty();
        }

        @Override
        public List<Component> lore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void lore(List<? extends Component> lore) {
            this.lore = lore == null ? null : List.copyOf(lore);
        }

        @Override
        public boolean isHideTooltip() {
            return hideTooltip;
        }

        @Override
        public void setHideTooltip(boolean hideTooltip) {
            this.hideTooltip = hideTooltip;
        }

        @Override
        public Meta clone() {
            try {
                return (Meta) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Meta m && Objects.equals(m.displayName, displayName)
                    && Objects.equals(m.lore, lore) && m.hideTooltip == hideTooltip;
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayName, lore, hideTooltip);
        }

        @Override
        public String toString() {
            return "name=" + displayName + ", lore=" + lore;
        }
    }
}
