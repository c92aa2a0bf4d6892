// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.protocol;

public enum InteractionState {
    NotFinished,
    Finished,
    Failed
}
