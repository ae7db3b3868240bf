// Stand-in for the host's class net.minecraft.core.Registry (Minecraft/NeoForge are not available here): entries of one kind by id.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    void register(ResourceLocation id, T value);

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    Set<ResourceLocation> keySet();
}
