// Stand-in for the host's class net.minecraft.world.level.Level (Minecraft/NeoForge are not available here): one dimension's time, entities and the few solid blocks the host places.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level {
    private static final ResourceLocation DIMENSION_REGISTRY = ResourceLocation.fromNamespaceAndPath("minecraft", "dimension");
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Set<BlockKey> solidBlocks = new HashSet<>();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    // 0 at day time 6000 (noon), 0.5 at 18000 (midnight).
    public float getTimeOfDay(float partialTick) {
        double raw = dayTime / 24000.0D - 0.25D;
        double d = raw - Math.floor(raw);
        double e = 0.5D - Math.cos(d * Math.PI) / 2.0D;
        return (float) ((d * 2.0D + e) / 3.0D);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    // A copy, so entities may be added or removed while it is walked.
    public Iterable<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getId(), entity);
    }

    public void setBlock(int x, int y, int z, boolean solid) {
        if (solid) {
            solidBlocks.add(new BlockKey(x, y, z));
        } else {
            solidBlocks.remove(new BlockKey(x, y, z));
        }
    }

    public boolean isSolid(int x, int y, int z) {
        return solidBlocks.contains(new BlockKey(x, y, z));
    }

    // Walks the block cells along the ray in order and stops in the first solid one.
    public BlockHitResult clip(ClipContext context) {
        // Minecraft's clip tests each block's collision or outline shape, and fluids, as the
        // ClipContext asks. This stub ignores those options and counts only cells marked solid by
        // setBlock, each as a full cube. Its result also carries no block position or face.
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = dx == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dx);
        double deltaY = dy == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dy);
        double deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : 1.0D / Math.abs(dz);
        double nextX = stepX == 0 ? Double.POSITIVE_INFINITY : deltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double nextY = stepY == 0 ? Double.POSITIVE_INFINITY : deltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double nextZ = stepZ == 0 ? Double.POSITIVE_INFINITY : deltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        double t = 0.0D;
        while (!solidBlocks.isEmpty() && t <= 1.0D) {
            if (isSolid(x, y, z)) {
                return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), HitResult.Type.BLOCK);
            }
            if (nextX <= nextY && nextX <= nextZ) {
                t = nextX;
                nextX += deltaX;
                x += stepX;
            } else if (nextY <= nextZ) {
                t = nextY;
                nextY += deltaY;
                y += stepY;
            } else {
                t = nextZ;
                nextZ += deltaZ;
                z += stepZ;
            }
        }
        return new BlockHitResult(to, HitResult.Type.MISS);
    }

    private record BlockKey(int x, int y, int z) {
    }
}
