// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** The entities of one world with their components and the world's resources. */
public class Store<ECS_TYPE> {
    private final ECS_TYPE externalData;
    private final Consumer<Ref<ECS_TYPE>> onRemove;
    private final List<Ref<ECS_TYPE>> refs = new ArrayList<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Object> resources = new ConcurrentHashMap<>();
    private int nextIndex = 1;

    /** onRemove hears of each removal while the entity is still valid. */
    public Store(ECS_TYPE externalData, Consumer<Ref<ECS_TYPE>> onRemove) {
        this.externalData = externalData;
        this.onRemove = onRemove;
    }

    public ECS_TYPE getExternalData() {
        return externalData;
    }

    @SuppressWarnings("unchecked")
    public <R> R getResource(ResourceType<ECS_TYPE, R> type) {
        return (R) resources.computeIfAbsent(type, t -> type.create());
    }

    public synchronized Ref<ECS_TYPE> addEntity() {
        Ref<ECS_TYPE> ref = new Ref<>(this, nextIndex++);
        refs.add(ref);
        return ref;
    }

    public synchronized List<Ref<ECS_TYPE>> getEntities() {
        return new ArrayList<>(refs);
    }

    public void removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        if (ref.valid) {
            onRemove.accept(ref);
            unloadEntity(ref);
        }
    }

    /** Drops the entity without telling anyone, as when it leaves the loaded world. */
    public synchronized void unloadEntity(Ref<ECS_TYPE> ref) {
        ref.valid = false;
        refs.remove(ref);
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return ref.valid ? (T) ref.components.get(type) : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return ref.valid ? (T) ref.components.computeIfAbsent(type, t -> type.create()) : null;
    }

    public <T> void ensureComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        ensureAndGetComponent(ref, type);
    }

    public <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        if (ref.valid) {
            ref.components.put(type, component);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return (T) ref.components.remove(type);
    }

    /** The first component of the entity that is of the given class. */
    public <T> Optional<T> findComponent(Ref<ECS_TYPE> ref, Class<T> type) {
        return ref.components.values().stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    /** Hands the matching entities over as one chunk, then applies what was queued on the buffer. */
    public void forEachChunk(Query<ECS_TYPE> query, BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
        CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
        consumer.accept(chunkOf(query), buffer);
        buffer.flush();
    }

    public ArchetypeChunk<ECS_TYPE> chunkOf(Query<ECS_TYPE> query) {
        List<Ref<ECS_TYPE>> matching = new ArrayList<>();
        for (Ref<ECS_TYPE> ref : getEntities()) {
            if (query.test(ref)) {
                matching.add(ref);
            }
        }
        return new ArchetypeChunk<>(this, matching);
    }
}
