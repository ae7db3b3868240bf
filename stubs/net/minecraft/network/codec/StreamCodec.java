// Stand-in for the host's class net.minecraft.network.codec.StreamCodec (Minecraft/NeoForge are not available here): writes a value into a buffer and reads it back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V> {
    void encode(B buffer, V value);
}
