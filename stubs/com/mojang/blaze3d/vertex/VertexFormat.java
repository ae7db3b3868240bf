// Stand-in for the host's class com.mojang.blaze3d.vertex.VertexFormat (Minecraft/NeoForge are not available here): the names of a vertex's elements, and the primitive modes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> elements;

    public VertexFormat(String... elements) {
        this.elements = List.of(elements);
    }

    public boolean contains(String element) {
        return elements.contains(element);
    }

    public enum Mode {
        TRIANGLES,
        QUADS
    }
}
