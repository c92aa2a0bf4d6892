/*
 * Tracks configured animals by model asset id, reroutes their Use interaction through a gate root,
 * and drives feeding, love, breeding, baby growth and food-following for them. The constructor
 * loads the preset into animalsByKey, modelIndex and allBreedingFoods. After that, handleEntity
 * and scanLoadedAnimals register entities into the shared animalStates map keyed by entity UUID,
 * handleFeed reacts to a player feeding a target, and tick runs periodic love expiry, growth,
 * cleanup, rescans and follow forces. Work that touches the entity store is mostly deferred with
 * world.execute, so state flags change at once while particles, mate searches and growth happen
 * later. Tamed status and the birth and last-breed timestamps are persisted in
 * TamedAnimalComponent, so re-registration can restore them.
 */
package dev.brivarel.animalhusbandry.breeding;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.Interactable;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.spawning.world.component.WorldSpawnData;

import dev.brivarel.animalhusbandry.config.ConfigStore;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Generic Use-gate breeding, growth, and follow behavior for preset animals.
 */
public final class AnimalBreedingService {
    public static final String FEED_ROOT_ID = "Root_AnimalHusbandry_FeedAnimal";
    /**
     * Use interaction id written onto each tracked entity by attachInteraction. A stored original
     * equal to this id is treated as missing, so the fallback never points back at the gate.
     */
    public static final String USE_GATE_ROOT_ID = "Root_AnimalHusbandry_UseGate";
    /**
     * Use interaction returned as the fallback when no usable original id was recorded for an
     * entity.
     */
    private static final String DEFAULT_FALLBACK_USE_ROOT = "*UseNPC";
    private static final String HEARTS_PARTICLE = "BreedingHearts";
    /**
     * Fraction of the configured growth time removed from a baby's age per feeding. With 600 s of
     * growth, each feed moves birthTime back by 60000 ms.
     */
    private static final double BABY_FEED_GROWTH_FRACTION = 0.10;

    private final HytaleLogger logger;
    private final ConfigStore.Config config;
    /**
     * Definitions keyed by trimmed, lower-cased preset key; the first entry for a key wins.
     */
    private final Map<String, AnimalDefinition> animalsByKey = new HashMap<>();
    /**
     * Lower-cased model asset id mapped to its definition plus whether that model is the baby
     * form. Both the adult id and the baby id of each animal are indexed here.
     */
    private final Map<String, ModelEntry> modelIndex = new HashMap<>();
    /**
     * Union of every animal's lower-cased foods. collectFollowPlayers uses it to filter players
     * cheaply before any per-animal check.
     */
    private final Set<String> allBreedingFoods = new HashSet<>();
    /**
     * Per-entity runtime state keyed by entity UUID. It is concurrent because handleFeed, tick and
     * the deferred world.execute tasks all read and change it.
     */
    private final Map<UUID, AnimalState> animalStates = new ConcurrentHashMap<>();
    /**
     * Refs whose Interactions component could not be obtained; processPendingInteractions retries
     * them from tick.
     */
    private final Set<Ref<EntityStore>> pendingInteractionRefs = ConcurrentHashMap.newKeySet();
    private final ComponentType<EntityStore, TamedAnimalComponent> tamedComponentType;
    private final ComponentType<EntityStore, AnimalHusbandryInteractionComponent> interactionComponentType;

    /**
     * Timestamps of the last periodic runs. They start at zero, so the first tick after startup
     * finds each interval already elapsed.
     */
    private long lastCleanupMillis;
    private long lastFollowUpdateMillis;
    private long lastInteractionScanMillis;

    public AnimalBreedingService(HytaleLogger logger,
                                 ConfigStore.Config config,
                                 ConfigStore.Preset preset,
                                 ComponentType<EntityStore, TamedAnimalComponent> tamedComponentType,
                                 ComponentType<EntityStore, AnimalHusbandryInteractionComponent> interactionComponentType) {
        this.logger = logger;
        this.config = config;
        this.tamedComponentType = tamedComponentType;
        this.interactionComponentType = interactionComponentType;
        // loadAnimals runs after the fields are assigned because it logs through logger, and
        // logDebug reads config.
        loadAnimals(preset);
    }

    /**
     * True only when at least one animal survived loading; most public entry points check this
     * first and do nothing otherwise.
     */
    public boolean isEnabled() {
        return !animalsByKey.isEmpty();
    }

    public int getAnimalCount() {
        return animalsByKey.size();
    }

    public boolean isTrackedModel(String modelAssetId) {
        return getModelEntry(modelAssetId) != null;
    }

    /**
     * Entry point for a single entity. Baby and adult models both get the use gate. Babies are
     * registered for growth, tamed adults get their persisted state back, and untamed adults are
     * tracked only when following is enabled, so they can be pulled toward players.
     */
    public void handleEntity(Store<EntityStore> store, Ref<EntityStore> ref, String modelAssetId) {
        if (!isEnabled()) {
            return;
        }

        ModelEntry entry = getModelEntry(modelAssetId);
        if (entry == null) {
            return;
        }

        if (entry.isBaby) {
            attachInteraction(store, ref);
            registerBaby(store, ref, entry.animal);
            return;
        }

        attachInteraction(store, ref);
        // Tamed adults are tracked whatever the follow setting is, and their stored last breed
        // time is reloaded.
        if (hasTamedComponent(store, ref)) {
            ensureTamedState(store, ref, entry.animal, false);
        } else if (isFollowEnabled()) {
            registerAdult(store, ref, entry.animal);
        }
    }

    /**
     * Routes the entity's Use interaction through the use gate, remembering the original one.
     */
    public void attachInteraction(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (!isEnabled() || ref == null || !ref.isValid()) {
            return;
        }

        // ensureAndGetComponent is tried when the component is absent. If that still yields null,
        // the ref is queued for a later retry instead of being dropped.
        Interactions interactions = store.getComponent(ref, Interactions.getComponentType());
        if (interactions == null) {
            interactions = store.ensureAndGetComponent(ref, Interactions.getComponentType());
        }
        if (interactions == null) {
            logDebug("Skipping entity without Interactions component: %s", ref);
            pendingInteractionRefs.add(ref);
            return;
        }

        String current = interactions.getInteractionId(InteractionType.Use);
        // Records the current Use id as the original before it is overwritten below. On a repeat
        // call the current id is already the gate, so ensureInteractionGateComponent keeps the
        // original it stored earlier.
        ensureInteractionGateComponent(store, ref, current);
        // Makes sure the entity also carries an Interactable component next to the rerouted
        // Interactions.
        store.ensureAndGetComponent(ref, Interactable.getComponentType());
        if (!USE_GATE_ROOT_ID.equals(current)) {
            interactions.setInteractionId(InteractionType.Use, USE_GATE_ROOT_ID);
            // The changed component is put back so that the new Use id is written to the store.
            store.putComponent(ref, Interactions.getComponentType(), interactions);
            logDebug("Attached %s to entity %s", USE_GATE_ROOT_ID, ref);
        }
    }

