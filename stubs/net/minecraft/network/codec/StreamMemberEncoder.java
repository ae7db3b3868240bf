// Stand-in for the host's class net.minecraft.network.codec.StreamMemberEncoder (Minecraft/NeoForge are not available here): a value that writes itself into a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, T> {
    void encode(T value, B buffer);
}
