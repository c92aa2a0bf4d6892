// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.Gson;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.Interactable;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.spawning.world.component.WorldSpawnData;

import it.unimi.dsi.fastutil.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's console: it loads the plugin that manifest.json names, with its data in
 * mods/<Group>_<Name> under the root folder, and runs one command a line on the world's thread.
 */
public final class ServerConsole {
    private static final Map<String, String> USAGE = Map.of(
            "role", "role ROLE MODEL",
            "spawn", "spawn ROLE X Y Z",
            "player", "player NAME X Y Z [ITEM COUNT]",
            "sprint", "sprint NAME on|off",
            "use", "use NAME N",
            "wait", "wait SECONDS",
            "remove", "remove N",
            "unload", "unload N");
    private final Path root;
    private final Map<?, ?> manifest;
    private final Map<String, Ref<EntityStore>> players = new ConcurrentHashMap<>();
    private Universe universe;
    private NPCPlugin npcPlugin;
    private JavaPlugin plugin;

    public ServerConsole(Path root) throws IOException {
        this.root = root;
        try (InputStream stream = ServerConsole.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (stream == null) {
                throw new IOException("No manifest.json on the classpath");
            }
            manifest = new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Map.class);
        }
    }

    public static void main(String[] args) throws Exception {
        ServerConsole console = new ServerConsole(Path.of(args.length > 0 ? args[0] : "."));
        console.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && console.command(line)) {
            // Each line has run by now.
        }
        console.stop();
    }

    /** Makes the default world, then loads the plugin and runs its setup and start. */
    public void start() {
        universe = new Universe();
        npcPlugin = new NPCPlugin();
        onWorld(() -> load(Map.of()));
    }

    /** Shuts the plugin down, drops what it registered and stops the world. */
    public void stop() throws InterruptedException {
        onWorld(() -> {
            plugin.shutdown();
            plugin.unregisterAll();
        });
        universe.getDefaultWorld().stop();
        System.out.println("Stopped");
    }

    /** Runs one line and prints what came of it; false once the line is quit. */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "quit" -> {
                    return false;
                }
                case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000.0));
                default -> onWorld(() -> run(words));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("Usage: " + USAGE.getOrDefault(words[0], words[0]));
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
        }
        return true;
    }

    private void onWorld(Runnable work) {
        try {
            CompletableFuture.runAsync(work, universe.getDefaultWorld()::execute).join();
        } catch (CompletionException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : e;
        }
    }

    private void run(String[] words) {
        Store<EntityStore> store = universe.getDefaultWorld().getEntityStore().getStore();
        switch (words[0]) {
            case "role" -> {
                npcPlugin.defineRole(words[1], words[2]);
                System.out.println("Role " + words[1] + " has model " + words[2]);
            }
            case "spawn" -> spawn(store, words[1], position(words, 2));
            case "player" -> player(store, words);
            case "sprint" -> {
                if (!words[2].equals("on") && !words[2].equals("off")) {
                    throw new IllegalArgumentException("Usage: " + USAGE.get("sprint"));
                }
                store.getComponent(player(words[1]), MovementStatesComponent.getComponentType())
                        .getMovementStates().sprinting = words[2].equals("on");
                System.out.println(words[1] + " sprinting " + words[2]);
            }
            case "use" -> use(store, player(words[1]), entity(store, words[2]));
            case "list" -> list(store);
            case "remove" -> {
                Ref<EntityStore> ref = entity(store, words[1]);
                store.removeEntity(ref, RemoveReason.REMOVE);
                System.out.println("Removed " + ref);
            }
            case "unload" -> {
                Ref<EntityStore> ref = entity(store, words[1]);
                store.unloadEntity(ref);
                System.out.println("Unloaded " + ref);
            }
            case "restart" -> restart(store);
            default -> throw new IllegalArgumentException("Unknown command: " + words[0]);
        }
    }

    /** As the world's natural spawner: counted in the spawn data of environment 0. */
    private void spawn(Store<EntityStore> store, String roleId, Vector3d position) {
        int roleIndex = npcPlugin.getIndex(roleId);
        if (roleIndex < 0) {
            throw new IllegalArgumentException("Unknown role: " + roleId);
        }
        Pair<Ref<EntityStore>, NPCEntity> spawned =
                npcPlugin.spawnEntity(store, roleIndex, position, new Vector3f(0, 0, 0), null, null);
        Ref<EntityStore> ref = spawned.first();
        spawned.second().setEnvironment(0);
        spawned.second().setSpawnConfiguration(0);
        spawned.second().updateSpawnTrackingState(true);
        store.getResource(WorldSpawnData.getResourceType()).trackNPC(0, roleIndex, 1);
        store.ensureComponent(ref, Interactable.getComponentType());
        store.ensureAndGetComponent(ref, Interactions.getComponentType()).setInteractionId(InteractionType.Use, "*UseNPC");
        System.out.println("Spawned " + ref + " " + roleId + " "
                + store.getComponent(ref, UUIDComponent.getComponentType()).getUuid());
    }

    private void player(Store<EntityStore> store, String[] words) {
        String name = words[1];
        Vector3d position = position(words, 2);
        ItemStack held = words.length > 5 ? new ItemStack(words[5], Integer.parseInt(words[6])) : null;
        Ref<EntityStore> ref = players.get(name);
        if (ref == null || !ref.isValid()) {
            ref = store.addEntity();
            store.putComponent(ref, Player.getComponentType(), new Player(ref, name));
            store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
            store.putComponent(ref, MovementStatesComponent.getComponentType(), new MovementStatesComponent());
            store.putComponent(ref, TransformComponent.getComponentType(), new TransformComponent(position));
            players.put(name, ref);
        }
        store.getComponent(ref, TransformComponent.getComponentType()).setPosition(position);
        Inventory inventory = store.getComponent(ref, Player.getComponentType()).getInventory();
        inventory.setItemStackForSlot(inventory.getActiveSlot(), held);
        System.out.println("Player " + name + " " + ref + " at " + position + " holding " + held(held));
    }

    /** Runs the root interaction that the target's Use names, then applies its command buffer. */
    private void use(Store<EntityStore> store, Ref<EntityStore> user, Ref<EntityStore> target) {
        Interactions interactions = store.getComponent(target, Interactions.getComponentType());
        String rootId = interactions != null && store.getComponent(target, Interactable.getComponentType()) != null
                ? interactions.getInteractionId(InteractionType.Use)
                : null;
        if (rootId == null) {
            System.out.println(target + " cannot be used");
            return;
        }
        RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
        if (root == null) {
            System.out.println("No root interaction " + rootId);
            return;
        }
        Inventory inventory = store.getComponent(user, Player.getComponentType()).getInventory();
        CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store);
        List<String> results = new ArrayList<>();
        new InteractionContext(target, inventory, inventory.getActiveSlot(), buffer, results).execute(root);
        results.forEach(System.out::println);
        buffer.flush();
    }

    private void list(Store<EntityStore> store) {
        for (Ref<EntityStore> ref : store.getEntities()) {
            StringBuilder line = new StringBuilder(ref.toString());
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            Player player = store.getComponent(ref, Player.getComponentType());
            ModelComponent model = store.getComponent(ref, ModelComponent.getComponentType());
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            Interactions interactions = store.getComponent(ref, Interactions.getComponentType());
            line.append(npc != null ? " " + npc.getRole().getRoleId() : "")
                    .append(player != null ? " player " + player.getName() : "")
                    .append(model != null ? " model=" + model.getModel().getModelAssetId() : "")
                    .append(transform != null ? " pos=" + transform.getPosition() : "")
                    .append(player != null ? " held=" + held(player.getInventory().getItemInHand()) : "")
                    .append(interactions != null ? " use=" + interactions.getInteractionId(InteractionType.Use) : "");
            for (ComponentType<EntityStore, ?> type : plugin.getEntityStoreRegistry().getComponentTypes()) {
                Object component = store.getComponent(ref, type);
                if (component != null) {
                    line.append(' ').append(type.getId()).append('=').append(encode(type, component));
                }
            }
            System.out.println(line);
        }
        store.getResource(WorldSpawnData.getResourceType()).getCounts().forEach((key, count) -> System.out.println(
                "Spawn count: environment " + key.get(0) + " " + npcPlugin.getRoleId(key.get(1)) + " " + count));
    }

    /**
     * As a server restart: the plugin shuts down and loses what it registered; its components
     * are saved through their codecs and loaded into new ones, and the plugin loads again.
     */
    private void restart(Store<EntityStore> store) {
        plugin.shutdown();
        plugin.unregisterAll();
        Map<Ref<EntityStore>, Map<String, Object>> saved = new LinkedHashMap<>();
        for (Ref<EntityStore> ref : store.getEntities()) {
            for (ComponentType<EntityStore, ?> type : plugin.getEntityStoreRegistry().getComponentTypes()) {
                Object component = store.removeComponent(ref, type);
                if (component != null) {
                    saved.computeIfAbsent(ref, r -> new LinkedHashMap<>()).put(type.getId(), encode(type, component));
                }
            }
        }
        load(saved);
        System.out.println("Restarted");
    }

    private void load(Map<Ref<EntityStore>, Map<String, Object>> saved) {
        Path dataDirectory = root.resolve("mods").resolve(manifest.get("Group") + "_" + manifest.get("Name"));
        try {
            plugin = (JavaPlugin) Class.forName((String) manifest.get("Main"))
                    .getConstructor(JavaPluginInit.class)
                    .newInstance(new JavaPluginInit(dataDirectory));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + manifest.get("Main"), e);
        }
        plugin.setup();
        Store<EntityStore> store = universe.getDefaultWorld().getEntityStore().getStore();
        for (ComponentType<EntityStore, ?> type : plugin.getEntityStoreRegistry().getComponentTypes()) {
            saved.forEach((ref, components) -> {
                if (components.containsKey(type.getId())) {
                    decodeInto(store, ref, type, components.get(type.getId()));
                }
            });
        }
        plugin.start();
    }

    @SuppressWarnings("unchecked")
    private static <T> Object encode(ComponentType<EntityStore, T> type, Object component) {
        return type.getCodec().encode((T) component);
    }

    private static <T> void decodeInto(Store<EntityStore> store, Ref<EntityStore> ref, ComponentType<EntityStore, T> type,
            Object encoded) {
        store.putComponent(ref, type, type.getCodec().decode(encoded));
    }

    private static String held(ItemStack stack) {
        return stack != null ? stack.toString() : "nothing";
    }

    private static Vector3d position(String[] words, int first) {
        return new Vector3d(Double.parseDouble(words[first]), Double.parseDouble(words[first + 1]),
                Double.parseDouble(words[first + 2]));
    }

    private Ref<EntityStore> player(String name) {
        Ref<EntityStore> ref = players.get(name);
        if (ref == null || !ref.isValid()) {
            throw new IllegalArgumentException("No player " + name);
        }
        return ref;
    }

    private static Ref<EntityStore> entity(Store<EntityStore> store, String number) {
        for (Ref<EntityStore> ref : store.getEntities()) {
            if (("#" + ref.getIndex()).equals(number) || String.valueOf(ref.getIndex()).equals(number)) {
                return ref;
            }
        }
        throw new IllegalArgumentException("No entity " + number);
    }
}
