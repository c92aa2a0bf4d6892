// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.component;

import java.util.function.Supplier;

/** A kind of per-store resource, made on first use. */
public final class ResourceType<ECS_TYPE, R> {
    private final Supplier<R> supplier;

    public ResourceType(Supplier<R> supplier) {
        this.supplier = supplier;
    }

    R create() {
        return supplier.get();
    }
}
