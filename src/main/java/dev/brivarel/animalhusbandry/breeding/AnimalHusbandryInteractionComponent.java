/*
 * Entity component holding one string, the id of an entity's original use interaction, saved under
 * the key OriginalUseInteractionId; the plugin registers it under the id
 * AnimalHusbandry:InteractionGate.
 */
package dev.brivarel.animalhusbandry.breeding;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class AnimalHusbandryInteractionComponent implements Component<EntityStore> {
    public static final String ID = "AnimalHusbandry:InteractionGate";
    /**
     * The codec builds a fresh instance and sets the single field, so a saved entity restores the
     * same id.
     */
    public static final BuilderCodec<AnimalHusbandryInteractionComponent> CODEC = BuilderCodec
            .builder(AnimalHusbandryInteractionComponent.class, AnimalHusbandryInteractionComponent::new)
            .append(
                    new KeyedCodec<>("OriginalUseInteractionId", Codec.STRING),
                    (component, value) -> component.originalUseInteractionId = value,
                    component -> component.originalUseInteractionId)
            .add()
            .build();

    private String originalUseInteractionId;

    public String getOriginalUseInteractionId() {
        return originalUseInteractionId;
    }

    public void setOriginalUseInteractionId(String originalUseInteractionId) {
        this.originalUseInteractionId = originalUseInteractionId;
    }

    @Override
    @Nonnull
    public Component<EntityStore> clone() {
        // The copy shares the same immutable string, so changing either component afterwards does
        // not affect the other.
        AnimalHusbandryInteractionComponent copy = new AnimalHusbandryInteractionComponent();
        copy.originalUseInteractionId = this.originalUseInteractionId;
        return copy;
    }
}
