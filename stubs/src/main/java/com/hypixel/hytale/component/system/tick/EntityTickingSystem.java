// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

/** Ticked by the world once per matching entity, every world tick. */
public abstract class EntityTickingSystem<ECS_TYPE> {
    public abstract void tick(float deltaTime, int entityIndex, ArchetypeChunk<ECS_TYPE> chunk,
            Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> buffer);

    public abstract Query<ECS_TYPE> getQuery();
}
