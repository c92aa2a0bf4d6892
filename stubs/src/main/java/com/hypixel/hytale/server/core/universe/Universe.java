// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

/** The running server's worlds; the newest universe made is the current one. */
public final class Universe {
    private static volatile Universe current;
    private final World defaultWorld = new World("default");

    public Universe() {
        current = this;
    }

    public static Universe get() {
        return current;
    }

    public World getDefaultWorld() {
        return defaultWorld;
    }
}
