/*
 * Instant interaction registered as AnimalHusbandry_FeedAnimal that hands the targeted entity and
 * the context's command buffer to the breeding service's handleFeed. The interaction ends as
 * Finished when handleFeed returns true and as Failed otherwise, including when the plugin or
 * service is missing or disabled.
 */
package dev.brivarel.animalhusbandry.breeding;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import dev.brivarel.animalhusbandry.AnimalHusbandry;

import javax.annotation.Nonnull;

public class FeedAnimalInteraction extends SimpleInstantInteraction {
    public static final BuilderCodec<FeedAnimalInteraction> CODEC = BuilderCodec
            .builder(FeedAnimalInteraction.class, FeedAnimalInteraction::new, SimpleInstantInteraction.CODEC)
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {
        // Set first so that each return path below leaves a definite Finished or Failed state.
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
        // The target reference is passed through without a null check here.
        boolean success = breedingService.handleFeed(context, ref, context.getCommandBuffer());
        context.getState().state = success ? InteractionState.Finished : InteractionState.Failed;
    }
}
