// Stand-in for the host's class net.minecraft.server.MinecraftServer (Minecraft/NeoForge are not available here): the integrated server with an overworld and a nether, ticked by the host.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private int tickCount;

    public MinecraftServer() {
        // Only two levels exist here; the host also makes the End.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public int getTickCount() {
        return tickCount;
    }

    // One server tick: every level (time, then entities), ServerTickEvent.Post, then each player's tick.
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        // NeoForge also posts ServerTickEvent.Pre before the levels tick; only Post is posted
        // here.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerLevel level : levels.values()) {
            players.addAll(level.players());
        }
        for (ServerPlayer player : players) {
            player.tick();
        }
    }
}
