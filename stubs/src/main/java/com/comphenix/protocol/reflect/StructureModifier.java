// Stand-in for ProtocolLib's StructureModifier, whose real class needs the game's classes as soon as
// it loads: reads and writes the fields of one packet object by their index among the fields of a
// type. Only the members that SideGate and the plain server call; the real jar supplies the rest of
// ProtocolLib.
package com.comphenix.protocol.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class StructureModifier<T> {

    private final List<Field> fields;
    private final Object target;

    public StructureModifier(final Class<?> targetType) {
        this(instanceFields(targetType), null);
    }

    private StructureModifier(final List<Field> fields, final Object target) {
        this.fields = fields;
        this.target = target;
    }

    private static List<Field> instanceFields(final Class<?> type) {
        final List<Field> fields = new ArrayList<>();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (final Field field : current.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    public StructureModifier<T> withTarget(final Object newTarget) {
        return new StructureModifier<>(fields, newTarget);
    }

    /** The fields whose declared type is the given one. */
    public <R> StructureModifier<R> withType(final Class<?> fieldType) {
        final List<Field> matching = new ArrayList<>();
        for (final Field field : fields) {
            if (field.getType() == fieldType) {
                matching.add(field);
            }
        }
        return new StructureModifier<>(matching, target);
    }

    public int size() {
        return fields.size();
    }

    @SuppressWarnings("unchecked")
    public T read(final int index) {
        try {
            // An index out of range throws IndexOutOfBoundsException here, and an inaccessible
            // field throws IllegalStateException. ProtocolLib's read reports both as its
            // FieldAccessException.
            return (T) fields.get(index).get(target);
        } catch (final IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Null when there is no field at that index. */
    public T readSafely(final int index) {
        return index >= 0 && index < fields.size() ? read(index) : null;
    }

    public StructureModifier<T> write(final int index, final T value) {
        try {
            fields.get(index).set(target, value);
            return this;
        } catch (final IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Writes nothing when there is no field at that index. */
    public StructureModifier<T> writeSafely(final int index, final T value) {
        return index >= 0 && index < fields.size() ? write(index, value) : this;
    }
}
