// Stand-in for the host's class net.minecraft.client.renderer.DrawnFrame (a stand-in-only class, the game has none; Minecraft/NeoForge are
// not available here): what the current frame drew - draw calls with their vertices, and strings - for tests to read. Cleared at frame start.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public final class DrawnFrame {
    /** One vertex: position after the pose matrix, ARGB colour, texture coordinates. */
    public record Vertex(float x, float y, float z, int color, float u, float v) {
    }

    /** One draw call: the render type or shader name, its texture (null when none) and its vertices. */
    public record Draw(String layer, ResourceLocation texture, List<Vertex> vertices) {
    }

    public record Text(String text, int x, int y, int color) {
    }

    private static final List<Draw> DRAWS = new ArrayList<>();
    private static final List<Text> TEXTS = new ArrayList<>();

    private DrawnFrame() {
    }

    public static void clear() {
        DRAWS.clear();
        TEXTS.clear();
    }

    public static void draw(String layer, ResourceLocation texture, List<Vertex> vertices) {
        DRAWS.add(new Draw(layer, texture, vertices));
    }

    public static void text(String text, int x, int y, int color) {
        TEXTS.add(new Text(text, x, y, color));
    }

    public static List<Draw> draws() {
        return Collections.unmodifiableList(DRAWS);
    }

    public static List<Vertex> vertices() {
        List<Vertex> all = new ArrayList<>();
        DRAWS.forEach(draw -> all.addAll(draw.vertices()));
        return all;
    }

    public static List<Vertex> vertices(String layer) {
        List<Vertex> all = new ArrayList<>();
        DRAWS.stream().filter(draw -> draw.layer().equals(layer)).forEach(draw -> all.addAll(draw.vertices()));
        return all;
    }

    public static List<Text> texts() {
        return Collections.unmodifiableList(TEXTS);
    }
}
