// Stand-in for the host's class net.minecraft.server.level.ServerLevel (Minecraft/NeoForge are not available here): a server dimension whose time and entities advance each server tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean addFreshEntity(Entity entity) {
        addEntity(entity);
        return true;
    }

    public Iterable<Entity> getAllEntities() {
        return entities();
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    // Day and game time grow by one, then every entity but the players (the server ticks those) ticks.
    public void tick() {
        setGameTime(getGameTime() + 1);
        // Day time always grows here; the host stops it when the doDaylightCycle rule is off.
        setDayTime(getDayTime() + 1);
        for (Entity entity : entities()) {
            if (!(entity instanceof Player) && !entity.isRemoved()) {
                entity.tick();
            }
        }
    }
}
