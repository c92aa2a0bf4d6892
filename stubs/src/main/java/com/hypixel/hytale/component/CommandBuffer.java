// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Work queued during a system or an interaction, applied in order right after it. */
public class CommandBuffer<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Consumer<Store<ECS_TYPE>>> queue = new ArrayList<>();

    public CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public <T> void ensureComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        queue.add(s -> s.ensureComponent(ref, type));
    }

    public void run(Consumer<Store<ECS_TYPE>> work) {
        queue.add(work);
    }

    public void flush() {
        for (int i = 0; i < queue.size(); i++) {
            queue.get(i).accept(store);
        }
        queue.clear();
    }
}
