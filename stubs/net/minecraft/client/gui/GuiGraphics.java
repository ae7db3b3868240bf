// Stand-in for the host's class net.minecraft.client.gui.GuiGraphics (Minecraft/NeoForge are not available here): records drawn strings in
// DrawnFrame; fills, outlines and scissors draw nothing; flush draws (records) the pending buffers.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.DrawnFrame;
import net.minecraft.client.renderer.MultiBufferSource;

public class GuiGraphics {
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        // Recorded at once; the game batches text into the buffers until flush.
        DrawnFrame.text(text, x, y, color);
        return x + font.width(text);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }
}
