// Stand-in for the game server's API: only what the plugin calls, doing the plain work.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Encodes an object to its keyed values (its parent's first) and decodes them into a new one. */
public final class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> supplier;
    private final BuilderCodec<? super T> parent;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> supplier, BuilderCodec<? super T> parent, List<Field<T, ?>> fields) {
        this.supplier = supplier;
        this.parent = parent;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(supplier, null);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
        return new Builder<>(supplier, parent);
    }

    public Supplier<T> getSupplier() {
        return supplier;
    }

    @Override
    public Object encode(T value) {
        Map<String, Object> encoded = new LinkedHashMap<>();
        encodeInto(value, encoded);
        return encoded;
    }

    private void encodeInto(T value, Map<String, Object> encoded) {
        if (parent != null) {
            parent.encodeInto(value, encoded);
        }
        for (Field<T, ?> field : fields) {
            field.encodeInto(value, encoded);
        }
    }

    @Override
    public T decode(Object encoded) {
        T value = supplier.get();
        decodeInto((Map<?, ?>) encoded, value);
        return value;
    }

    private void decodeInto(Map<?, ?> encoded, T value) {
        if (parent != null) {
            parent.decodeInto(encoded, value);
        }
        for (Field<T, ?> field : fields) {
            field.decodeInto(encoded, value);
        }
    }

    public static final class Builder<T> {
        private final Supplier<T> supplier;
        private final BuilderCodec<? super T> parent;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> supplier, BuilderCodec<? super T> parent) {
            this.supplier = supplier;
            this.parent = parent;
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(key, setter, getter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(supplier, parent, List.copyOf(fields));
        }
    }

    public static final class FieldBuilder<T, F> {
        private final Builder<T> builder;
        private final Field<T, F> field;

        private FieldBuilder(Builder<T> builder, Field<T, F> field) {
            this.builder = builder;
            this.field = field;
        }

        public Builder<T> add() {
            builder.fields.add(field);
            return builder;
        }
    }

    private static final class Field<T, F> {
        private final KeyedCodec<F> key;
        private final BiConsumer<T, F> setter;
        private final Function<T, F> getter;

        private Field(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            this.key = key;
            this.setter = setter;
            this.getter = getter;
        }

        private void encodeInto(T value, Map<String, Object> encoded) {
            F fieldValue = getter.apply(value);
            if (fieldValue != null) {
                encoded.put(key.getKey(), key.getCodec().encode(fieldValue));
            }
        }

        private void decodeInto(Map<?, ?> encoded, T value) {
            Object fieldValue = encoded.get(key.getKey());
            if (fieldValue != null) {
                setter.accept(value, key.getCodec().decode(fieldValue));
            }
        }
    }
}
