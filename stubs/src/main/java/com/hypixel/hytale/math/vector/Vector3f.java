// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.math.vector;

public final class Vector3f {
    private final float x;
    private final float y;
    private final float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
