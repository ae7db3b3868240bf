// Stand-in for the host's class net.minecraft.core.registries.BuiltInRegistries (Minecraft/NeoForge are not available here): the game's registries the mod fills.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    /**
     * Never frozen here, unlike the game's built-in registries.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();

    private BuiltInRegistries() {
    }
}
