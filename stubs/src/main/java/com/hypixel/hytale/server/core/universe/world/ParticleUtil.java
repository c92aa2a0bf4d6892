// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Nothing is drawn here: the effect is printed with its position. */
public final class ParticleUtil {
    private ParticleUtil() {
    }

    public static void spawnParticleEffect(String name, Vector3d position, Store<EntityStore> store) {
        System.out.println("Particle " + name + " at " + position);
    }
}
