// Stand-in for the host's class net.minecraft.world.entity.Entity (Minecraft/NeoForge are not available here): a thing in a level with an id, position, look, synced data and save data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps just enough state for positions, looks, synced data and saving, with no collision, physics
 * or removal reasons, so behaviour checked against it may differ in the game.
 */
public abstract class Entity {
    // One counter for every level, server and client alike.
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean noGravity;
    private boolean sprinting;
    private boolean removed;
    public int tickCount;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean blocksBuilding = true;
    public float fallDistance;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void tick() {
        tickCount++;
        if (!deltaMovement.equals(Vec3.ZERO)) {
            setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
        }
    }

    // Writes position, look and UUID, then the entity's own data; load reads them back in the same order.
    public CompoundTag saveWithoutId(CompoundTag tag) {
        CompoundTag pos = new CompoundTag();
        pos.putDouble("X", x);
        pos.putDouble("Y", y);
        pos.putDouble("Z", z);
        tag.put("Pos", pos);
        CompoundTag rotation = new CompoundTag();
        rotation.putFloat("Yaw", yRot);
        rotation.putFloat("Pitch", xRot);
        tag.put("Rotation", rotation);
        tag.putLong("UUIDMost", uuid.getMostSignificantBits());
        tag.putLong("UUIDLeast", uuid.getLeastSignificantBits());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        CompoundTag pos = tag.getCompound("Pos");
        CompoundTag rotation = tag.getCompound("Rotation");
        moveTo(pos.getDouble("X"), pos.getDouble("Y"), pos.getDouble("Z"), rotation.getFloat("Yaw"), rotation.getFloat("Pitch"));
        if (tag.contains("UUIDMost")) {
            uuid = new UUID(tag.getLong("UUIDMost"), tag.getLong("UUIDLeast"));
        }
        readAdditionalSaveData(tag);
    }

    public AABB getBoundingBoxForCulling() {
        EntityDimensions size = type.getDimensions();
        double half = size.width() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + size.height(), z + half);
    }

    /**
     * The range here is the larger of width and height times 64, squared: a 0.6 by 1.8 entity
     * renders below a squared distance of 13271.04; the game uses the bounding box's average edge
     * length and a view-scale factor instead.
     */
    public boolean shouldRenderAtSqrDistance(double distance) {
        EntityDimensions size = type.getDimensions();
        double range = Math.max(size.width(), size.height()) * 64.0D;
        return distance < range * range;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    // (-sin(yaw) cos(pitch), -sin(pitch), cos(yaw) cos(pitch)), angles in degrees.
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * Zero unless a subclass overrides it, where the game derives eye height from the entity's
     * dimensions.
     */
    public float getEyeHeight() {
        return 0.0F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public boolean isRemoved() {
        return removed;
    }

    // Removes the entity from its level for good.
    public void discard() {
        removed = true;
        level.removeEntity(this);
    }
}
