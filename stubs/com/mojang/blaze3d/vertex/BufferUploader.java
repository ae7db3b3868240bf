// Stand-in for the host's class com.mojang.blaze3d.vertex.BufferUploader (Minecraft/NeoForge are not available here): "draws" a mesh by recording it in DrawnFrame under the current shader.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.DrawnFrame;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        // Only a format with texture coordinates samples the shader's texture 0.
        DrawnFrame.draw(RenderSystem.getShader().getName(),
                mesh.format().contains("UV0") ? RenderSystem.getShaderTexture(0) : null, mesh.vertices());
    }
}
