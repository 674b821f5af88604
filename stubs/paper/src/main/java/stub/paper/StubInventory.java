/* Stand-in for the Paper server's inventories: chest-like inventories and a player's own. */
package stub.paper;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** An inventory with a title; stacks hold up to 64. */
class StubInventory implements Inventory {

    final ItemStack[] slots;
    final Component title;
    private final InventoryHolder holder;

    StubInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** How many slots addItem fills. */
    int storageSize() {
        return slots.length;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(items[i]) && slots[s].getAmount() < 64) {
                    // The cap is always 64 here, while Bukkit uses the smaller of the item type's
                    // maximum stack size and the inventory's, so 20 ender pearls fill one slot
                    // here but two in Bukkit.
                    int move = Math.min(amount, 64 - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + move);
                    amount -= move;
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (slots[s] == null) {
                    slots[s] = items[i].clone();
                    slots[s].setAmount(Math.min(amount, 64));
                    amount -= slots[s].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** A player's inventory: 0..35 storage (0 held), 36..39 armour, 40 off hand. */
    static final class Own extends StubInventory implements PlayerInventory {

        Own(InventoryHolder holder) {
            super(holder, 41, Component.text("Inventory"));
        }

        @Override
        int storageSize() {
            return 36;
        }

        @Override
        public ItemStack getItemInMainHand() {
            // The main hand is always slot 0 here, while Bukkit uses the player's selected hotbar
            // slot, which can be any of 0 to 8.
            return slots[0] == null ? new ItemStack(Material.AIR) : slots[0];
        }

        @Override
        public ItemStack getItemInOffHand() {
            return slots[40] == null ? new ItemStack(Material.AIR) : slots[40];
        }

        @Override
        public ItemStack[] getStorageContents() {
            return Arrays.copyOfRange(slots, 0, 36);
        }

        @Override
        public ItemStack[] getArmorContents() {
            return Arrays.copyOfRange(slots, 36, 40);
        }
    }
}
