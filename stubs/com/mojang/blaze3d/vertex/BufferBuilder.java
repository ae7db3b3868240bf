// Stand-in for the host's class com.mojang.blaze3d.vertex.BufferBuilder (Minecraft/NeoForge are not available here): collects vertices (position through the given matrix, colour, uv) until built.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.DrawnFrame;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final List<Pending> vertices = new ArrayList<>();
    private Pending last;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        last = new Pending(pose.transformPosition(x, y, z, new Vector3f()));
        vertices.add(last);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        last.color = argb;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return setColor(alpha << 24 | red << 16 | green << 8 | blue);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        last.u = u;
        last.v = v;
        return this;
    }

    /**
     * Overlay, light and normal are dropped, even for formats that have them; the real builder
     * writes them.
     */
    @Override
    public VertexConsumer setOverlay(int overlay) {
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    /** The vertices added so far, or null when there are none; the builder is emptied. */
    public MeshData build() {
        if (vertices.isEmpty()) {
            return null;
        }
        List<DrawnFrame.Vertex> built = new ArrayList<>();
        for (Pending p : vertices) {
            built.add(new DrawnFrame.Vertex(p.position.x, p.position.y, p.position.z, p.color, p.u, p.v));
        }
        vertices.clear();
        last = null;
        return new MeshData(mode, format, List.copyOf(built));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }

    private static final class Pending {
        final Vector3f position;
        /**
         * Unset colour stays white and uv zero, where the real builder throws for missing elements
         * of the format.
         */
        int color = 0xFFFFFFFF;
        float u;
        float v;

        Pending(Vector3f position) {
            this.position = position;
        }
    }
}
