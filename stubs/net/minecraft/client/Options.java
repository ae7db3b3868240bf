// Stand-in for the host's class net.minecraft.client.Options (Minecraft/NeoForge are not available here): the player's settings; render distance 12 chunks.
package net.minecraft.client;

public class Options {
    private final int renderDistance = 12;

    public int getEffectiveRenderDistance() {
        // Always 12 here; the game derives it from the player's setting.
        return renderDistance;
    }
}
