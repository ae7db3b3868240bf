// Stand-in for the host's class net.minecraft.network.syncher.EntityDataSerializer (Minecraft/NeoForge are not available here): how a synced value type is copied to the other side.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    // Immutable values are shared; mutable ones (tags) override this with a deep copy.
    default T copy(T value) {
        return value;
    }
}
