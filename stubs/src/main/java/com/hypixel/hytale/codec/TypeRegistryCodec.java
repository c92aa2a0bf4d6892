// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Builds an object from its "Type" entry through the codec registered under that name. */
public final class TypeRegistryCodec<T> {
    private final Map<String, Codec<? extends T>> codecs = new ConcurrentHashMap<>();

    public void register(String type, Class<? extends T> typeClass, Codec<? extends T> codec) {
        if (codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalStateException("Type already registered: " + type);
        }
    }

    public void unregister(String type) {
        codecs.remove(type);
    }

    /** Null when no codec is registered under the entry's type. */
    public T decode(Map<?, ?> entry) {
        Codec<? extends T> codec = codecs.get(String.valueOf(entry.get("Type")));
        return codec != null ? codec.decode(entry) : null;
    }
}
