/*
 * One network payload carrying a single chunk of a planet texture's bytes, together with its id,
 * display name, total size and chunk position. The buffer constructor reads fields in the same
 * order write sends them, with bounded reads on the id, name and chunk data; valid() checks the
 * remaining ranges after decoding.
 */
package net.pc.planet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlanetTexturePayload(
        String texture,
        String name,
        int totalSize,
        int chunkIndex,
        int chunkCount,
        byte[] data
) implements CustomPacketPayload {
    /**
     * Upload cap of 24 MiB; PlanetTextureLibrary keeps no share bytes for larger import files.
     */
    public static final int MAX_TEXTURE_BYTES = 24 * 1024 * 1024;
    /**
     * 64 KiB per chunk, so a texture at the 24 MiB cap needs 384 chunks.
     */
    public static final int MAX_CHUNK_BYTES = 64 * 1024;
    public static final int MAX_TEXTURE_ID_LENGTH = 160;
    public static final int MAX_NAME_LENGTH = 80;

    public static final CustomPacketPayload.Type<PlanetTexturePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("planetcraft", "planet_texture")
    );

    public static final StreamCodec<FriendlyByteBuf, PlanetTexturePayload> STREAM_CODEC = CustomPacketPayload.codec(
            PlanetTexturePayload::write,
            PlanetTexturePayload::new
    );

    /**
     * The length limits reject an oversize id, name or chunk while decoding.
     */
    public PlanetTexturePayload(FriendlyByteBuf buffer) {
        this(
                buffer.readUtf(MAX_TEXTURE_ID_LENGTH),
                buffer.readUtf(MAX_NAME_LENGTH),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readByteArray(MAX_CHUNK_BYTES)
        );
    }

    public static PlanetTexturePayload chunk(String texture, String name, int totalSize, int chunkIndex, int chunkCount, byte[] data) {
        return new PlanetTexturePayload(texture, name, totalSize, chunkIndex, chunkCount, data);
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeUtf(texture, MAX_TEXTURE_ID_LENGTH);
        buffer.writeUtf(name, MAX_NAME_LENGTH);
        buffer.writeInt(totalSize);
        buffer.writeInt(chunkIndex);
        buffer.writeInt(chunkCount);
        buffer.writeByteArray(data);
    }

    /**
     * Requires a non-blank id and name within their limits, a total of 1 to MAX_TEXTURE_BYTES, an
     * index inside the chunk count and 1 to MAX_CHUNK_BYTES of data.
     */
    public boolean valid() {
        if (texture == null || texture.isBlank() || texture.length() > MAX_TEXTURE_ID_LENGTH) {
            return false;
        }
        if (name == null || name.isBlank() || name.length() > MAX_NAME_LENGTH) {
            return false;
        }
        if (totalSize <= 0 || totalSize > MAX_TEXTURE_BYTES) {
            return false;
        }
        // Every chunk carries at least one byte, so a texture never has more chunks than bytes.
        if (chunkCount <= 0 || chunkCount > totalSize || chunkIndex < 0 || chunkIndex >= chunkCount) {
            return false;
        }
        return data != null && data.length > 0 && data.length <= MAX_CHUNK_BYTES;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
