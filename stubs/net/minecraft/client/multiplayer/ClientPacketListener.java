// Stand-in for the host's class net.minecraft.client.multiplayer.ClientPacketListener (Minecraft/NeoForge are not available here): the client's end of its connection to the in-process server.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final Connection connection;
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(Connection connection, ServerPlayer serverPlayer) {
        this.connection = connection;
        this.serverPlayer = serverPlayer;
    }

    public Connection getConnection() {
        return connection;
    }

    // The server's player at the other end: the sender of everything this client sends.
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }
}
