// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

/** A kind of component; as a query it matches the entities that carry one. */
public final class ComponentType<ECS_TYPE, T> implements Query<ECS_TYPE> {
    private final String id;
    private final Supplier<T> supplier;
    private final Codec<T> codec;

    public ComponentType(String id, Supplier<T> supplier, Codec<T> codec) {
        this.id = id;
        this.supplier = supplier;
        this.codec = codec;
    }

    public String getId() {
        return id;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    T create() {
        return supplier.get();
    }

    @Override
    public boolean test(Ref<ECS_TYPE> ref) {
        return ref.components.containsKey(this);
    }
}
