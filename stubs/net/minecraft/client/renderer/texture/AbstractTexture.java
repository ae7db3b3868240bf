// Stand-in for the host's class net.minecraft.client.renderer.texture.AbstractTexture (Minecraft/NeoForge are not available here): a texture the texture manager can hold and close.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
