/* Stand-in for the Paper server's inventory view: an open inventory above the player's own. */
package stub.paper;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Raw slots: the top inventory's, then the player's storage rows (9..35) and hotbar (0..8). */
record StubView(StubPlayer player, Inventory top, Component title) implements InventoryView {

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot < top.getSize() ? top.getItem(slot) : player.getInventory().getItem(bottom(slot));
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        if (slot < top.getSize()) {
            top.setItem(slot, item);
        } else {
            player.getInventory().setItem(bottom(slot), item);
        }
    }

    private int bottom(int raw) {
        int s = raw - top.getSize();
        return s < 27 ? s + 9 : s - 27;
    }
}