    /**
     * Pre-check for the gate, with no state change. It returns true only when the target's model
     * is tracked (adult or baby) and the held item is one of that animal's foods.
     */
    public boolean shouldHandleFeed(InteractionContext context, Ref<EntityStore> targetRef) {
        if (!isEnabled() || context == null || targetRef == null || !targetRef.isValid()) {
            return false;
        }

        Store<EntityStore> store = targetRef.getStore();
        if (store == null) {
            return false;
        }

        ModelComponent model = store.getComponent(targetRef, ModelComponent.getComponentType());
        if (model == null || model.getModel() == null) {
            return false;
        }

        ModelEntry entry = getModelEntry(model.getModel().getModelAssetId());
        if (entry == null) {
            return false;
        }

        ItemStack heldItem = context.getHeldItem();
        String itemId = heldItem != null ? heldItem.getItemId() : null;
        return entry.animal.isBreedingFood(itemId);
    }

    /**
     * Resolves where a Use that is not a feeding should go. That is the original id saved by
     * ensureInteractionGateComponent, or *UseNPC when nothing was stored, the stored value is
     * blank, or it equals the gate id.
     */
    public String getFallbackUseInteractionId(Ref<EntityStore> targetRef) {
        if (targetRef == null || !targetRef.isValid()) {
            return null;
        }

        Store<EntityStore> store = targetRef.getStore();
        if (store == null || interactionComponentType == null) {
            return null;
        }

        AnimalHusbandryInteractionComponent component = store.getComponent(targetRef, interactionComponentType);
        String fallback = component != null ? component.getOriginalUseInteractionId() : null;
        if (fallback == null || fallback.isBlank() || USE_GATE_ROOT_ID.equals(fallback)) {
            fallback = DEFAULT_FALLBACK_USE_ROOT;
        }

        return fallback;
    }

    /**
     * Drops only the in-memory state of the removed entity; persisted component data is left
     * alone. The UUID is read from the store, so nothing happens once the ref is already invalid.
     */
    public void onEntityRemoved(Ref<EntityStore> ref, Store<EntityStore> store) {
        if (ref == null || !ref.isValid()) {
            return;
        }

        UUID uuid = getUuid(store, ref);
        if (uuid != null && animalStates.remove(uuid) != null) {
            logDebug("Removed animal tracking for %s", uuid);
        }
    }

    /**
     * Handles a feeding on the gate path. It returns false without consuming anything when
     * breeding is disabled, the target or its model is missing, the model is untracked, the item
     * is not a food, or the UUID is missing. Babies branch to handleBabyFeed, and adults must be
     * past their cooldown. On success the item is consumed, the adult is tamed and put in love,
     * and hearts plus a mate search are queued.
     */
    public boolean handleFeed(InteractionContext context, Ref<EntityStore> targetRef, CommandBuffer<EntityStore> buffer) {
        if (!isEnabled()) {
            logDebug("Breeding disabled");
            return false;
        }
        if (targetRef == null || !targetRef.isValid()) {
            logDebug("Invalid target entity");
            return false;
        }

        Store<EntityStore> store = targetRef.getStore();
        if (store == null) {
            logDebug("Target store is null");
            return false;
        }

        ModelComponent model = store.getComponent(targetRef, ModelComponent.getComponentType());
        if (model == null || model.getModel() == null) {
            logDebug("Target has no model");
            return false;
        }

        String modelAssetId = model.getModel().getModelAssetId();
        ModelEntry entry = getModelEntry(modelAssetId);
        if (entry == null) {
            logDebug("Target is not a tracked animal: %s", modelAssetId);
            return false;
        }

        AnimalDefinition animal = entry.animal;
        ItemStack heldItem = context.getHeldItem();
        String itemId = heldItem != null ? heldItem.getItemId() : null;
        if (!animal.isBreedingFood(itemId)) {
            logDebug("Wrong food for %s: %s", animal.key, itemId);
            return false;
        }

        UUID animalUuid = getUuid(store, targetRef);
        if (animalUuid == null) {
            logDebug("Target UUID missing");
            return false;
        }

        long now = System.currentTimeMillis();
        // State is created lazily, so a fed animal that was never scanned still gets tracked. ref
        // and animal are refreshed on every feed because the stored ones may be stale.
        AnimalState state = animalStates.computeIfAbsent(animalUuid, id -> new AnimalState(id, animal, entry.isBaby));
        state.ref = targetRef;
        state.animal = animal;
        if (entry.isBaby) {
            return handleBabyFeed(context, store, targetRef, state, animal, now, buffer);
        }

        // The model chose the adult branch, but a state created earlier as a baby keeps its fixed
        // isBaby flag, so such a state is refused here.
        if (state.isBaby) {
            logDebug("Target is not adult yet");
            return false;
        }

        // With lastBreedTime 0 (never bred), the difference equals the current epoch time, so any
        // realistic cooldown passes. Example: a 300000 ms cooldown, bred at 1000000 and fed at
        // 1200000, leaves 100000 ms remaining and is refused.
        long cooldownMillis = getCooldownMillis(animal);
        if (now - state.lastBreedTime < cooldownMillis) {
            long remaining = Math.max(0, cooldownMillis - (now - state.lastBreedTime));
            logDebug("Animal on cooldown (%d ms remaining)", remaining);
            return false;
        }

        // Taming goes through the interaction's command buffer, so the component attach and the
        // spawn-tracking clear are applied by the buffer rather than immediately.
        markTamed(store, targetRef, state, buffer);
        state.inLove = true;
        state.loveStartTime = now;
        logDebug("Animal %s (%s) is now in love", animal.key, animalUuid);
        // The item is consumed only after every check has passed, so a refusal never costs the
        // player an item.
        consumeHeldItem(context);

        // Hearts and the partner search are deferred. The search reads animalStates as it is when
        // the task runs, so it sees any partner fed in the meantime.
        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        if (world != null) {
            world.execute(() -> {
                Store<EntityStore> worldStore = world.getEntityStore().getStore();
                if (targetRef.isValid()) {
                    spawnHearts(worldStore, targetRef);
                }
                attemptBreed(worldStore, animalUuid, targetRef, animal);
            });
        } else {
            logDebug("World missing for %s", animalUuid);
        }

        return true;
    }

    /**
     * Feeding a baby ages it instead of breeding. birthTime is restored from the component or set
     * to now, clamped so it is not in the future, moved back by a tenth of the growth time (at
     * least 1 ms), and persisted. Example: with 600000 ms growth and birth at now-550000, a feed
     * gives now-610000, so shouldGrowNow is true and the deferred task turns the baby into an
     * adult; otherwise hearts are shown.
     */
    private boolean handleBabyFeed(InteractionContext context,
                                   Store<EntityStore> store,
                                   Ref<EntityStore> targetRef,
                                   AnimalState state,
                                   AnimalDefinition animal,
                                   long now,
                                   CommandBuffer<EntityStore> buffer) {
        // A birthTime of 0 or less means unknown, for example a state that handleFeed has just
        // created.
        if (state.birthTime <= 0) {
            long storedBirthTime = getStoredBirthTime(store, targetRef);
            state.birthTime = storedBirthTime > 0 ? storedBirthTime : now;
        }
        if (state.birthTime > now) {
            state.birthTime = now;
        }

        markTamed(store, targetRef, state, buffer);
        long growthMillis = getGrowthMillis(animal);
        if (growthMillis > 0) {
            // Math.max(1, ...) guarantees progress even for tiny growth times where 10% rounds to
            // zero.
            long boostMillis = Math.max(1, Math.round(growthMillis * BABY_FEED_GROWTH_FRACTION));
            // Clamped so the birth time never goes negative.
            state.birthTime = Math.max(0L, state.birthTime - boostMillis);
        }
        // Persisting also attaches TamedAnimalComponent if it is absent, because
        // updateTamedComponent creates one when needed.
        persistBirthTime(store, targetRef, state.birthTime, buffer);

        consumeHeldItem(context);

        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        if (world != null) {
            // Decided before deferring, so the task uses the age as of this feed. A growth time of
            // 0 makes a baby grow on its first feeding.
            boolean shouldGrowNow = growthMillis == 0 || (state.birthTime > 0 && now - state.birthTime >= growthMillis);
            world.execute(() -> {
                Store<EntityStore> worldStore = world.getEntityStore().getStore();
                if (!targetRef.isValid()) {
                    return;
                }
                if (shouldGrowNow) {
                    transformBabyToAdult(worldStore, state);
                } else {
                    spawnHearts(worldStore, targetRef);
                }
            });
        } else {
            logDebug("World missing for %s", state.uuid);
        }

        return true;
    }

