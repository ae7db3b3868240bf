// Stand-in for the host's class net.minecraft.nbt.NbtAccounter (Minecraft/NeoForge are not available here): a byte budget for one NBT read.
package net.minecraft.nbt;

import java.io.IOException;

public class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public void accountBytes(long bytes) throws IOException {
        usage += bytes;
        if (usage > quota) {
            throw new IOException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
        }
    }
}
