// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Entity {
    private final Ref<EntityStore> reference;

    public Entity(Ref<EntityStore> reference) {
        this.reference = reference;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }
}
