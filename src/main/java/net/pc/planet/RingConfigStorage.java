/*
 * Converts ring lists to and from a compound tag with a single "Rings" list of per-ring compounds.
 * Both directions pass through sanitize, so written tags and read rings always hold clamped
 * values. write and read use the same key names, so a list written by write reads back as equal
 * rings.
 */
package net.pc.planet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class RingConfigStorage {
    private RingConfigStorage() {
    }

    /**
     * A null list or null entries produce no entries; the result always contains a "Rings" list,
     * possibly empty.
     */
    public static CompoundTag write(List<RingConfig> rings) {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        if (rings != null) {
            for (RingConfig ring : rings) {
                if (ring == null) {
                    continue;
                }
                // Sanitizing a copy keeps the caller's ring unchanged while storing clamped
                // values.
                RingConfig copy = ring.copy();
                copy.sanitize();
                CompoundTag tag = new CompoundTag();
                tag.putInt("Style", copy.style);
                tag.putInt("Material", copy.material);
                tag.putInt("Color", copy.color);
                tag.putDouble("Glow", copy.glow);
                tag.putDouble("RadiusOffset", copy.radiusOffset);
                tag.putDouble("Width", copy.width);
                tag.putDouble("ScaleX", copy.scaleX);
                tag.putDouble("ScaleZ", copy.scaleZ);
                tag.putDouble("Tilt", copy.tilt);
                tag.putDouble("Rotation", copy.rotation);
                tag.putDouble("Speed", copy.speed);
                list.add(tag);
            }
        }
        root.put("Rings", list);
        return root;
    }

    /**
     * Returns an empty mutable list for a null root or one without "Rings".
     */
    public static List<RingConfig> read(CompoundTag root) {
        List<RingConfig> rings = new ArrayList<>();
        if (root == null || !root.contains("Rings")) {
            return rings;
        }
        // Entries of any type other than compound are not returned by getList.
        ListTag list = root.getList("Rings", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            RingConfig ring = new RingConfig();
            // Missing keys read as 0, which sanitize then fixes: width 0 becomes 0.01, both scales
            // 0 become 0.1 and color 0 becomes the default color.
            ring.style = tag.getInt("Style");
            ring.material = tag.getInt("Material");
            ring.color = tag.getInt("Color");
            ring.glow = tag.getDouble("Glow");
            ring.radiusOffset = tag.getDouble("RadiusOffset");
            ring.width = tag.getDouble("Width");
            ring.scaleX = tag.getDouble("ScaleX");
            ring.scaleZ = tag.getDouble("ScaleZ");
            ring.tilt = tag.getDouble("Tilt");
            ring.rotation = tag.getDouble("Rotation");
            ring.speed = tag.getDouble("Speed");
            ring.sanitize();
            rings.add(ring);
        }
        return rings;
    }
}
