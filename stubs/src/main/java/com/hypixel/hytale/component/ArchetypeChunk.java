// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.component;

import java.util.List;

/** A run of entities handed to a system or a chunk walk, read by position. */
public final class ArchetypeChunk<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Ref<ECS_TYPE>> refs;

    ArchetypeChunk(Store<ECS_TYPE> store, List<Ref<ECS_TYPE>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    public <T> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(refs.get(index), type);
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return refs.get(index);
    }
}
