/*
 * Entity component with two timestamps in milliseconds, the last breeding time and the birth time,
 * saved under LastBreedTimeMs and BirthTimeMs and registered as AnimalHusbandry:TamedAnimal. A new
 * instance starts with both at zero until set.
 */
package dev.brivarel.animalhusbandry.breeding;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class TamedAnimalComponent implements Component<EntityStore> {
    public static final String ID = "AnimalHusbandry:TamedAnimal";
    public static final BuilderCodec<TamedAnimalComponent> CODEC = BuilderCodec.builder(TamedAnimalComponent.class, TamedAnimalComponent::new)
        .append(
            new KeyedCodec<>("LastBreedTimeMs", Codec.LONG),
            (component, value) -> component.lastBreedTimeMillis = value,
            component -> component.lastBreedTimeMillis)
        .add()
        .append(
            new KeyedCodec<>("BirthTimeMs", Codec.LONG),
            (component, value) -> component.birthTimeMillis = value,
            component -> component.birthTimeMillis)
        .add()
        .build();

    /**
     * Zero unless set or loaded from saved data.
     */
    private long lastBreedTimeMillis;
    private long birthTimeMillis;

    public long getLastBreedTimeMillis() {
        return lastBreedTimeMillis;
    }

    public void setLastBreedTimeMillis(long lastBreedTimeMillis) {
        this.lastBreedTimeMillis = lastBreedTimeMillis;
    }

    public long getBirthTimeMillis() {
        return birthTimeMillis;
    }

    public void setBirthTimeMillis(long birthTimeMillis) {
        this.birthTimeMillis = birthTimeMillis;
    }

    @Override
    @Nonnull
    public Component<EntityStore> clone() {
        // Both primitive fields are copied, so the clone is fully independent of the source.
        TamedAnimalComponent copy = new TamedAnimalComponent();
        copy.lastBreedTimeMillis = this.lastBreedTimeMillis;
        copy.birthTimeMillis = this.birthTimeMillis;
        return copy;
    }
}
