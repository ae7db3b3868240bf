// Stand-in for the host's class net.minecraft.client.renderer.MultiBufferSource (Minecraft/NeoForge are not available here): one buffer per render type; BufferSource draws (records) them at endBatch.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type, t -> new BufferBuilder(VertexFormat.Mode.QUADS, t.format()));
        }

        /** Draws every pending buffer in the order its type was first asked for. */
        public void endBatch() {
            pending.forEach((type, builder) -> {
                MeshData mesh = builder.build();
                if (mesh != null) {
                    DrawnFrame.draw(type.name(), type.texture(), mesh.vertices());
                }
            });
            pending.clear();
        }
    }
}
