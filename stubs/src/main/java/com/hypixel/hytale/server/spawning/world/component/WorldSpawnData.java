// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.spawning.world.component;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The world's count of naturally spawned NPCs by environment and role index. */
public final class WorldSpawnData {
    private static final ResourceType<EntityStore, WorldSpawnData> TYPE = new ResourceType<>(WorldSpawnData::new);
    private final Map<List<Integer>, Integer> counts = new LinkedHashMap<>();

    public static ResourceType<EntityStore, WorldSpawnData> getResourceType() {
        return TYPE;
    }

    public synchronized void trackNPC(int environment, int roleIndex, int count) {
        counts.merge(List.of(environment, roleIndex), count, Integer::sum);
    }

    public synchronized void untrackNPC(int environment, int roleIndex, int count) {
        trackNPC(environment, roleIndex, -count);
    }

    /** Keyed by [environment, role index]. */
    public synchronized Map<List<Integer>, Integer> getCounts() {
        return new LinkedHashMap<>(counts);
    }
}
