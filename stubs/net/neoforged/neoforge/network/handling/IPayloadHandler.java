// Stand-in for the host's class net.neoforged.neoforge.network.handling.IPayloadHandler (Minecraft/NeoForge are not available here): handles one received payload.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
