// Stand-in for the host's class net.minecraft.client.multiplayer.ClientLevel (Minecraft/NeoForge are not available here): the client's copy of the player's dimension, filled by the host's mirror.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities();
    }
}
