// Stand-in for the host's class com.mojang.blaze3d.platform.InputConstants (Minecraft/NeoForge are not available here): the kinds of input a key mapping can be bound to.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /**
     * Only KEYSYM here; the real enum also has SCANCODE and MOUSE.
     */
    public enum Type {
        KEYSYM
    }
}
