// Stand-in for the host's class net.minecraft.client.renderer.RenderType (Minecraft/NeoForge are not available here): a named way of drawing, with its vertex format and texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

// All five types the mod uses draw quads.
public record RenderType(String name, VertexFormat format, ResourceLocation texture) {
    private static final RenderType LIGHTNING = new RenderType("lightning", DefaultVertexFormat.POSITION_COLOR, null);
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads", DefaultVertexFormat.POSITION_COLOR, null);

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    /**
     * Each call makes a new record here; the game caches one RenderType per texture.
     */
    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return new RenderType("entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", DefaultVertexFormat.NEW_ENTITY, texture);
    }
}
