// Stand-in for the host's class net.neoforged.neoforge.event.tick.PlayerTickEvent (Minecraft/NeoForge are not available here): posted on the game bus around each player's tick, on both sides.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class PlayerTickEvent extends PlayerEvent {
    protected PlayerTickEvent(Player player) {
        super(player);
    }

    /**
     * No Pre here, unlike NeoForge.
     */
    public static class Post extends PlayerTickEvent {
        public Post(Player player) {
            super(player);
        }
    }
}
