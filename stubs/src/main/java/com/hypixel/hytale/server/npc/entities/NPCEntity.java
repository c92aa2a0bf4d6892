// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.Entity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

/** An NPC; environment and spawn configuration are Integer.MIN_VALUE unless a spawner set them. */
public final class NPCEntity extends Entity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>("NPC", null, null);
    private final int roleIndex;
    private final Role role;
    private volatile int environment = Integer.MIN_VALUE;
    private volatile int spawnConfiguration = Integer.MIN_VALUE;
    private volatile boolean spawnTracked;

    public NPCEntity(Ref<EntityStore> reference, int roleIndex, Role role) {
        super(reference);
        this.roleIndex = roleIndex;
        this.role = role;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public Role getRole() {
        return role;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public int getEnvironment() {
        return environment;
    }

    public void setEnvironment(int environment) {
        this.environment = environment;
    }

    public void setSpawnConfiguration(int spawnConfiguration) {
        this.spawnConfiguration = spawnConfiguration;
    }

    /** Sets whether the world's spawn counts include this NPC; returns whether they did. */
    public boolean updateSpawnTrackingState(boolean tracked) {
        boolean wasTracked = spawnTracked;
        spawnTracked = tracked;
        return wasTracked;
    }
}
