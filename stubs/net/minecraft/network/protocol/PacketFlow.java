// Stand-in for the host's class net.minecraft.network.protocol.PacketFlow (Minecraft/NeoForge are not available here): the direction a packet travels.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
