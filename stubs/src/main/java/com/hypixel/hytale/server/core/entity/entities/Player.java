// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.Entity;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class Player extends Entity {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player", null, null);
    private final String name;
    private final Inventory inventory = new Inventory();

    public Player(Ref<EntityStore> reference, String name) {
        super(reference);
        this.name = name;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public String getName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
