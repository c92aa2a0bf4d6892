// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.component;

/** Data that an entity carries. */
public interface Component<ECS_TYPE> extends Cloneable {
    Component<ECS_TYPE> clone();
}
