// Stand-in for the host's class com.mojang.blaze3d.platform.Lighting (Minecraft/NeoForge are not available here): light setups are GL state, so these do nothing.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupForEntityInInventory() {
    }

    public static void setupFor3DItems() {
    }
}
