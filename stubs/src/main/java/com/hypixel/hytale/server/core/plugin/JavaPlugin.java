// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.TypeRegistryCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A plugin as the server runs it: setup, then start, then shutdown. What it registers is kept so
 * that the server can drop it again.
 */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();
    private final List<Runnable> codecRegistrations = new ArrayList<>();

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public <T> CodecRegistry<T> getCodecRegistry(TypeRegistryCodec<T> codec) {
        return (type, typeClass, typeCodec) -> {
            codec.register(type, typeClass, typeCodec);
            codecRegistrations.add(() -> codec.unregister(type));
        };
    }

    /** Drops the systems, listeners and codecs that this plugin registered. */
    void unregisterAll() {
        entityStoreRegistry.systems.forEach(Universe.get().getDefaultWorld()::removeSystem);
        EventRegistry.LISTENERS.removeAll(eventRegistry.listeners);
        codecRegistrations.forEach(Runnable::run);
    }

    public interface CodecRegistry<T> {
        void register(String type, Class<? extends T> typeClass, Codec<? extends T> codec);
    }

    public static final class EntityStoreRegistry {
        private final List<ComponentType<EntityStore, ?>> componentTypes = new ArrayList<>();
        private final List<EntityTickingSystem<EntityStore>> systems = new ArrayList<>();

        public <T> ComponentType<EntityStore, T> registerComponent(Class<T> type, String id, BuilderCodec<T> codec) {
            ComponentType<EntityStore, T> componentType = new ComponentType<>(id, codec.getSupplier(), codec);
            componentTypes.add(componentType);
            return componentType;
        }

        public void registerSystem(EntityTickingSystem<EntityStore> system) {
            systems.add(system);
            Universe.get().getDefaultWorld().addSystem(system);
        }

        public List<ComponentType<EntityStore, ?>> getComponentTypes() {
            return componentTypes;
        }
    }

    public static final class EventRegistry {
        private static final List<Listener<?>> LISTENERS = new CopyOnWriteArrayList<>();
        private final List<Listener<?>> listeners = new ArrayList<>();

        public <E> void registerGlobal(Class<E> eventClass, Consumer<E> listener) {
            Listener<E> registered = new Listener<>(eventClass, listener);
            listeners.add(registered);
            LISTENERS.add(registered);
        }

        /** Hands the event to every listener registered for its class. */
        public static void dispatch(Object event) {
            for (Listener<?> listener : LISTENERS) {
                listener.offer(event);
            }
        }

        private static final class Listener<E> {
            private final Class<E> eventClass;
            private final Consumer<E> consumer;

            private Listener(Class<E> eventClass, Consumer<E> consumer) {
                this.eventClass = eventClass;
                this.consumer = consumer;
            }

            private void offer(Object event) {
                if (eventClass.isInstance(event)) {
                    consumer.accept(eventClass.cast(event));
                }
            }
        }
    }
}
