// Stand-in for the host's class net.minecraft.network.codec.StreamDecoder (Minecraft/NeoForge are not available here): reads a value from a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, T> {
    T decode(B buffer);
}
