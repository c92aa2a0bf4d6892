// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

/** One interaction's view of its target, the user's held stack and its own state. */
public final class InteractionContext {
    private final State state = new State();
    private final Ref<EntityStore> target;
    private final Inventory heldItemContainer;
    private final int heldItemSlot;
    private final ItemStack heldItem;
    private final CommandBuffer<EntityStore> buffer;
    private final List<String> results;

    /** results collects one line per interaction that ran, with the state it ended in. */
    public InteractionContext(Ref<EntityStore> target, Inventory heldItemContainer, int heldItemSlot,
            CommandBuffer<EntityStore> buffer, List<String> results) {
        this.target = target;
        this.heldItemContainer = heldItemContainer;
        this.heldItemSlot = heldItemSlot;
        this.heldItem = heldItemContainer != null ? heldItemContainer.getItemStack(heldItemSlot) : null;
        this.buffer = buffer;
        this.results = results;
    }

    public State getState() {
        return state;
    }

    public Ref<EntityStore> getTargetEntity() {
        return target;
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public Inventory getHeldItemContainer() {
        return heldItemContainer;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return buffer;
    }

    /** Runs the root's interactions, each with a state of its own, on the same target and stack. */
    public void execute(RootInteraction root) {
        for (Interaction interaction : root.getInteractions()) {
            InteractionContext context = new InteractionContext(target, heldItemContainer, heldItemSlot, buffer, results);
            interaction.run(InteractionType.Use, context);
            results.add(root.getId() + ": " + interaction.getClass().getSimpleName() + " " + context.state.state);
        }
    }

    public static final class State {
        public InteractionState state = InteractionState.NotFinished;
    }
}
