// Stand-in for the host's class net.minecraft.client.renderer.texture.OverlayTexture (Minecraft/NeoForge are not available here): the packed "no overlay" value.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    // u = 0 in the low 16 bits, v = 10 in the high 16 bits.
    public static final int NO_OVERLAY = 10 << 16;
}
