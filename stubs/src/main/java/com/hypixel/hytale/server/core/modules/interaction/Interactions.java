// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The root interaction id that each kind of interaction with the entity runs. */
public final class Interactions {
    private static final ComponentType<EntityStore, Interactions> TYPE =
            new ComponentType<>("Interactions", Interactions::new, null);
    private final Map<InteractionType, String> ids = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, Interactions> getComponentType() {
        return TYPE;
    }

    public String getInteractionId(InteractionType type) {
        return ids.get(type);
    }

    public void setInteractionId(InteractionType type, String id) {
        ids.put(type, id);
    }
}
