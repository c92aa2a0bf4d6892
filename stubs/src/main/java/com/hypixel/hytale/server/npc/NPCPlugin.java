// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.NewSpawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import it.unimi.dsi.fastutil.Pair;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The NPC roles the game knows, by index, each with its model; the newest one made is current. */
public final class NPCPlugin {
    private static volatile NPCPlugin current;
    private final List<String> roleIds = new CopyOnWriteArrayList<>();
    private final Map<String, String> models = new ConcurrentHashMap<>();

    public NPCPlugin() {
        current = this;
    }

    public static NPCPlugin get() {
        return current;
    }

    public void defineRole(String roleId, String modelAssetId) {
        if (!roleIds.contains(roleId)) {
            roleIds.add(roleId);
        }
        models.put(roleId, modelAssetId);
    }

    /** -1 for a role the game doesn't know. */
    public int getIndex(String roleId) {
        return roleIds.indexOf(roleId);
    }

    public String getRoleId(int roleIndex) {
        return roleIds.get(roleIndex);
    }

    /** model and postSpawn are not used here: the plugin passes null for both. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
            Vector3f rotation, Object model, Object postSpawn) {
        if (roleIndex < 0 || roleIndex >= roleIds.size()) {
            return null;
        }
        String roleId = roleIds.get(roleIndex);
        Ref<EntityStore> ref = store.addEntity();
        NPCEntity npc = new NPCEntity(ref, roleIndex, new Role(roleId));
        store.putComponent(ref, NPCEntity.getComponentType(), npc);
        store.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(new ModelComponent.Model(models.get(roleId))));
        store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(position));
        store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        store.putComponent(ref, NewSpawnComponent.getComponentType(), new NewSpawnComponent());
        return Pair.of(ref, npc);
    }
}
