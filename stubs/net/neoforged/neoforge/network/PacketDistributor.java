// Stand-in for the host's class net.neoforged.neoforge.network.PacketDistributor (Minecraft/NeoForge are not available here): sends payloads between the client and the in-process server.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class PacketDistributor {
    // From the client; the sender is the server player it is connected as.
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = Minecraft.getInstance().getConnection().serverPlayer();
        // Unlike NeoForge, which sends payloads over the network connection, this stub only queues
        // them in process, so no handler runs until NetworkRegistry.deliverPending is next called.
        NetworkRegistry.send(PacketFlow.SERVERBOUND, sender, payload);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.send(PacketFlow.SERVERBOUND, sender, more);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.send(PacketFlow.CLIENTBOUND, player, payload);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.send(PacketFlow.CLIENTBOUND, player, more);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerLevel level : ServerLifecycleHooks.getCurrentServer().getAllLevels()) {
            sendToPlayersInDimension(level, payload, payloads);
        }
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, payload, payloads);
        }
    }
}
