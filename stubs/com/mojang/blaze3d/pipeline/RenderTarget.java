// Stand-in for the host's class com.mojang.blaze3d.pipeline.RenderTarget (Minecraft/NeoForge are not available here): a frame buffer of the window's size; binding draws nothing.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width = 1920;
    public int height = 1080;

    public void bindWrite(boolean setViewport) {
    }
}
