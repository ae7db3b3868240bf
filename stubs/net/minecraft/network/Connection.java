// Stand-in for the host's class net.minecraft.network.Connection (Minecraft/NeoForge are not available here): the client's link to the server, only passed around as a handle.
package net.minecraft.network;

public class Connection {
}
