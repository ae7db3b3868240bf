// Stand-in for the host's class net.minecraft.network.ConnectionProtocol (Minecraft/NeoForge are not available here): the protocol phase of a connection.
package net.minecraft.network;

public enum ConnectionProtocol {
    PLAY
}
