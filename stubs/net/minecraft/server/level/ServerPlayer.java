// Stand-in for the host's class net.minecraft.server.level.ServerPlayer (Minecraft/NeoForge are not available here): the server's side of the joined player; it can move between levels.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(level);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            level().removeEntity(this);
            setLevel(level);
            level.addEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    // The abilities update reaches this player's client, if it is the one connected here.
    @Override
    public void onUpdateAbilities() {
        // The host sends an abilities packet instead of copying straight into the client player.
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && connection.serverPlayer() == this) {
            Minecraft.getInstance().player.getAbilities().copyFrom(getAbilities());
        }
    }
}