    /**
     * Called periodically with a world. Outside the task it runs cleanup when due, expires love,
     * and collects babies whose growth time has passed and loved adults that need hearts. Store
     * work (pending gates, rescans, follow forces, hearts, growth) is bundled into one
     * world.execute task, which is skipped entirely when nothing is due.
     */
    public void tick(World world) {
        if (!isEnabled() || world == null) {
            return;
        }

        long now = System.currentTimeMillis();
        long loveDurationMillis = getLoveDurationMillis();

        List<Ref<EntityStore>> loveRefs = new ArrayList<>();
        List<AnimalState> readyBabies = new ArrayList<>();
        if (shouldCleanup(now)) {
            cleanupStaleEntries(world.getEntityStore().getStore());
            lastCleanupMillis = now;
        }
        for (AnimalState state : animalStates.values()) {
            if (state.isBaby) {
                long growthMillis = getGrowthMillis(state.animal);
                // Babies with an unknown birthTime of 0 are never collected here. A growth time of
                // 0 makes a baby ready on the first tick after it is registered.
                if (state.birthTime > 0 && now - state.birthTime >= growthMillis) {
                    readyBabies.add(state);
                }
                continue;
            }

            // Love lasts loveDurationMillis from the feeding. With the default 30 s, an animal fed
            // at t is still in love at t+29999 and is cleared at t+30000.
            if (state.inLove && now - state.loveStartTime >= loveDurationMillis) {
                state.inLove = false;
                logDebug("Love expired for %s (%s)", state.animal.key, state.uuid);
            }

            if (state.inLove && state.ref != null) {
                loveRefs.add(state.ref);
            }
        }

        // Both checks advance their own last-run timestamp when they report due, so they are
        // evaluated on every tick even when the early return follows.
        boolean followNow = shouldFollowUpdate(now);
        boolean scanNow = shouldInteractionScan(now);
        boolean processPending = !pendingInteractionRefs.isEmpty();

        if (loveRefs.isEmpty() && readyBabies.isEmpty() && !followNow && !scanNow && !processPending) {
            return;
        }

        // Refs and baby states were captured above. Each is checked for validity again inside the
        // task, since entities may be removed before it runs.
        world.execute(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            if (processPending) {
                processPendingInteractions(store);
            }
            if (scanNow) {
                int count = scanLoadedAnimals(store);
                logDebug("Interaction scan complete: %d entities", count);
            }
            if (followNow) {
                applyFollowBehavior(store);
            }
            for (Ref<EntityStore> ref : loveRefs) {
                if (ref != null && ref.isValid()) {
                    spawnHearts(store, ref);
                }
            }
            for (AnimalState baby : readyBabies) {
                transformBabyToAdult(store, baby);
            }
        });
    }

    /**
     * Collects tracked candidates inside forEachChunk and calls handleEntity only after iteration
     * has finished, which keeps handleEntity's component writes out of the chunk loop. Returns the
     * number of candidates handled.
     */
    public int scanLoadedAnimals(Store<EntityStore> store) {
        if (!isEnabled() || store == null) {
            return 0;
        }

        // Every entity with a model component is visited; whether it is tracked is decided by its
        // model id.
        Query<EntityStore> query = ModelComponent.getComponentType();
        List<AnimalCandidate> candidates = new ArrayList<>();
        store.forEachChunk(query, (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                ModelComponent model = chunk.getComponent(i, ModelComponent.getComponentType());
                if (model == null || model.getModel() == null) {
                    continue;
                }

                String modelAssetId = model.getModel().getModelAssetId();
                if (!isTrackedModel(modelAssetId)) {
                    continue;
                }

                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                if (ref == null || !ref.isValid()) {
                    continue;
                }

                candidates.add(new AnimalCandidate(ref, modelAssetId));
            }
        });

        for (AnimalCandidate candidate : candidates) {
            handleEntity(store, candidate.ref, candidate.modelAssetId);
        }

        return candidates.size();
    }

    /**
     * Retries refs queued by attachInteraction. Refs that are invalid, have no store or model, or
     * use an untracked model are dropped for good. A ref that still lacks Interactions stays
     * queued for the next tick; any other ref gets the gate and leaves the queue.
     */
    private void processPendingInteractions(Store<EntityStore> store) {
        if (store == null || pendingInteractionRefs.isEmpty()) {
            return;
        }

        Iterator<Ref<EntityStore>> iterator = pendingInteractionRefs.iterator();
        while (iterator.hasNext()) {
            Ref<EntityStore> ref = iterator.next();
            if (ref == null || !ref.isValid()) {
                iterator.remove();
                continue;
            }

            Store<EntityStore> refStore = ref.getStore();
            if (refStore == null) {
                iterator.remove();
                continue;
            }

            ModelComponent model = refStore.getComponent(ref, ModelComponent.getComponentType());
            if (model == null || model.getModel() == null) {
                iterator.remove();
                continue;
            }

            if (getModelEntry(model.getModel().getModelAssetId()) == null) {
                iterator.remove();
                continue;
            }

            Interactions interactions = refStore.getComponent(ref, Interactions.getComponentType());
            if (interactions == null) {
                continue;
            }

            attachInteraction(refStore, ref);
            iterator.remove();
        }
    }

    /**
     * Nudges each tracked animal horizontally toward the nearest player within range who holds one
     * of its foods. Strength ramps linearly from 0 at stopDistance to followForce at range.
     * Example: range 10, stop 2 and force 0.08 with a player 6 away give normalized 0.5, strength
     * 0.04, and a force of length 0.04 pointing at the player.
     */
    private void applyFollowBehavior(Store<EntityStore> store) {
        if (store == null || animalStates.isEmpty() || allBreedingFoods.isEmpty()) {
            return;
        }

        double range = getFollowRange();
        double force = getFollowForce();
        if (range <= 0 || force <= 0) {
            return;
        }

        // The stop distance is capped at the range, so the ramp denominator below is never
        // negative.
        double stopDistance = Math.min(getFollowStopDistance(), range);
        // Distances are compared squared, which avoids a square root for every animal-player pair.
        double rangeSquared = range * range;
        double stopSquared = stopDistance * stopDistance;

        List<PlayerFollowTarget> players = collectFollowPlayers(store);
        if (players.isEmpty()) {
            return;
        }

        for (AnimalState state : animalStates.values()) {
            Ref<EntityStore> ref = state.ref;
            if (ref == null || !ref.isValid()) {
                continue;
            }

            AnimalDefinition animal = state.animal;
            if (animal == null || animal.breedingFoods.isEmpty()) {
                continue;
            }

            Vector3d pos = getPosition(store, ref);
            if (pos == null) {
                continue;
            }

            PlayerFollowTarget target = null;
            double bestDistSquared = 0;
            double bestDx = 0;
            double bestDz = 0;

            for (PlayerFollowTarget player : players) {
                if (!animal.isBreedingFood(player.itemId)) {
                    continue;
                }

                // Only X and Z are used, so height differences neither count toward range nor
                // produce vertical force.
                double dx = player.x - pos.getX();
                double dz = player.z - pos.getZ();
                double distSquared = dx * dx + dz * dz;

                if (distSquared > rangeSquared) {
                    continue;
                }

                if (target == null || distSquared < bestDistSquared) {
                    target = player;
                    bestDistSquared = distSquared;
                    bestDx = dx;
                    bestDz = dz;
                }
            }

            // Skips animals already inside the stop radius, and near-zero distances that would
            // make the division below blow up.
            if (target == null || bestDistSquared <= stopSquared || bestDistSquared <= 1e-6) {
                continue;
            }

            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            if (npc == null) {
                continue;
            }

            Role role = npc.getRole();
            if (role == null) {
                continue;
            }

            double distance = Math.sqrt(bestDistSquared);
            double strength = force;
            // When range equals stopDistance, every in-range player was already skipped above, so
            // the ramp is only computed over a positive span.
            if (range > stopDistance) {
                double normalized = (distance - stopDistance) / (range - stopDistance);
                if (normalized < 0) {
                    normalized = 0;
                } else if (normalized > 1) {
                    normalized = 1;
                }
                strength *= normalized;
            }

            if (strength <= 0) {
                continue;
            }

            // Dividing by distance turns (dx, dz) into a unit direction, so the resulting force
            // has length equal to strength.
            double scale = strength / distance;
            Vector3d followForce = new Vector3d(bestDx * scale, 0, bestDz * scale);
            role.addForce(followForce, null);
        }
    }

    /**
     * Snapshots players worth following: those holding an item from the union food set who are not
     * sprinting, together with their position. Item ids are lower-cased, so the per-animal
     * isBreedingFood check matches them.
     */
    private List<PlayerFollowTarget> collectFollowPlayers(Store<EntityStore> store) {
        List<PlayerFollowTarget> players = new ArrayList<>();
        Query<EntityStore> playerQuery = Player.getComponentType();

        store.forEachChunk(playerQuery, (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                Player player = chunk.getComponent(i, Player.getComponentType());
                if (player == null || player.getInventory() == null) {
                    continue;
                }

                ItemStack heldItem = player.getInventory().getItemInHand();
                if (heldItem == null || heldItem.getItemId() == null) {
                    continue;
                }

                String itemId = heldItem.getItemId().toLowerCase(Locale.ROOT);
                if (!allBreedingFoods.contains(itemId)) {
                    continue;
                }

                MovementStatesComponent movementStates =
                        chunk.getComponent(i, MovementStatesComponent.getComponentType());
                // Sprinting players are ignored, so animals follow only a player who walks or
                // stands.
                if (movementStates != null && movementStates.getMovementStates().sprinting) {
                    continue;
                }

                TransformComponent transform = chunk.getComponent(i, TransformComponent.getComponentType());
                if (transform == null || transform.getPosition() == null) {
                    continue;
                }

                Vector3d position = transform.getPosition();
                players.add(new PlayerFollowTarget(itemId, position));
            }
        });

        return players;
    }

    /**
     * Builds the lookup tables from the preset. An entry is skipped when its key is blank, its
     * value is null, it is disabled, or any of its four ids is blank after trimming. An animal
     * without foods is still loaded but can never be fed or followed. Foods are added to
     * allBreedingFoods before the duplicate-key check, so a skipped duplicate still contributes
     * its foods to the follow filter.
     */
    private void loadAnimals(ConfigStore.Preset preset) {
        allBreedingFoods.clear();

        if (preset == null || preset.animals == null || preset.animals.isEmpty()) {
            logger.atWarning().log("No animals configured for breeding");
            return;
        }

        for (Map.Entry<String, ConfigStore.Animal> entry : preset.animals.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                logger.atWarning().log("Skipping animal with empty key");
                continue;
            }

            ConfigStore.Animal animal = entry.getValue();
            if (animal == null) {
                logDebug("Skipping null animal entry for %s", key);
                continue;
            }
            if (!animal.enabled) {
                logDebug("Animal %s disabled", key);
                continue;
            }

            String adultModelId = normalizeId(animal.modelAssetId);
            String babyModelId = normalizeId(animal.babyModelAssetId);
            String adultRoleId = normalizeId(animal.adultNpcRoleId);
            String babyRoleId = normalizeId(animal.babyNpcRoleId);
            if (adultModelId == null || babyModelId == null || adultRoleId == null || babyRoleId == null) {
                logger.atWarning().log("Skipping animal %s due to missing IDs", key);
                continue;
            }

            Set<String> foods = new HashSet<>();
            if (animal.breedingFoods != null) {
                for (String food : animal.breedingFoods) {
                    if (food == null || food.isBlank()) {
                        continue;
                    }
                    String normalized = food.toLowerCase(Locale.ROOT);
                    foods.add(normalized);
                    allBreedingFoods.add(normalized);
                }
            }

            if (foods.isEmpty()) {
                logger.atWarning().log("Animal %s has no breeding foods configured", key);
            }

            // The definition keeps the trimmed original casing for log messages, while the map key
            // is lower-cased, so keys like Cow and " cow " collide.
            String normalizedKey = key.trim().toLowerCase(Locale.ROOT);
            AnimalDefinition definition = new AnimalDefinition(
                    key.trim(),
                    adultRoleId,
                    babyRoleId,
                    foods,
                    animal.growthTimeSeconds,
                    animal.breedCooldownSeconds
            );

            if (animalsByKey.putIfAbsent(normalizedKey, definition) != null) {
                logger.atWarning().log("Duplicate animal key %s; skipping", key);
                continue;
            }

            // A model id already claimed by an earlier animal keeps its first owner. The later
            // animal stays loaded under its key, just without that model mapping.
            String adultModelKey = adultModelId.toLowerCase(Locale.ROOT);
            String babyModelKey = babyModelId.toLowerCase(Locale.ROOT);
            if (modelIndex.putIfAbsent(adultModelKey, new ModelEntry(definition, false)) != null) {
                logger.atWarning().log("Duplicate model asset id %s; skipping", adultModelId);
            }
            if (modelIndex.putIfAbsent(babyModelKey, new ModelEntry(definition, true)) != null) {
                logger.atWarning().log("Duplicate model asset id %s; skipping", babyModelId);
            }
        }

        if (animalsByKey.isEmpty()) {
            logger.atWarning().log("No enabled animals configured for breeding");
        } else {
            logger.atInfo().log("Loaded %d breeding animals", animalsByKey.size());
        }
    }

    /**
     * Searches for a mate for the fed animal: another adult with the same definition, in love,
     * with a valid ref and within breedingDistance (3D distance). The first match in map iteration
     * order wins. Both animals leave love, get lastBreedTime set and persisted, and a baby spawns
     * at their midpoint. Without a match the animal stays in love until a partner's own feeding
     * repeats the search.
     */
    private void attemptBreed(Store<EntityStore> store, UUID animalUuid, Ref<EntityStore> targetRef, AnimalDefinition animal) {
        Vector3d pos = getPosition(store, targetRef);
        if (pos == null) {
            logDebug("Animal %s position missing", animalUuid);
            return;
        }

        AnimalState self = animalStates.get(animalUuid);
        // Checked again because love may have expired, or another pairing may have used it up,
        // between the feeding and this deferred call.
        if (self == null || !self.inLove || self.isBaby) {
            return;
        }

        double maxDistance = getBreedingDistance();
        for (AnimalState other : animalStates.values()) {
            if (other.uuid.equals(animalUuid) || other.isBaby || !other.inLove || other.ref == null) {
                continue;
            }

            // Identity comparison works because each loaded animal has exactly one
            // AnimalDefinition instance, which all its states share.
            if (other.animal != animal) {
                continue;
            }

            if (!other.ref.isValid()) {
                continue;
            }

            Vector3d otherPos = getPosition(store, other.ref);
            if (otherPos == null) {
                continue;
            }

            double distance = pos.distanceTo(otherPos);
            if (distance > maxDistance) {
                continue;
            }

            self.inLove = false;
            other.inLove = false;
            long now = System.currentTimeMillis();
            self.lastBreedTime = now;
            other.lastBreedTime = now;
            // A null buffer makes the timestamp update go straight to the store.
            persistLastBreedTime(store, self.ref, now, null);
            persistLastBreedTime(store, other.ref, now, null);

            // Example: parents at (0, 64, 0) and (4, 64, 2) give a baby at (2, 64, 1).
            Vector3d midpoint = new Vector3d(
                    (pos.getX() + otherPos.getX()) / 2,
                    (pos.getY() + otherPos.getY()) / 2,
                    (pos.getZ() + otherPos.getZ()) / 2
            );

            logger.atInfo().log("Breeding success for %s at %.2f", animal.key, distance);
            spawnBaby(store, animal, midpoint);
            return;
        }
    }

    /**
     * Resolves the baby role id to an index, spawns the NPC at the given position with zero
     * rotation, and registers it as a tamed baby born now. The tamed component is attached and the
     * birth time persisted right away, so registerBaby can restore the age later.
     */
    private void spawnBaby(Store<EntityStore> store, AnimalDefinition animal, Vector3d position) {
        NPCPlugin npcPlugin = NPCPlugin.get();
        int roleIndex = npcPlugin.getIndex(animal.babyRoleId);
        // A negative index means the role id is not known to the NPC plugin, so nothing is
        // spawned.
        if (roleIndex < 0) {
            logger.atWarning().log("Unknown baby NPC role for %s: %s", animal.key, animal.babyRoleId);
            return;
        }

        Pair<Ref<EntityStore>, NPCEntity> result = npcPlugin.spawnEntity(
                store,
                roleIndex,
                position,
                new Vector3f(0, 0, 0),
                null,
                null
        );
        if (result == null) {
            logger.atWarning().log("Failed to spawn baby for %s", animal.key);
            return;
        }

        Ref<EntityStore> ref = result.first();
        UUID uuid = getUuid(store, ref);
        if (uuid == null) {
            logger.atWarning().log("Spawned baby for %s missing UUID", animal.key);
            return;
        }

        AnimalState baby = new AnimalState(uuid, animal, true);
        baby.birthTime = System.currentTimeMillis();
        baby.ref = ref;
        baby.tamed = true;
        animalStates.put(uuid, baby);
        markTamed(store, ref, baby);
        persistBirthTime(store, ref, baby.birthTime, null);

        logger.atInfo().log(
                "Spawned baby for %s (%s) at %.2f, %.2f, %.2f",
                animal.key,
                uuid,
                position.getX(),
                position.getY(),
                position.getZ()
        );
    }

    /**
     * Replaces a grown baby with a newly spawned adult at the same position, gates the adult's Use
     * interaction, and carries tamed status over to a new adult state under the adult's own UUID.
     * The baby's state is removed on every path, including an invalid ref, a missing position and
     * an unknown role.
     */
    private void transformBabyToAdult(Store<EntityStore> store, AnimalState baby) {
        if (baby.ref == null || !baby.ref.isValid()) {
            logDebug("Baby for %s missing ref during growth", baby.animal.key);
            animalStates.remove(baby.uuid);
            return;
        }

        Vector3d pos = getPosition(store, baby.ref);
        if (pos == null) {
            logDebug("Baby for %s missing position during growth", baby.animal.key);
            animalStates.remove(baby.uuid);
            return;
        }

        // The baby entity is removed only once the adult has spawned at its position, so a baby
        // whose adult cannot be spawned stays in the world.
        NPCPlugin npcPlugin = NPCPlugin.get();
        int roleIndex = npcPlugin.getIndex(baby.animal.adultRoleId);
        if (roleIndex < 0) {
            logger.atWarning().log("Unknown adult NPC role for %s: %s", baby.animal.key, baby.animal.adultRoleId);
            animalStates.remove(baby.uuid);
            return;
        }

        Pair<Ref<EntityStore>, NPCEntity> result = npcPlugin.spawnEntity(
                store,
                roleIndex,
                pos,
                new Vector3f(0, 0, 0),
                null,
                null
        );
        if (result != null) {
            store.removeEntity(baby.ref, RemoveReason.REMOVE);
            logger.atInfo().log(
                    "Baby for %s (%s) grew into adult at %.2f, %.2f, %.2f",
                    baby.animal.key,
                    baby.uuid,
                    pos.getX(),
                    pos.getY(),
                    pos.getZ()
            );

            Ref<EntityStore> adultRef = result.first();
            attachInteraction(store, adultRef);

            // An untamed baby produces an adult without a state here; a later scan registers it
            // only if following is enabled.
            if (baby.tamed) {
                UUID adultUuid = getUuid(store, adultRef);
                if (adultUuid != null) {
                    AnimalState adultState = new AnimalState(adultUuid, baby.animal, false);
                    adultState.ref = adultRef;
                    adultState.tamed = true;
                    animalStates.put(adultUuid, adultState);
                    markTamed(store, adultRef, adultState);
                } else {
                    logger.atWarning().log("Grown adult for %s missing UUID", baby.animal.key);
                }
            }
        } else {
            logger.atWarning().log("Failed to spawn adult for %s (%s)", baby.animal.key, baby.uuid);
        }

        animalStates.remove(baby.uuid);
    }

    /**
     * Registers or refreshes a baby found in the world. A stored birth time always wins over the
     * in-memory one. Without one, a missing in-memory time becomes now and is persisted only for
     * tamed babies. An existing untamed state is upgraded when the entity already carries the
     * tamed component.
     */
    private void registerBaby(Store<EntityStore> store, Ref<EntityStore> ref, AnimalDefinition animal) {
        UUID uuid = getUuid(store, ref);
        if (uuid == null) {
            logger.atWarning().log("Unable to register baby for %s: missing UUID", animal.key);
            return;
        }

        boolean hasTamed = hasTamedComponent(store, ref);
        long storedBirthTime = getStoredBirthTime(store, ref);
        AnimalState existing = animalStates.get(uuid);
        if (existing != null) {
            existing.ref = ref;
            existing.animal = animal;
            if (hasTamed && !existing.tamed) {
                markTamed(store, ref, existing);
            }
            if (storedBirthTime > 0) {
                existing.birthTime = storedBirthTime;
            } else if (existing.birthTime <= 0) {
                existing.birthTime = System.currentTimeMillis();
                if (existing.tamed) {
                    persistBirthTime(store, ref, existing.birthTime, null);
                }
            }
            return;
        }

        AnimalState baby = new AnimalState(uuid, animal, true);
        baby.birthTime = storedBirthTime > 0 ? storedBirthTime : System.currentTimeMillis();
        baby.ref = ref;
        baby.tamed = hasTamed;
        animalStates.put(uuid, baby);

        if (baby.tamed) {
            markTamed(store, ref, baby);
            if (storedBirthTime <= 0) {
                persistBirthTime(store, ref, baby.birthTime, null);
            }
            logger.atInfo().log("Registered tamed baby for %s (%s) for growth tracking", animal.key, uuid);
        } else {
            logDebug("Registered baby for %s (%s) for growth tracking", animal.key, uuid);
        }
    }

    /**
     * Tracks an untamed adult for following. An existing state only gets its ref and definition
     * refreshed, so its love and cooldown values are kept.
     */
    private void registerAdult(Store<EntityStore> store, Ref<EntityStore> ref, AnimalDefinition animal) {
        UUID uuid = getUuid(store, ref);
        if (uuid == null) {
            logger.atWarning().log("Unable to register adult for %s: missing UUID", animal.key);
            return;
        }

        AnimalState existing = animalStates.get(uuid);
        if (existing != null) {
            existing.ref = ref;
            existing.animal = animal;
            return;
        }

        AnimalState adult = new AnimalState(uuid, animal, false);
        adult.ref = ref;
        animalStates.put(uuid, adult);
        logDebug("Registered adult for %s (%s) for follow tracking", animal.key, uuid);
    }

    /**
     * Restores tracking for an entity that already carries the tamed component. It marks the state
     * tamed, reloads lastBreedTime from the component when that value is positive, and clears the
     * NPC's spawn tracking. Unlike markTamed, it never attaches the component itself.
     */
    private void ensureTamedState(Store<EntityStore> store, Ref<EntityStore> ref, AnimalDefinition animal, boolean isBaby) {
        UUID uuid = getUuid(store, ref);
        if (uuid == null) {
            return;
        }

        AnimalState existing = animalStates.get(uuid);
        if (existing != null) {
            existing.ref = ref;
            existing.animal = animal;
            existing.tamed = true;
            long storedBreedTime = getStoredLastBreedTime(store, ref);
            if (storedBreedTime > 0) {
                existing.lastBreedTime = storedBreedTime;
            }
            clearSpawnTracking(store, ref, null);
            return;
        }

        AnimalState created = new AnimalState(uuid, animal, isBaby);
        created.ref = ref;
        created.tamed = true;
        long storedBreedTime = getStoredLastBreedTime(store, ref);
        if (storedBreedTime > 0) {
            created.lastBreedTime = storedBreedTime;
        }
        animalStates.put(uuid, created);
        clearSpawnTracking(store, ref, null);
    }

    /**
     * Returns false when no component type was supplied, so the taming paths then do nothing.
     */
    private boolean hasTamedComponent(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (tamedComponentType == null || store == null || ref == null) {
            return false;
        }

        return store.getComponent(ref, tamedComponentType) != null;
    }

    /**
     * Variant used during an interaction. With a buffer, the tamed component is ensured through
     * it. Without one, the attach is deferred with world.execute, and skipped if no world is
     * reachable. The in-memory flag is set right away in every case, and the info log fires only
     * on the first taming.
     */
    private void markTamed(Store<EntityStore> store, Ref<EntityStore> ref, AnimalState state, CommandBuffer<EntityStore> buffer) {
        if (tamedComponentType == null || ref == null || !ref.isValid()) {
            return;
        }

        clearSpawnTracking(store, ref, buffer);
        boolean wasTamed = state != null && state.tamed;
        if (buffer != null) {
            buffer.ensureComponent(ref, tamedComponentType);
        } else {
            World world = store != null && store.getExternalData() != null
                    ? store.getExternalData().getWorld()
                    : null;
            if (store != null && world != null) {
                world.execute(() -> {
                    if (ref.isValid()) {
                        store.ensureComponent(ref, tamedComponentType);
                    }
                });
            } else {
                logDebug("Skipping tamed component attach; command buffer missing for %s", ref);
            }
        }
        if (state != null) {
            state.tamed = true;
        }
        if (!wasTamed && state != null) {
            logger.atInfo().log("Tamed %s (%s)", state.animal.key, state.uuid);
        }
    }

    /**
     * Direct variant that ensures the component on the store immediately, instead of going through
     * a buffer or a deferred task.
     */
    private void markTamed(Store<EntityStore> store, Ref<EntityStore> ref, AnimalState state) {
        if (tamedComponentType == null || store == null || ref == null || !ref.isValid()) {
            return;
        }

        clearSpawnTracking(store, ref, null);
        boolean wasTamed = state != null && state.tamed;
        store.ensureComponent(ref, tamedComponentType);
        if (state != null) {
            state.tamed = true;
        }
        if (!wasTamed && state != null) {
            logger.atInfo().log("Tamed %s (%s)", state.animal.key, state.uuid);
        }
    }

    /**
     * Drops states whose ref has become invalid. States with a null ref are kept. The store
     * argument is only checked for null.
     */
    private void cleanupStaleEntries(Store<EntityStore> store) {
        if (store == null) {
            return;
        }

        animalStates.entrySet().removeIf(e -> {
            AnimalState state = e.getValue();
            if (state.ref != null && !state.ref.isValid()) {
                logDebug("Cleaning up stale tracking for %s", e.getKey());
                return true;
            }
            return false;
        });
    }

    /**
     * The interval defaults to 5 s without a global config, and zero or negative disables cleanup.
     * Unlike the other two schedulers, the timestamp here is updated by tick.
     */
    private boolean shouldCleanup(long nowMillis) {
        double seconds = config != null && config.global != null
                ? config.global.cleanupIntervalSeconds
                : 5.0;
        if (seconds <= 0) {
            return false;
        }
        // Example: 2.5 s becomes 2500 ms; fractions of a millisecond are truncated.
        long intervalMillis = (long) (seconds * 1000.0);
        return nowMillis - lastCleanupMillis >= intervalMillis;
    }

    /**
     * Due only when following is on and there are both foods and tracked animals. An interval of 0
     * means every tick and leaves the timestamp unchanged.
     */
    private boolean shouldFollowUpdate(long nowMillis) {
        if (!isFollowEnabled()) {
            return false;
        }
        if (allBreedingFoods.isEmpty() || animalStates.isEmpty()) {
            return false;
        }

        long intervalMillis = getFollowIntervalMillis();
        if (intervalMillis <= 0) {
            return true;
        }

        if (nowMillis - lastFollowUpdateMillis < intervalMillis) {
            return false;
        }

        lastFollowUpdateMillis = nowMillis;
        return true;
    }

    /**
     * Rescans all loaded models on an interval (default 5 s); zero or negative disables rescans.
     * The interval is at least 1 ms, so 0.0004 s truncates to 0 ms and is raised to 1 ms.
     */
    private boolean shouldInteractionScan(long nowMillis) {
        double seconds = config != null && config.global != null
                ? config.global.interactionScanIntervalSeconds
                : 5.0;
        if (seconds <= 0) {
            return false;
        }
        long intervalMillis = Math.max(1, (long) (seconds * 1000.0));
        if (nowMillis - lastInteractionScanMillis < intervalMillis) {
            return false;
        }
        lastInteractionScanMillis = nowMillis;
        return true;
    }

    /**
     * With a buffer, the clearing is queued to run against the buffer's store; otherwise it runs
     * at once on the given store.
     */
    private void clearSpawnTracking(Store<EntityStore> store, Ref<EntityStore> ref, CommandBuffer<EntityStore> buffer) {
        if (ref == null || !ref.isValid()) {
            return;
        }
        if (buffer != null) {
            buffer.run(bufferStore -> clearSpawnTracking(bufferStore, ref));
            return;
        }
        clearSpawnTracking(store, ref);
    }

    /**
     * Removes a tamed NPC from the world's spawn bookkeeping. If the NPC reports that it was
     * tracked and has real environment and role indices, one count is released from
     * WorldSpawnData. Environment and spawn configuration are then set to Integer.MIN_VALUE, so a
     * repeat call fails the environment check and untracks nothing.
     */
    private void clearSpawnTracking(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null) {
            return;
        }
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (npc == null) {
            return;
        }
        // Environment and role are read before the tracking state changes, because they identify
        // which spawn counter to decrement.
        int environment = npc.getEnvironment();
        int roleIndex = npc.getRoleIndex();
        boolean wasTracked = npc.updateSpawnTrackingState(false);
        // Integer.MIN_VALUE serves as the "no value" marker for both indices.
        if (wasTracked && environment != Integer.MIN_VALUE && roleIndex != Integer.MIN_VALUE) {
            WorldSpawnData worldSpawnData = store.getResource(WorldSpawnData.getResourceType());
            if (worldSpawnData != null) {
                worldSpawnData.untrackNPC(environment, roleIndex, 1);
                logDebug("Untracked tamed %s from spawn stats (env=%d role=%d)", ref, environment, roleIndex);
            }
        }
        npc.setEnvironment(Integer.MIN_VALUE);
        npc.setSpawnConfiguration(Integer.MIN_VALUE);
        logDebug("Cleared spawn tracking for tamed %s", ref);
    }

    /**
     * Writes the last breed time into the tamed component, through the buffer if one is given.
     */
    private void persistLastBreedTime(Store<EntityStore> store, Ref<EntityStore> ref, long lastBreedTime,
            CommandBuffer<EntityStore> buffer) {
        updateTamedComponent(store, ref, buffer, component -> component.setLastBreedTimeMillis(lastBreedTime));
    }

    private void persistBirthTime(Store<EntityStore> store, Ref<EntityStore> ref, long birthTime,
            CommandBuffer<EntityStore> buffer) {
        updateTamedComponent(store, ref, buffer, component -> component.setBirthTimeMillis(birthTime));
    }

    /**
     * Returns 0 when nothing is stored; callers use the value only when it is positive.
     */
    private long getStoredLastBreedTime(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null) {
            return 0L;
        }
        TamedAnimalComponent component = store.getComponent(ref, tamedComponentType);
        return component != null ? component.getLastBreedTimeMillis() : 0L;
    }

    private long getStoredBirthTime(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null) {
            return 0L;
        }
        TamedAnimalComponent component = store.getComponent(ref, tamedComponentType);
        return component != null ? component.getBirthTimeMillis() : 0L;
    }

    /**
     * Read-modify-write of TamedAnimalComponent, queued on the buffer when one is given. If the
     * entity has no component yet, a new one is created and put, so persisting a value also
     * attaches the component.
     */
    private void updateTamedComponent(Store<EntityStore> store, Ref<EntityStore> ref,
            CommandBuffer<EntityStore> buffer, Consumer<TamedAnimalComponent> updater) {
        if (tamedComponentType == null || updater == null || ref == null || !ref.isValid()) {
            return;
        }
        if (buffer != null) {
            buffer.run(bufferStore -> updateTamedComponent(bufferStore, ref, updater));
            return;
        }
        updateTamedComponent(store, ref, updater);
    }

    private void updateTamedComponent(Store<EntityStore> store, Ref<EntityStore> ref,
            Consumer<TamedAnimalComponent> updater) {
        if (store == null || updater == null || ref == null || !ref.isValid()) {
            return;
        }
        TamedAnimalComponent component = store.getComponent(ref, tamedComponentType);
        if (component == null) {
            component = new TamedAnimalComponent();
        }
        updater.accept(component);
        store.putComponent(ref, tamedComponentType, component);
    }

    /**
     * Removes exactly one item from the held slot of the interacting container.
     */
    private void consumeHeldItem(InteractionContext context) {
        if (context.getHeldItemContainer() == null || context.getHeldItem() == null) {
            logDebug("No held item to consume");
            return;
        }

        context.getHeldItemContainer().removeItemStackFromSlot(
                context.getHeldItemSlot(),
                context.getHeldItem(),
                1
        );
    }

    private void spawnHearts(Store<EntityStore> store, Ref<EntityStore> ref) {
        Vector3d pos = getPosition(store, ref);
        if (pos == null) {
            return;
        }

        // Hearts appear 1.5 units above the entity's position.
        Vector3d heartsPos = new Vector3d(pos.getX(), pos.getY() + 1.5, pos.getZ());
        ParticleUtil.spawnParticleEffect(HEARTS_PARTICLE, heartsPos, store);
    }

    private Vector3d getPosition(Store<EntityStore> store, Ref<EntityStore> ref) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        return transform != null ? transform.getPosition() : null;
    }

    private UUID getUuid(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (ref == null || store == null) {
            return null;
        }
        UUIDComponent uuidComp = store.getComponent(ref, UUIDComponent.getComponentType());
        return uuidComp != null ? uuidComp.getUuid() : null;
    }

    /**
     * Case-insensitive lookup that matches the lower-cased keys built in loadAnimals.
     */
    private ModelEntry getModelEntry(String modelAssetId) {
        if (modelAssetId == null) {
            return null;
        }
        return modelIndex.get(modelAssetId.toLowerCase(Locale.ROOT));
    }

    /**
     * Saves the entity's Use id from before the gate was applied. A real original that is already
     * stored is never overwritten. Otherwise the current Use id is stored, or *UseNPC when the
     * current id is blank or already the gate. The component is written only when it is new or its
     * value changed.
     */
    private void ensureInteractionGateComponent(Store<EntityStore> store, Ref<EntityStore> ref, String currentUse) {
        if (interactionComponentType == null || store == null || ref == null) {
            return;
        }

        AnimalHusbandryInteractionComponent component = store.getComponent(ref, interactionComponentType);
        boolean shouldStore = component == null;
        if (component == null) {
            component = new AnimalHusbandryInteractionComponent();
        }

        String original = component.getOriginalUseInteractionId();
        if (original == null || original.isBlank() || USE_GATE_ROOT_ID.equals(original)) {
            String fallback = currentUse;
            if (fallback == null || fallback.isBlank() || USE_GATE_ROOT_ID.equals(fallback)) {
                fallback = DEFAULT_FALLBACK_USE_ROOT;
            }
            if (!fallback.equals(original)) {
                component.setOriginalUseInteractionId(fallback);
                shouldStore = true;
            }
        }

        if (shouldStore) {
            store.putComponent(ref, interactionComponentType, component);
        }
    }

    /**
     * Example: a 300 s cooldown with multiplier 0.5 yields 150000 ms; negative products clamp to
     * 0.
     */
    private long getCooldownMillis(AnimalDefinition animal) {
        double seconds = animal.breedCooldownSeconds;
        double multiplier = config != null && config.global != null
                ? config.global.cooldownDurationMultiplier
                : 1.0;
        return Math.max(0, (long) (seconds * 1000.0 * multiplier));
    }

    /**
     * Growth time scaled by the global multiplier. A result of 0 makes babies ready at the next
     * check.
     */
    private long getGrowthMillis(AnimalDefinition animal) {
        double seconds = animal.growthTimeSeconds;
        double multiplier = config != null && config.global != null
                ? config.global.growthDurationMultiplier
                : 1.0;
        return Math.max(0, (long) (seconds * 1000.0 * multiplier));
    }

    /**
     * The duration defaults to 30 s without a global config; negative values clamp to 0.
     */
    private long getLoveDurationMillis() {
        double seconds = config != null && config.global != null
                ? config.global.loveDurationSeconds
                : 30.0;
        return Math.max(0, (long) (seconds * 1000.0));
    }

    /**
     * The default is 5 blocks; a negative setting clamps to 0, so only mates at the same point
     * qualify.
     */
    private double getBreedingDistance() {
        double distance = config != null && config.global != null
                ? config.global.breedingDistance
                : 5.0;
        return Math.max(0, distance);
    }

    /**
     * followEnabled is compared with Boolean.TRUE, so a null setting counts as disabled.
     */
    private boolean isFollowEnabled() {
        return config != null
                && config.global != null
                && Boolean.TRUE.equals(config.global.followEnabled);
    }

    private double getFollowRange() {
        double range = config != null && config.global != null
                ? config.global.followRange
                : 10.0;
        return Math.max(0, range);
    }

    private double getFollowStopDistance() {
        double distance = config != null && config.global != null
                ? config.global.followStopDistance
                : 2.0;
        return Math.max(0, distance);
    }

    private double getFollowForce() {
        double force = config != null && config.global != null
                ? config.global.followForce
                : 0.08;
        return Math.max(0, force);
    }

    /**
     * Returns 0 to mean every tick; positive values are at least 1 ms.
     */
    private long getFollowIntervalMillis() {
        double seconds = config != null && config.global != null
                ? config.global.followUpdateIntervalSeconds
                : 0.25;
        if (seconds <= 0) {
            return 0;
        }
        return Math.max(1, (long) (seconds * 1000.0));
    }

    /**
     * Debug messages are logged at info level, and only when config.debug is set.
     */
    private void logDebug(String message, Object... args) {
        if (config != null && config.debug) {
            logger.atInfo().log(message, args);
        }
    }

    /**
     * Mutable runtime record for one entity. isBaby is fixed at creation, so growth replaces the
     * state with a new adult one instead of flipping the flag. The fields are volatile, so a write
     * made by one caller is visible to others that reach the state through the shared map.
     */
    private static final class AnimalState {
        private final UUID uuid;
        private final boolean isBaby;
        private volatile AnimalDefinition animal;
        private volatile boolean inLove;
        private volatile long loveStartTime;
        /**
         * 0 means never bred; the value is restored from the tamed component during registration.
         */
        private volatile long lastBreedTime;
        /**
         * Epoch milliseconds; 0 or less means unknown.
         */
        private volatile long birthTime;
        /**
         * Last ref seen for this UUID. It is refreshed on registration and feeding because refs
         * can go stale.
         */
        private volatile Ref<EntityStore> ref;
        private volatile boolean tamed;

        private AnimalState(UUID uuid, AnimalDefinition animal, boolean isBaby) {
            this.uuid = uuid;
            this.animal = animal;
            this.isBaby = isBaby;
        }
    }

    /**
     * Snapshot of a tracked entity taken during a chunk scan and handled after the scan finishes.
     */
    private static final class AnimalCandidate {
        private final Ref<EntityStore> ref;
        private final String modelAssetId;

        private AnimalCandidate(Ref<EntityStore> ref, String modelAssetId) {
            this.ref = ref;
            this.modelAssetId = modelAssetId;
        }
    }

    /**
     * Copies the coordinates out of the position vector at collection time.
     */
    private static final class PlayerFollowTarget {
        private final String itemId;
        private final double x;
        private final double y;
        private final double z;

        private PlayerFollowTarget(String itemId, Vector3d position) {
            this.itemId = itemId;
            this.x = position.getX();
            this.y = position.getY();
            this.z = position.getZ();
        }
    }

    /**
     * One instance per enabled animal key, shared by both model entries and every state of that
     * animal, which is what lets attemptBreed compare definitions by identity.
     */
    private static final class AnimalDefinition {
        private final String key;
        private final String adultRoleId;
        private final String babyRoleId;
        /**
         * Lower-cased item ids; the set may be empty.
         */
        private final Set<String> breedingFoods;
        private final double growthTimeSeconds;
        private final double breedCooldownSeconds;

        private AnimalDefinition(String key,
                                 String adultRoleId,
                                 String babyRoleId,
                                 Set<String> breedingFoods,
                                 double growthTimeSeconds,
                                 double breedCooldownSeconds) {
            this.key = key;
            this.adultRoleId = adultRoleId;
            this.babyRoleId = babyRoleId;
            this.breedingFoods = breedingFoods;
            this.growthTimeSeconds = growthTimeSeconds;
            this.breedCooldownSeconds = breedCooldownSeconds;
        }

        /**
         * Case-insensitive because both sides are lower-cased with Locale.ROOT.
         */
        private boolean isBreedingFood(String itemId) {
            if (itemId == null) {
                return false;
            }
            return breedingFoods.contains(itemId.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Resolves a model id to its animal and tells whether the model is the baby form.
     */
    private static final class ModelEntry {
        private final AnimalDefinition animal;
        private final boolean isBaby;

        private ModelEntry(AnimalDefinition animal, boolean isBaby) {
            this.animal = animal;
            this.isBaby = isBaby;
        }
    }

    /**
     * Trims the value and turns blank strings into null, so loadAnimals can treat blank ids as
     * missing.
     */
    private static String normalizeId(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
