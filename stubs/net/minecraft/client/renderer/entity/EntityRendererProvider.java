// Stand-in for the host's class net.minecraft.client.renderer.entity.EntityRendererProvider (Minecraft/NeoForge are not available here): makes an entity renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        public Context() {
        }
    }
}
