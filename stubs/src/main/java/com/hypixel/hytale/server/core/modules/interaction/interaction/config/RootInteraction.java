// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.google.gson.Gson;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A named list of interactions that a use runs. */
public final class RootInteraction {
    private static final AssetMap ASSET_MAP = new AssetMap();
    private final String id;
    private final List<Interaction> interactions;

    private RootInteraction(String id, List<Interaction> interactions) {
        this.id = id;
        this.interactions = interactions;
    }

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public List<Interaction> getInteractions() {
        return interactions;
    }

    public static final class AssetMap {
        /**
         * "*UseNPC" is the game's own use of an NPC. Any other id is read from
         * Server/Item/RootInteractions/<id>.json in the loaded asset packs; null when there is none.
         */
        public RootInteraction getAsset(String id) {
            if ("*UseNPC".equals(id)) {
                return new RootInteraction(id, List.of(new UseNPCInteraction()));
            }
            String path = "Server/Item/RootInteractions/" + id + ".json";
            try (InputStream stream = RootInteraction.class.getClassLoader().getResourceAsStream(path)) {
                if (stream == null) {
                    return null;
                }
                Map<?, ?> asset = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Map.class);
                List<Interaction> interactions = new ArrayList<>();
                for (Object entry : (List<?>) asset.get("Interactions")) {
                    Interaction interaction = Interaction.CODEC.decode((Map<?, ?>) entry);
                    if (interaction == null) {
                        System.out.println("No interaction type registered for " + entry + " in " + id);
                        return null;
                    }
                    interactions.add(interaction);
                }
                return new RootInteraction(id, interactions);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + path, e);
            }
        }
    }

    private static final class UseNPCInteraction extends SimpleInstantInteraction {
        @Override
        protected void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
            System.out.println("NPC " + context.getTargetEntity() + " was used");
            context.getState().state = InteractionState.Finished;
        }
    }
}
