// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.modules.entity.component.NewSpawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A world with a thread of its own: it runs queued tasks as they come and, 30 times a second,
 * ticks each system over the entities its query matches, then moves NPCs by their roles' forces.
 */
public final class World {
    private static final long TICK_NANOS = 1_000_000_000L / 30;
    private final EntityStore entityStore = new EntityStore(this);
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<EntityTickingSystem<EntityStore>> systems = new CopyOnWriteArrayList<>();
    private final Thread thread;
    private volatile boolean running = true;

    public World(String name) {
        thread = new Thread(this::loop, "world-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public void addSystem(EntityTickingSystem<EntityStore> system) {
        systems.add(system);
    }

    public void removeSystem(EntityTickingSystem<EntityStore> system) {
        systems.remove(system);
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void loop() {
        while (running) {
            long deadline = System.nanoTime() + TICK_NANOS;
            try {
                long remaining;
                Runnable task;
                while ((remaining = deadline - System.nanoTime()) > 0
                        && (task = tasks.poll(remaining, TimeUnit.NANOSECONDS)) != null) {
                    runSafely(task);
                }
            } catch (InterruptedException e) {
                return;
            }
            runSafely(this::tick);
        }
    }

    private void tick() {
        Store<EntityStore> store = entityStore.getStore();
        ArchetypeChunk<EntityStore> seenNew = store.chunkOf(NewSpawnComponent.getComponentType());
        for (EntityTickingSystem<EntityStore> system : systems) {
            store.forEachChunk(system.getQuery(), (chunk, buffer) -> {
                for (int i = 0; i < chunk.size(); i++) {
                    system.tick(TICK_NANOS / 1e9f, i, chunk, store, buffer);
                }
            });
        }
        for (Ref<EntityStore> ref : store.getEntities()) {
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            Vector3d force = npc != null ? npc.getRole().takeForce() : null;
            if (force != null && transform != null) {
                transform.setPosition(transform.getPosition().add(force));
            }
        }
        for (int i = 0; i < seenNew.size(); i++) {
            store.removeComponent(seenNew.getReferenceTo(i), NewSpawnComponent.getComponentType());
        }
    }

    private static void runSafely(Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
        }
    }
}
