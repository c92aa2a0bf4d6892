/*
 * Bootstraps the animal husbandry plugin: setup loads the config, registers the two entity
 * components and two interaction codecs, builds the shared AnimalBreedingService and forwards
 * entity removals to it. start then, only when the service reports itself enabled, registers the
 * spawn system, starts a single-threaded scheduler that calls the service's tick at a fixed rate,
 * and queues delayed scans of already loaded animals. Work that touches the entity store is handed
 * to the default world through world.execute, while the periodic tick runs on the scheduler
 * thread. The static instance lets interactions and the spawn system reach the service.
 */
package dev.brivarel.animalhusbandry;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.event.events.entity.EntityRemoveEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import dev.brivarel.animalhusbandry.breeding.AnimalBreedingService;
import dev.brivarel.animalhusbandry.breeding.AnimalHusbandryInteractionComponent;
import dev.brivarel.animalhusbandry.breeding.AnimalHusbandryUseGateInteraction;
import dev.brivarel.animalhusbandry.breeding.AnimalSpawnSystem;
import dev.brivarel.animalhusbandry.breeding.FeedAnimalInteraction;
import dev.brivarel.animalhusbandry.breeding.TamedAnimalComponent;
import dev.brivarel.animalhusbandry.config.ConfigStore;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class AnimalHusbandry extends JavaPlugin {
    public static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Delays after start for the three scans of loaded animals, at 1, 5 and 15 seconds; each scan
     * runs independently of the others.
     */
    private static final long[] STARTUP_SCAN_DELAYS_MS = new long[] { 1000L, 5000L, 15000L };

    /**
     * Set in the constructor; getInstance returns null until the plugin has been constructed,
     * which the interactions check for.
     */
    private static AnimalHusbandry instance;

    private ConfigStore.Config config;
    private AnimalBreedingService breedingService;
    private ScheduledExecutorService scheduler;
    private ComponentType<EntityStore, TamedAnimalComponent> tamedComponentType;
    private ComponentType<EntityStore, AnimalHusbandryInteractionComponent> interactionComponentType;

    public AnimalHusbandry(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    public static AnimalHusbandry getInstance() {
        return instance;
    }

    public AnimalBreedingService getBreedingService() {
        return breedingService;
    }

    /**
     * Returns false while the service is not yet built, so spawn ticks before setup finishes
     * ignore every model.
     */
    public boolean isTrackedModel(String modelAssetId) {
        if (breedingService != null && breedingService.isTrackedModel(modelAssetId)) {
            return true;
        }
        return false;
    }

    @Override
    protected void setup() {
        LOGGER.atInfo().log("AnimalHusbandry setup starting");

        // The loaded preset is passed only to the service constructor; the plugin keeps the config
        // for the tick interval.
        ConfigStore.LoadedConfig loaded = ConfigStore.loadOrCreate(getDataDirectory(), LOGGER);
        config = loaded.config;

        // The component types must be registered before the service is built, since the service
        // receives them.
        tamedComponentType = this.getEntityStoreRegistry().registerComponent(
                TamedAnimalComponent.class,
                TamedAnimalComponent.ID,
                TamedAnimalComponent.CODEC);
        interactionComponentType = this.getEntityStoreRegistry().registerComponent(
                AnimalHusbandryInteractionComponent.class,
                AnimalHusbandryInteractionComponent.ID,
                AnimalHusbandryInteractionComponent.CODEC);

        breedingService = new AnimalBreedingService(
                LOGGER,
                config,
                loaded.preset,
                tamedComponentType,
                interactionComponentType);

        // A failed codec registration is logged as a warning and setup continues, so the other
        // codec and the removal listener are still registered.
        try {
            getCodecRegistry(Interaction.CODEC).register(
                    "AnimalHusbandry_FeedAnimal",
                    FeedAnimalInteraction.class,
                    FeedAnimalInteraction.CODEC);
            LOGGER.atInfo().log("Registered AnimalHusbandry_FeedAnimal interaction codec");
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("AnimalHusbandry_FeedAnimal interaction codec already registered");
        }

        try {
            getCodecRegistry(Interaction.CODEC).register(
                    "AnimalHusbandry_UseGate",
                    AnimalHusbandryUseGateInteraction.class,
                    AnimalHusbandryUseGateInteraction.CODEC);
            LOGGER.atInfo().log("Registered AnimalHusbandry_UseGate interaction codec");
        } catch (Exception e) {
            LOGGER.atWarning().withCause(e).log("AnimalHusbandry_UseGate interaction codec already registered");
        }

        // Forwards each removed entity that still has a reference and a store to the service;
        // events without either are dropped silently.
        this.getEventRegistry().registerGlobal(EntityRemoveEvent.class, event -> {
            if (breedingService != null && event.getEntity() != null) {
                Ref<EntityStore> ref = event.getEntity().getReference();
                if (ref != null) {
                    Store<EntityStore> store = ref.getStore();
                    if (store != null) {
                        breedingService.onEntityRemoved(ref, store);
                    }
                }
            }
        });
    }

    @Override
    protected void start() {
        // When breeding is disabled nothing is scheduled and no spawn system is registered, so the
        // scheduler stays null and shutdown has nothing to stop.
        if (breedingService == null || !breedingService.isEnabled()) {
            LOGGER.atWarning().log("Breeding disabled; skipping start");
            return;
        }

        this.getEntityStoreRegistry().registerSystem(new AnimalSpawnSystem(this));
        LOGGER.atInfo().log("Animal spawn system registered (%d animals)", breedingService.getAnimalCount());

        // One thread runs the ticks and the scan triggers; the first tick fires one interval after
        // start, not immediately.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        long tickIntervalMillis = getTickIntervalMillis();
        scheduler.scheduleAtFixedRate(this::tick, tickIntervalMillis, tickIntervalMillis, TimeUnit.MILLISECONDS);

        // With no default world at start, no scan is queued at all, so only spawns seen by the
        // spawn system reach the service.
        World world = Universe.get().getDefaultWorld();
        if (world != null) {
            scheduleInitialScan(world);
        } else {
            LOGGER.atWarning().log("Default world not ready; animal scan deferred");
        }
    }

    @Override
    protected void shutdown() {
        if (scheduler != null) {
            // shutdownNow drops scans and ticks still waiting to run and interrupts one in
            // progress.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * Called from the spawn system's tick; the handling is queued on the default world rather than
     * run inside that tick, and the store used is the default world's, looked up when the task
     * runs.
     */
    public void onAnimalSpawn(Ref<EntityStore> ref, String modelAssetId) {
        World world = Universe.get().getDefaultWorld();
        if (world == null || ref == null) {
            return;
        }

        world.execute(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            breedingService.handleEntity(store, ref, modelAssetId);
        });
    }

    private void scheduleInitialScan(World world) {
        for (long delayMillis : STARTUP_SCAN_DELAYS_MS) {
            // The scheduler thread only posts the scan to the world; the scan itself runs on the
            // world's own thread.
            scheduler.schedule(() -> world.execute(() -> scanForAnimals(world)), delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void scanForAnimals(World world) {
        if (breedingService == null) {
            return;
        }
        Store<EntityStore> store = world.getEntityStore().getStore();
        // The count returned by the service is only logged.
        int count = breedingService.scanLoadedAnimals(store);
        LOGGER.atInfo().log("Animal scan complete: %d entities", count);
    }

    private void tick() {
        World world = Universe.get().getDefaultWorld();
        if (world == null || breedingService == null) {
            return;
        }
        // An exception escaping a fixed-rate task cancels all its later runs, so it is logged here.
        try {
            breedingService.tick(world);
        } catch (RuntimeException e) {
            LOGGER.atSevere().withCause(e).log("Breeding tick failed");
        }
    }

    /**
     * Converts the configured seconds to milliseconds: 0.5 gives 500, while 0.0004 truncates to 0
     * and is raised to 1; a missing config or a value of zero or less falls back to 1000.
     */
    private long getTickIntervalMillis() {
        if (config == null || config.global == null) {
            return 1000L;
        }
        double seconds = config.global.tickIntervalSeconds;
        if (seconds <= 0.0) {
            return 1000L;
        }
        long millis = (long) (seconds * 1000.0d);
        return Math.max(1L, millis);
    }
}
