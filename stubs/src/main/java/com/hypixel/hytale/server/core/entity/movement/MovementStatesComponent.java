// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class MovementStatesComponent {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE =
            new ComponentType<>("MovementStates", MovementStatesComponent::new, null);
    private final MovementStates movementStates = new MovementStates();

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() {
        return TYPE;
    }

    public MovementStates getMovementStates() {
        return movementStates;
    }

    public static final class MovementStates {
        public volatile boolean sprinting;
    }
}
