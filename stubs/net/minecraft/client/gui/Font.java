// Stand-in for the host's class net.minecraft.client.gui.Font (Minecraft/NeoForge are not available here): a fixed-advance font with no glyph metrics.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    /** Every glyph advances 6 pixels (5 wide plus 1 of spacing). */
    public int width(String text) {
        // The game sums each glyph's own advance instead.
        return text.length() * 6;
    }
}
