// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.inventory;

/** A player's hotbar; the first slot is the hand. */
public final class Inventory {
    private final ItemStack[] slots = new ItemStack[9];

    public synchronized ItemStack getItemStack(int slot) {
        return slots[slot];
    }

    public synchronized void setItemStackForSlot(int slot, ItemStack stack) {
        slots[slot] = stack;
    }

    public int getActiveSlot() {
        return 0;
    }

    public ItemStack getItemInHand() {
        return getItemStack(getActiveSlot());
    }

    /** Takes quantity of the stack's item out of the slot; nothing when the slot holds too few. */
    public synchronized void removeItemStackFromSlot(int slot, ItemStack stack, int quantity) {
        ItemStack current = slots[slot];
        if (current == null || !current.getItemId().equals(stack.getItemId()) || current.getQuantity() < quantity) {
            return;
        }
        int left = current.getQuantity() - quantity;
        slots[slot] = left > 0 ? new ItemStack(current.getItemId(), left) : null;
    }
}
