/*
 * Per-entity ticking system that picks up newly spawned entities whose model the breeding service
 * tracks. For each entity carrying both a spawn marker and a model, it skips players, untracked
 * models, invalid references and entities without a UUID, then passes the reference and model id
 * to the plugin, which queues the handling on the default world. The processed set of UUIDs keeps
 * an entity from being reported again on later ticks.
 */
package dev.brivarel.animalhusbandry.breeding;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.NewSpawnComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import dev.brivarel.animalhusbandry.AnimalHusbandry;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AnimalSpawnSystem extends EntityTickingSystem<EntityStore> {
    private static final ComponentType<EntityStore, ModelComponent> MODEL_TYPE = ModelComponent.getComponentType();
    private static final ComponentType<EntityStore, NewSpawnComponent> SPAWN_TYPE = NewSpawnComponent
            .getComponentType();
    private static final ComponentType<EntityStore, UUIDComponent> UUID_TYPE = UUIDComponent.getComponentType();
    private static final ComponentType<EntityStore, Player> PLAYER_TYPE = Player.getComponentType();

    private final AnimalHusbandry plugin;
    /**
     * Concurrent set of UUIDs already passed to the plugin; this class only adds to it, so it
     * grows with each tracked spawn for the life of the system.
     */
    private final Set<UUID> processed = ConcurrentHashMap.newKeySet();

    public AnimalSpawnSystem(AnimalHusbandry plugin) {
        this.plugin = plugin;
    }

    @Override
    public void tick(float deltaTime,
            int entityIndex,
            ArchetypeChunk<EntityStore> chunk,
            Store<EntityStore> store,
            CommandBuffer<EntityStore> buffer) {
        if (chunk.getComponent(entityIndex, PLAYER_TYPE) != null) {
            return;
        }

        ModelComponent model = chunk.getComponent(entityIndex, MODEL_TYPE);
        if (model == null || model.getModel() == null) {
            return;
        }

        String modelAssetId = model.getModel().getModelAssetId();
        if (modelAssetId == null || !plugin.isTrackedModel(modelAssetId)) {
            return;
        }

        Ref<EntityStore> ref = chunk.getReferenceTo(entityIndex);
        if (ref == null || !ref.isValid()) {
            return;
        }

        UUIDComponent uuidComp = chunk.getComponent(entityIndex, UUID_TYPE);
        UUID uuid = uuidComp != null ? uuidComp.getUuid() : null;
        if (uuid == null || processed.contains(uuid)) {
            return;
        }

        // The UUID is recorded before the callback, so later ticks that still see this entity with
        // its spawn marker return at the check above.
        processed.add(uuid);

        plugin.onAnimalSpawn(ref, modelAssetId);
    }

    public Query<EntityStore> getQuery() {
        // Only entities with both a new-spawn marker and a model component reach tick.
        return Query.and(SPAWN_TYPE, MODEL_TYPE);
    }
}
