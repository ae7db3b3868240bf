// Stand-in for the host's class net.neoforged.api.distmarker.Dist (Minecraft/NeoForge are not available here): the physical side, client or dedicated server.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
