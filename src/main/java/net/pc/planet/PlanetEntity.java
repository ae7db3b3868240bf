/*
 * Defines a planet entity that has no physics and cannot be hit. It carries the planet's visual
 * and orbital settings as synchronized entity data, so the values set on the server reach tracking
 * clients. A PlanetConfig is the single input: applyConfig sanitizes it, copies each field into
 * the synced slots and, for render modes other than 2D, moves the entity to the configured
 * coordinates. Getters read those slots back for rendering and saving. Saving writes each getter
 * under its own tag key. Loading rebuilds a PlanetConfig from those keys, fills absent ones with
 * defaults and passes it through applyConfig, so loaded and freshly configured planets follow the
 * same path. defaultNear builds a starting config in front of a given entity.
 */
package net.pc.planet;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class PlanetEntity extends Entity {
    /**
     * Each accessor gets its id from defineId in declaration order for this class. Every one needs
     * a matching define call in defineSynchedData, and the serializer type must match the value
     * type later passed to set.
     */
    private static final EntityDataAccessor<String> NAME = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> RENDER_MODE = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SYNC_SCOPE = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> REPLACE_SUN = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> REPLACE_MOON = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LAYER_PRIORITY = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SKY_SPIN_3D = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The configured coordinates are kept apart from the entity's live position: a 2D-mode planet
     * is not moved to them, and loading prefers them over any other position key.
     */
    private static final EntityDataAccessor<Float> CONFIG_X = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> CONFIG_Y = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> CONFIG_Z = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Backs getRotationSpeed and is saved under the tag key "Spin".
     */
    private static final EntityDataAccessor<Float> SPIN = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ATMOSPHERE = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ATMOSPHERE_SIZE = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> ATMOSPHERE_COLOR = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> GLOW = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> CORONA = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> CORONA_COLOR = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ELEVATION = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> SUN = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> LIGHT_X = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LIGHT_Y = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> LIGHT_Z = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Holds a 24-bit RGB value, because applyConfig masks off the high byte before storing it.
     */
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> TEXTURE = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> ORBIT_TARGET = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> ORBIT_RADIUS = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORBIT_SPEED = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORBIT_OFFSET = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORBIT_SCALE_X = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORBIT_SCALE_Z = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORBIT_TILT = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> ORBIT_ROTATION = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> FACE_ORBIT_TARGET = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> FACE_ORBIT_OFFSET = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> RINGS = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> RING_COUNT = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> RING_COLOR = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MATERIAL = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> WARP = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> BEND_STRENGTH = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> BEND_COLOR = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.INT);
    /**
     * All per-ring settings travel as one compound built by RingConfigStorage.write and are
     * decoded again on each getRingConfigs call.
     */
    private static final EntityDataAccessor<CompoundTag> RING_CONFIGS = SynchedEntityData.defineId(PlanetEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Plain field, not synced data: it is saved and loaded with the entity, but a client only sees
     * the value set on its own side.
     */
    private boolean solarSystemBody;

    /**
     * These flags start the entity without collision, gravity or frustum culling, and it does not
     * block block placement; tick re-asserts the physics-related ones.
     */
    public PlanetEntity(EntityType<? extends PlanetEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.noCulling = true;
        this.blocksBuilding = false;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(NAME, "Planet");
        builder.define(RENDER_MODE, PlanetConfig.MODE_3D);
        builder.define(SYNC_SCOPE, PlanetConfig.SCOPE_SERVER);
        builder.define(REPLACE_SUN, false);
        builder.define(REPLACE_MOON, false);
        builder.define(LAYER_PRIORITY, 0);
        builder.define(SKY_SPIN_3D, 0.0F);
        builder.define(CONFIG_X, 0.0F);
        builder.define(CONFIG_Y, 120.0F);
        builder.define(CONFIG_Z, 0.0F);
        builder.define(RADIUS, 8.0F);
        builder.define(SPIN, 0.015F);
        builder.define(ATMOSPHERE, 0.35F);
        builder.define(ATMOSPHERE_SIZE, 0.08F);
        builder.define(ATMOSPHERE_COLOR, 0x6FA6FF);
        builder.define(GLOW, 0.25F);
        builder.define(CORONA, 0.0F);
        builder.define(CORONA_COLOR, 0xFFD36A);
        builder.define(ELEVATION, 0.0F);
        builder.define(SUN, false);
        builder.define(LIGHT_X, -0.40F);
        builder.define(LIGHT_Y, 0.5F);
        builder.define(LIGHT_Z, 0.8F);
        builder.define(COLOR, 0xC8BDA5);
        builder.define(TEXTURE, "");
        builder.define(ORBIT_TARGET, "");
        builder.define(ORBIT_RADIUS, 64.0F);
        builder.define(ORBIT_SPEED, 0.01F);
        builder.define(ORBIT_OFFSET, 0.0F);
        builder.define(ORBIT_SCALE_X, 1.0F);
        builder.define(ORBIT_SCALE_Z, 1.0F);
        builder.define(ORBIT_TILT, 0.0F);
        builder.define(ORBIT_ROTATION, 0.0F);
        builder.define(FACE_ORBIT_TARGET, false);
        builder.define(FACE_ORBIT_OFFSET, 0.0F);
        builder.define(RINGS, false);
        builder.define(RING_COUNT, 0);
        builder.define(RING_COLOR, 0xD8C79A);
        builder.define(MATERIAL, PlanetConfig.MATERIAL_SOLID);
        builder.define(WARP, false);
        builder.define(BEND_STRENGTH, 0.0F);
        builder.define(BEND_COLOR, 0x000000);
        // An empty compound means no per-ring settings until applyConfig writes some.
        builder.define(RING_CONFIGS, new CompoundTag());
    }

    @Override
    public void tick() {
        // super.tick runs first; then the no-physics flag, no-gravity and zero velocity are forced
        // again on every tick, so any push or flag change between ticks is undone and the planet
        // never drifts.
        super.tick();
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setDeltaMovement(Vec3.ZERO);
    }

    public void applyConfig(PlanetConfig config) {
        // sanitize runs on the caller's config object before any field is read, so whatever limits
        // it applies are in place before anything is synced.
        config.sanitize();
        entityData.set(NAME, config.name);
        entityData.set(RENDER_MODE, config.renderMode);
        entityData.set(SYNC_SCOPE, config.syncScope);
        entityData.set(REPLACE_SUN, config.replaceSun);
        entityData.set(REPLACE_MOON, config.replaceMoon);
        entityData.set(LAYER_PRIORITY, config.layerPriority);
        // Doubles are narrowed to float for the synced slots. For example, a config.x of
        // 100.123456789 syncs and saves as about 100.12346, so a reload does not return the exact
        // double.
        entityData.set(SKY_SPIN_3D, (float) config.skySpin3d);
        entityData.set(CONFIG_X, (float) config.x);
        entityData.set(CONFIG_Y, (float) config.y);
        entityData.set(CONFIG_Z, (float) config.z);
        entityData.set(RADIUS, (float) config.radius);
        entityData.set(SPIN, (float) config.rotationSpeed);
        entityData.set(ATMOSPHERE, (float) config.atmosphere);
        entityData.set(ATMOSPHERE_SIZE, (float) config.atmosphereSize);
        // Masking keeps only the low 24 RGB bits: 0xFF6FA6FF becomes 0x6FA6FF, so a high byte
        // never reaches clients or the save. The same mask is used for the corona, planet, ring
        // and bend colours.
        entityData.set(ATMOSPHERE_COLOR, config.atmosphereColor & 0xFFFFFF);
        entityData.set(GLOW, (float) config.glow);
        entityData.set(CORONA, (float) config.corona);
        entityData.set(CORONA_COLOR, config.coronaColor & 0xFFFFFF);
        entityData.set(ELEVATION, (float) config.elevation);
        entityData.set(SUN, config.sun);
        entityData.set(LIGHT_X, (float) config.lightX);
        entityData.set(LIGHT_Y, (float) config.lightY);
        entityData.set(LIGHT_Z, (float) config.lightZ);
        entityData.set(COLOR, config.color & 0xFFFFFF);
        entityData.set(TEXTURE, config.texture);
        entityData.set(ORBIT_TARGET, config.orbitTarget);
        entityData.set(ORBIT_RADIUS, (float) config.orbitRadius);
        entityData.set(ORBIT_SPEED, (float) config.orbitSpeed);
        entityData.set(ORBIT_OFFSET, (float) config.orbitOffset);
        entityData.set(ORBIT_SCALE_X, (float) config.orbitScaleX);
        entityData.set(ORBIT_SCALE_Z, (float) config.orbitScaleZ);
        entityData.set(ORBIT_TILT, (float) config.orbitTilt);
        entityData.set(ORBIT_ROTATION, (float) config.orbitRotation);
        entityData.set(FACE_ORBIT_TARGET, config.faceOrbitTarget);
        entityData.set(FACE_ORBIT_OFFSET, (float) config.faceOrbitOffset);
        entityData.set(RINGS, config.rings);
        entityData.set(RING_COUNT, config.ringCount);
        entityData.set(RING_COLOR, config.ringColor & 0xFFFFFF);
        entityData.set(MATERIAL, config.material);
        entityData.set(WARP, config.warp);
        entityData.set(BEND_STRENGTH, (float) config.bendStrength);
        entityData.set(BEND_COLOR, config.bendColor & 0xFFFFFF);
        // The whole ring list is encoded into one compound and set as a single synced value.
        entityData.set(RING_CONFIGS, RingConfigStorage.write(config.ringConfigs));

        // Render mode 1 is positioned elsewhere; every other mode sits at the configured coordinates.
        if (config.renderMode != PlanetConfig.MODE_2D) {
            // The client sets its position directly with moveTo and keeps its current yaw and
            // pitch, while the server goes through teleportTo. Both use the double coordinates
            // from the config, not the float copies just stored.
            if (level().isClientSide) {
                this.moveTo(config.x, config.y, config.z, this.getYRot(), this.getXRot());
            } else {
                this.teleportTo(config.x, config.y, config.z);
            }
        }
    }

    /**
     * Getters read the synced slots, so on a client they return what the server last sent, or the
     * defineSynchedData defaults before that.
     */
    public String getPlanetName() { return entityData.get(NAME); }
    public int getRenderMode() { return entityData.get(RENDER_MODE); }
    public int getSyncScope() { return entityData.get(SYNC_SCOPE); }
    public boolean replacesSun() { return entityData.get(REPLACE_SUN); }
    public boolean replacesMoon() { return entityData.get(REPLACE_MOON); }
    public int getLayerPriority() { return entityData.get(LAYER_PRIORITY); }
    public float getSkySpin3d() { return entityData.get(SKY_SPIN_3D); }
    public float getConfigX() { return entityData.get(CONFIG_X); }
    public float getConfigY() { return entityData.get(CONFIG_Y); }
    public float getConfigZ() { return entityData.get(CONFIG_Z); }
    public float getRadius() { return entityData.get(RADIUS); }
    public float getRotationSpeed() { return entityData.get(SPIN); }
    public float getAtmosphere() { return entityData.get(ATMOSPHERE); }
    public float getAtmosphereSize() { return entityData.get(ATMOSPHERE_SIZE); }
    public int getAtmosphereColor() { return entityData.get(ATMOSPHERE_COLOR); }
    public float getGlow() { return entityData.get(GLOW); }
    public float getCorona() { return entityData.get(CORONA); }
    public int getCoronaColor() { return entityData.get(CORONA_COLOR); }
    public float getElevation() { return entityData.get(ELEVATION); }
    public boolean isSun() { return entityData.get(SUN); }
    public float getLightX() { return entityData.get(LIGHT_X); }
    public float getLightY() { return entityData.get(LIGHT_Y); }
    public float getLightZ() { return entityData.get(LIGHT_Z); }
    public int getPlanetColor() { return entityData.get(COLOR); }
    public String getPlanetTexture() { return entityData.get(TEXTURE); }
    public String getOrbitTarget() { return entityData.get(ORBIT_TARGET); }
    public float getOrbitRadius() { return entityData.get(ORBIT_RADIUS); }
    public float getOrbitSpeed() { return entityData.get(ORBIT_SPEED); }
    public float getOrbitOffset() { return entityData.get(ORBIT_OFFSET); }
    public float getOrbitScaleX() { return entityData.get(ORBIT_SCALE_X); }
    public float getOrbitScaleZ() { return entityData.get(ORBIT_SCALE_Z); }
    public float getOrbitTilt() { return entityData.get(ORBIT_TILT); }
    public float getOrbitRotation() { return entityData.get(ORBIT_ROTATION); }
    public boolean isFaceOrbitTarget() { return entityData.get(FACE_ORBIT_TARGET); }
    public float getFaceOrbitOffset() { return entityData.get(FACE_ORBIT_OFFSET); }
    /**
     * True if either the flag is set or the count is positive, so a count of 2 with the flag off
     * still counts as having rings.
     */
    public boolean hasRings() { return entityData.get(RINGS) || getRingCount() > 0; }
    public int getRingCount() { return entityData.get(RING_COUNT); }
    public int getRingColor() { return entityData.get(RING_COLOR); }
    public int getMaterial() { return entityData.get(MATERIAL); }
    public boolean hasWarp() { return entityData.get(WARP); }
    public float getBendStrength() { return entityData.get(BEND_STRENGTH); }
    public int getBendColor() { return entityData.get(BEND_COLOR); }
    /**
     * Decodes the synced compound on every call, so code that needs the list repeatedly should
     * keep the result.
     */
    public List<RingConfig> getRingConfigs() { return RingConfigStorage.read(entityData.get(RING_CONFIGS)); }
    public boolean isSolarSystemBody() { return solarSystemBody; }
    /**
     * Only changes this side's field; nothing here sends the value to clients.
     */
    public void setSolarSystemBody(boolean solarSystemBody) { this.solarSystemBody = solarSystemBody; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing key reads as false.
        this.solarSystemBody = tag.getBoolean("SolarSystemBody");
        PlanetConfig config = new PlanetConfig();
        config.name = tag.getString("PlanetName");
        // Keys guarded by contains fall back to the same defaults defineSynchedData uses. Keys
        // read without a check, such as Radius, Spin, Atmosphere, LightX to LightZ and Color, come
        // back as 0, false or an empty string when absent.
        config.renderMode = tag.contains("RenderMode") ? tag.getInt("RenderMode") : PlanetConfig.MODE_3D;
        config.syncScope = tag.contains("SyncScope") ? tag.getInt("SyncScope") : PlanetConfig.SCOPE_SERVER;
        config.replaceSun = tag.getBoolean("ReplaceSun");
        config.replaceMoon = tag.getBoolean("ReplaceMoon");
        config.layerPriority = tag.contains("LayerPriority") ? tag.getInt("LayerPriority") : 0;
        config.skySpin3d = tag.contains("SkySpin3d") ? tag.getFloat("SkySpin3d") : 0.0;
        // Position prefers ConfigX, then X, then the entity's current X. For example, a tag
        // holding only X = 10 gives config.x 10; with neither key present the current position is
        // kept, so applyConfig does not move the entity.
        config.x = tag.contains("ConfigX") ? tag.getFloat("ConfigX") : tag.contains("X") ? tag.getFloat("X") : getX();
        config.y = tag.contains("ConfigY") ? tag.getFloat("ConfigY") : tag.contains("Y") ? tag.getFloat("Y") : getY();
        config.z = tag.contains("ConfigZ") ? tag.getFloat("ConfigZ") : tag.contains("Z") ? tag.getFloat("Z") : getZ();
        config.radius = tag.getFloat("Radius");
        config.rotationSpeed = tag.getFloat("Spin");
        config.atmosphere = tag.getFloat("Atmosphere");
        config.atmosphereSize = tag.contains("AtmosphereSize") ? tag.getFloat("AtmosphereSize") : 0.08;
        config.atmosphereColor = tag.contains("AtmosphereColor") ? tag.getInt("AtmosphereColor") : 0x6FA6FF;
        config.glow = tag.contains("Glow") ? tag.getFloat("Glow") : 0.25;
        config.corona = tag.contains("Corona") ? tag.getFloat("Corona") : 0.0;
        config.coronaColor = tag.contains("CoronaColor") ? tag.getInt("CoronaColor") : 0xFFD36A;
        config.elevation = tag.contains("Elevation") ? tag.getFloat("Elevation") : 0.0;
        config.sun = tag.getBoolean("Sun");
        config.lightX = tag.getFloat("LightX");
        config.lightY = tag.getFloat("LightY");
        config.lightZ = tag.getFloat("LightZ");
        config.color = tag.getInt("Color");
        config.texture = tag.getString("Texture");
        config.orbitTarget = tag.getString("OrbitTarget");
        // Orbit values are saved with putDouble though they are synced as float; getDouble reads
        // them back and widens the float without restoring the lost digits.
        config.orbitRadius = tag.contains("OrbitRadius") ? tag.getDouble("OrbitRadius") : 64.0;
        config.orbitSpeed = tag.contains("OrbitSpeed") ? tag.getDouble("OrbitSpeed") : 0.01;
        config.orbitOffset = tag.contains("OrbitOffset") ? tag.getDouble("OrbitOffset") : 0.0;
        config.orbitScaleX = tag.contains("OrbitScaleX") ? tag.getDouble("OrbitScaleX") : 1.0;
        config.orbitScaleZ = tag.contains("OrbitScaleZ") ? tag.getDouble("OrbitScaleZ") : 1.0;
        config.orbitTilt = tag.contains("OrbitTilt") ? tag.getDouble("OrbitTilt") : 0.0;
        config.orbitRotation = tag.contains("OrbitRotation") ? tag.getDouble("OrbitRotation") : 0.0;
        config.faceOrbitTarget = tag.getBoolean("FaceOrbitTarget");
        config.faceOrbitOffset = tag.contains("FaceOrbitOffset") ? tag.getDouble("FaceOrbitOffset") : 0.0;
        config.rings = tag.getBoolean("Rings");
        // Without a RingCount key, the count becomes 1 when Rings reads true and 0 otherwise; for
        // example, Rings=true with no RingCount gives ringCount 1.
        config.ringCount = tag.contains("RingCount") ? tag.getInt("RingCount") : (config.rings ? 1 : 0);
        config.ringColor = tag.contains("RingColor") ? tag.getInt("RingColor") : 0xD8C79A;
        config.material = tag.contains("Material") ? tag.getInt("Material") : PlanetConfig.MATERIAL_SOLID;
        config.warp = tag.getBoolean("Warp");
        config.bendStrength = tag.contains("BendStrength") ? tag.getFloat("BendStrength") : 0.0;
        config.bendColor = tag.contains("BendColor") ? tag.getInt("BendColor") : 0x000000;
        // Ring settings are read from the whole entity tag, the same tag that
        // addAdditionalSaveData writes the ring list into.
        config.ringConfigs = RingConfigStorage.read(tag);
        // Called last, after every field is filled, so sanitizing and positioning see the complete
        // loaded config.
        applyConfig(config);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("PlanetName", getPlanetName());
        tag.putInt("RenderMode", getRenderMode());
        tag.putInt("SyncScope", getSyncScope());
        tag.putBoolean("ReplaceSun", replacesSun());
        tag.putBoolean("ReplaceMoon", replacesMoon());
        tag.putInt("LayerPriority", getLayerPriority());
        tag.putFloat("SkySpin3d", getSkySpin3d());
        tag.putFloat("ConfigX", getConfigX());
        tag.putFloat("ConfigY", getConfigY());
        tag.putFloat("ConfigZ", getConfigZ());
        tag.putFloat("Radius", getRadius());
        tag.putFloat("Spin", getRotationSpeed());
        tag.putFloat("Atmosphere", getAtmosphere());
        tag.putFloat("AtmosphereSize", getAtmosphereSize());
        tag.putInt("AtmosphereColor", getAtmosphereColor());
        tag.putFloat("Glow", getGlow());
        tag.putFloat("Corona", getCorona());
        tag.putInt("CoronaColor", getCoronaColor());
        tag.putFloat("Elevation", getElevation());
        tag.putBoolean("Sun", isSun());
        tag.putFloat("LightX", getLightX());
        tag.putFloat("LightY", getLightY());
        tag.putFloat("LightZ", getLightZ());
        tag.putInt("Color", getPlanetColor());
        tag.putString("Texture", getPlanetTexture());
        tag.putString("OrbitTarget", getOrbitTarget());
        tag.putDouble("OrbitRadius", getOrbitRadius());
        tag.putDouble("OrbitSpeed", getOrbitSpeed());
        tag.putDouble("OrbitOffset", getOrbitOffset());
        tag.putDouble("OrbitScaleX", getOrbitScaleX());
        tag.putDouble("OrbitScaleZ", getOrbitScaleZ());
        tag.putDouble("OrbitTilt", getOrbitTilt());
        tag.putDouble("OrbitRotation", getOrbitRotation());
        tag.putBoolean("FaceOrbitTarget", isFaceOrbitTarget());
        tag.putDouble("FaceOrbitOffset", getFaceOrbitOffset());
        tag.putBoolean("Rings", hasRings());
        tag.putInt("RingCount", getRingCount());
        tag.putInt("RingColor", getRingColor());
        tag.putInt("Material", getMaterial());
        tag.putBoolean("Warp", hasWarp());
        tag.putFloat("BendStrength", getBendStrength());
        tag.putInt("BendColor", getBendColor());
        // RingConfigStorage.write returns a compound. Only its "Rings" list of compounds is taken
        // and put directly into this entity tag under the key "Rings".
        tag.put("Rings", RingConfigStorage.write(getRingConfigs()).getList("Rings", Tag.TAG_COMPOUND));
        tag.putBoolean("SolarSystemBody", solarSystemBody);
    }

    // Culling box spans the planet radius (at least one block) around the entity position.
    @Override
    public AABB getBoundingBoxForCulling() {
        // A radius below 1 is raised to 1. Radius 0.5 at (0, 120, 0) gives a box from 119 to 121
        // in Y; radius 8 gives 112 to 128 in Y.
        double radius = Math.max(1.0D, getRadius());
        return new AABB(
            getX() - radius, getY() - radius, getZ() - radius,
            getX() + radius, getY() + radius, getZ() + radius
        );
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Always true, so distance alone never hides the planet.
        return true;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Reports that no damage was taken, for every source and every amount.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.getType().getDimensions();
    }

    /**
     * Returns a new config placed 32 blocks along the entity's view direction from its eyes, then
     * 12 blocks up. Eyes at (0, 64, 0) looking straight along +Z give (0, 76, 32). The entity is
     * only read, never changed.
     */
    public static PlanetConfig defaultNear(Entity entity) {
        Vec3 look = entity.getLookAngle();
        Vec3 pos = entity.getEyePosition().add(look.scale(32.0D)).add(0.0D, 12.0D, 0.0D);
        PlanetConfig config = new PlanetConfig();
        config.name = "";
        // X and Z are clamped to plus or minus POSITION_LIMIT and Y to plus or minus 4096, so a
        // far-off entity yields a point on the limit rather than past it; for example, a Y of 5000
        // becomes 4096.
        config.x = Mth.clamp(pos.x(), -PlanetConfig.POSITION_LIMIT, PlanetConfig.POSITION_LIMIT);
        config.y = Mth.clamp(pos.y(), -4096.0D, 4096.0D);
        config.z = Mth.clamp(pos.z(), -PlanetConfig.POSITION_LIMIT, PlanetConfig.POSITION_LIMIT);
        // Matches the synced RADIUS default of 8.
        config.radius = 8.0D;
        return config;
    }
}
