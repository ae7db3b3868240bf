/*
 * Registers the planet entity type under the planetcraft namespace through a deferred register,
 * and in the same call registers the planet network payloads. register must get the mod event bus,
 * because PLANET.get() only works once the deferred entry has been registered.
 */
package net.pc.planet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PlanetRegistry {
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "planetcraft");

    public static final DeferredHolder<EntityType<?>, EntityType<PlanetEntity>> PLANET = ENTITIES.register(
            "planet",
            () -> EntityType.Builder.of(PlanetEntity::new, MobCategory.MISC)
                    .fireImmune()
                    .sized(1.0F, 1.0F)
                    // Large tracking range so distant planets stay tracked by clients.
                    .clientTrackingRange(4096)
                    .updateInterval(1)
                    .build("planetcraft:planet")
    );

    private PlanetRegistry() {
    }

    public static void register(IEventBus modEventBus) {
        ENTITIES.register(modEventBus);
        PlanetNetwork.register();
    }
}
