// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.TypeRegistryCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;

public abstract class Interaction {
    /** The interaction types by name, as the "Type" of a root interaction's entries names them. */
    public static final TypeRegistryCodec<Interaction> CODEC = new TypeRegistryCodec<>();

    public abstract void run(InteractionType type, InteractionContext context);
}
