// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Carried by an entity until the end of the first world tick that saw it. */
public final class NewSpawnComponent {
    private static final ComponentType<EntityStore, NewSpawnComponent> TYPE =
            new ComponentType<>("NewSpawn", NewSpawnComponent::new, null);

    public static ComponentType<EntityStore, NewSpawnComponent> getComponentType() {
        return TYPE;
    }
}
