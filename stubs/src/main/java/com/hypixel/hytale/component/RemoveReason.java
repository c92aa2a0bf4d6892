// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.component;

public enum RemoveReason {
    REMOVE
}
