// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

/** Handed to each interaction; the plugin keeps its own cooldowns. */
public final class CooldownHandler {
}
