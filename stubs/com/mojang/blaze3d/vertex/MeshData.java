// Stand-in for the host's class com.mojang.blaze3d.vertex.MeshData (Minecraft/NeoForge are not available here): the finished vertices of one buffer, ready to draw.
package com.mojang.blaze3d.vertex;

import java.util.List;
import net.minecraft.client.renderer.DrawnFrame;

public record MeshData(VertexFormat.Mode mode, VertexFormat format, List<DrawnFrame.Vertex> vertices) {
}
