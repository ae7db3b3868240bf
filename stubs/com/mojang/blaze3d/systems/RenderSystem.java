// Stand-in for the host's class com.mojang.blaze3d.systems.RenderSystem (Minecraft/NeoForge are not available here): keeps the current shader and shader textures; GL state calls do nothing.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public class RenderSystem {
    private static ShaderInstance shader;
    private static final Map<Integer, ResourceLocation> SHADER_TEXTURES = new HashMap<>();

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        SHADER_TEXTURES.put(unit, texture);
    }

    /**
     * Returns the stored location; the real method returns a GL texture id.
     */
    public static ResourceLocation getShaderTexture(int unit) {
        return SHADER_TEXTURES.get(unit);
    }

    /**
     * Empty here; the real calls set OpenGL state.
     */
    public static void texParameter(int target, int name, int value) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void resetTextureMatrix() {
    }
}
