// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One entity of a store, numbered in the order of creation; invalid once removed. */
public final class Ref<ECS_TYPE> {
    final Map<ComponentType<ECS_TYPE, ?>, Object> components = new ConcurrentHashMap<>();
    private final Store<ECS_TYPE> store;
    private final int index;
    volatile boolean valid = true;

    Ref(Store<ECS_TYPE> store, int index) {
        this.store = store;
        this.index = index;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    public boolean isValid() {
        return valid;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "#" + index;
    }
}
