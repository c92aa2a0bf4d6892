// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.codec;

/** Turns a value into what the server saves and back. */
public interface Codec<T> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public Object encode(String value) {
            return value;
        }

        @Override
        public String decode(Object encoded) {
            return encoded != null ? encoded.toString() : null;
        }
    };
    Codec<Long> LONG = new Codec<>() {
        @Override
        public Object encode(Long value) {
            return value;
        }

        @Override
        public Long decode(Object encoded) {
            return encoded != null ? ((Number) encoded).longValue() : null;
        }
    };

    Object encode(T value);

    T decode(Object encoded);
}
