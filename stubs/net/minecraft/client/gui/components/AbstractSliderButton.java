// Stand-in for the host's class net.minecraft.client.gui.components.AbstractSliderButton (Minecraft/NeoForge are not available here): a
// slider whose value (0..1) follows the click's x position.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** The knob's 8-pixel width is left out at the ends: x = left + 4 gives 0, x = right - 4 gives 1. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        value = Math.max(0.0, Math.min(1.0, (mouseX - (x + 4)) / (width - 8)));
        // Runs on every click; the game applies only a changed value.
        applyValue();
        updateMessage();
    }
}
