// Stand-in for the host's class net.minecraft.network.syncher.SynchedEntityData (Minecraft/NeoForge are not available here): an entity's synced values by accessor id, copied to its client mirror.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Map<Integer, DataItem<?>> items;

    private SynchedEntityData(Map<Integer, DataItem<?>> items) {
        this.items = items;
    }

    // Ids continue after those of the nearest superclass that defined any, so a class chain never repeats one.
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // The host throws once an id passes 254; here ids have no limit.
        int id = 0;
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            if (ID_COUNTS.containsKey(type)) {
                id = ID_COUNTS.get(type);
                break;
            }
        }
        ID_COUNTS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return ((DataItem<T>) item(accessor)).value;
    }

    /**
     * Unlike the host, set neither compares with the old value nor marks the entry dirty.
     */
    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        ((DataItem<T>) item(accessor)).value = value;
    }

    // Takes every value of the other entity's data, as the client mirror of a server entity.
    public void copyFrom(SynchedEntityData other) {
        other.items.forEach((id, item) -> items.put(id, item.copy()));
    }

    private DataItem<?> item(EntityDataAccessor<?> accessor) {
        return items.get(accessor.id());
    }

    public static class Builder {
        private final Map<Integer, DataItem<?>> items = new TreeMap<>();

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(items);
        }
    }

    private static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        DataItem<T> copy() {
            return new DataItem<>(accessor, accessor.serializer().copy(value));
        }
    }
}
