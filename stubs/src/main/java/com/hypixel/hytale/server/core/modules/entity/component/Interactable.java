// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Marks an entity that players can use. */
public final class Interactable {
    private static final ComponentType<EntityStore, Interactable> TYPE =
            new ComponentType<>("Interactable", Interactable::new, null);

    public static ComponentType<EntityStore, Interactable> getComponentType() {
        return TYPE;
    }
}
