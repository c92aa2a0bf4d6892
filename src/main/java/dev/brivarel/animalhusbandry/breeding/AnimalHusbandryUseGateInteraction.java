/*
 * Instant interaction registered as AnimalHusbandry_UseGate that routes a player's use of an
 * entity. When the breeding service says the use should count as feeding, it runs the feed root
 * interaction; otherwise it runs the fallback use interaction id the service returns for that
 * entity. If neither applies, or the plugin or service is missing or disabled, the interaction
 * ends as Failed.
 */
package dev.brivarel.animalhusbandry.breeding;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import dev.brivarel.animalhusbandry.AnimalHusbandry;

import javax.annotation.Nonnull;

public class AnimalHusbandryUseGateInteraction extends SimpleInstantInteraction {
    public static final BuilderCodec<AnimalHusbandryUseGateInteraction> CODEC = BuilderCodec
            .builder(AnimalHusbandryUseGateInteraction.class, AnimalHusbandryUseGateInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // Starts as NotFinished; each path below overwrites this with Finished or Failed before
        // returning.
        context.getState().state = InteractionState.NotFinished;

        AnimalHusbandry plugin = AnimalHusbandry.getInstance();
        if (plugin == null) {
            context.getState().state = InteractionState.Failed;
            return;
        }

        AnimalBreedingService breedingService = plugin.getBreedingService();
        if (breedingService == null || !breedingService.isEnabled()) {
            context.getState().state = InteractionState.Failed;
            return;
        }

        Ref<EntityStore> ref = context.getTargetEntity();
        // Feeding is checked first, so an entity the service accepts for feeding never reaches its
        // fallback use interaction.
        if (breedingService.shouldHandleFeed(context, ref)) {
            boolean success = executeRootInteraction(context, AnimalBreedingService.FEED_ROOT_ID);
            context.getState().state = success ? InteractionState.Finished : InteractionState.Failed;
            return;
        }

        // A null id means the service has no use interaction to fall back to for this entity.
        String useInteractionId = breedingService.getFallbackUseInteractionId(ref);
        if (useInteractionId != null) {
            boolean success = executeRootInteraction(context, useInteractionId);
            context.getState().state = success ? InteractionState.Finished : InteractionState.Failed;
            return;
        }

        context.getState().state = InteractionState.Failed;
    }

    /**
     * Success here only means the root asset was found and handed to the context; the outcome of
     * that root interaction is not checked. An unknown id sets Failed and returns false.
     */
    private static boolean executeRootInteraction(@Nonnull InteractionContext context, @Nonnull String rootId) {
        RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootId);
        if (rootInteraction == null) {
            context.getState().state = InteractionState.Failed;
            return false;
        }
        context.execute(rootInteraction);
        return true;
    }
}
