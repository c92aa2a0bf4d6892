// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.codec;

/** A codec together with the key its value is saved under. */
public final class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }
}
