// Stand-in for the host's class net.minecraft.nbt.NbtIo (Minecraft/NeoForge are not available here): gzip files in the binary NBT layout (root: type 10, name "", payload).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            output.writeByte(Tag.TAG_COMPOUND);
            output.writeUTF("");
            tag.write(output);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream file = Files.newInputStream(path);
             DataInputStream input = new DataInputStream(new CountingInputStream(new BufferedInputStream(new GZIPInputStream(file)), accounter))) {
            if (input.readByte() != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a named compound tag");
            }
            input.readUTF();
            return (CompoundTag) readPayload(Tag.TAG_COMPOUND, input);
        }
    }

    /**
     * Tag types 2, 7, 11 and 12 (short, byte array, int array, long array), which the game's NbtIo
     * reads, fall to the default branch and throw IOException in this stub.
     */
    private static Tag readPayload(byte type, DataInput input) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE:
                return new ByteTag(input.readByte());
            case Tag.TAG_INT:
                return new IntTag(input.readInt());
            case Tag.TAG_LONG:
                return new LongTag(input.readLong());
            case Tag.TAG_FLOAT:
                return new FloatTag(input.readFloat());
            case Tag.TAG_DOUBLE:
                return new DoubleTag(input.readDouble());
            case Tag.TAG_STRING:
                return new StringTag(input.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int count = input.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) {
                    list.add(readPayload(elementType, input));
                }
                return list;
            }
            // No nesting depth is counted here, so deeply nested lists or compounds recurse until
            // the stack runs out; the game's NbtAccounter caps the depth at 512.
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte entryType = input.readByte(); entryType != Tag.TAG_END; entryType = input.readByte()) {
                    String name = input.readUTF();
                    compound.put(name, readPayload(entryType, input));
                }
                return compound;
            }
            default:
                throw new IOException("Unsupported NBT tag type " + type);
        }
    }

    // Charges every byte taken from the decompressed stream to the accounter.
    private static final class CountingInputStream extends FilterInputStream {
        private final NbtAccounter accounter;

        CountingInputStream(InputStream input, NbtAccounter accounter) {
            super(input);
            this.accounter = accounter;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) {
                accounter.accountBytes(1);
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            if (count > 0) {
                accounter.accountBytes(count);
            }
            return count;
        }
    }
}
