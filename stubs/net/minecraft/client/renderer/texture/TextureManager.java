// Stand-in for the host's class net.minecraft.client.renderer.texture.TextureManager (Minecraft/NeoForge are not available here): registered textures by location, until released.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(ResourceLocation location) {
        AbstractTexture old = textures.remove(location);
        if (old != null) {
            old.close();
        }
    }

    /** The texture registered under the location, or null when none is. */
    public AbstractTexture getTexture(ResourceLocation location) {
        // Null when absent here; the game instead loads the location as a SimpleTexture.
        return textures.get(location);
    }
}
