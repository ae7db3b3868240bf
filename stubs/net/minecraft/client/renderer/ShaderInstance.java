// Stand-in for the host's class net.minecraft.client.renderer.ShaderInstance (Minecraft/NeoForge are not available here): a shader known by its name.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
