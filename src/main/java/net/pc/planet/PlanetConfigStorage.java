/*
 * Converts planet configs to and from Minecraft NBT compound tags. write sanitizes a copy before
 * storing, so the caller's object is left unchanged and stored values are already in range; read
 * fills a fresh config, uses defaults for optional keys, then sanitizes it. Ring data goes through
 * RingConfigStorage both ways under a shared Rings key.
 */
package net.pc.planet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class PlanetConfigStorage {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private PlanetConfigStorage() {
    }

    /**
     * Works on a sanitized copy, so the tag holds derived fields such as ringCount recomputed from
     * the ring list; the rings flag itself is not stored, and read rebuilds it.
     */
    public static CompoundTag write(PlanetConfig config) {
        PlanetConfig copy = config.copy();
        copy.sanitize();

        CompoundTag tag = new CompoundTag();
        tag.putString("Name", copy.name);
        tag.putInt("RenderMode", copy.renderMode);
        tag.putInt("SyncScope", copy.syncScope);
        tag.putBoolean("ReplaceSun", copy.replaceSun);
        tag.putBoolean("ReplaceMoon", copy.replaceMoon);
        tag.putInt("LayerPriority", copy.layerPriority);
        tag.putDouble("SkySpin3d", copy.skySpin3d);
        tag.putDouble("X", copy.x);
        tag.putDouble("Y", copy.y);
        tag.putDouble("Z", copy.z);
        tag.putDouble("Radius", copy.radius);
        // Rotation speed is stored under the key Spin, and read uses the same key.
        tag.putDouble("Spin", copy.rotationSpeed);
        tag.putDouble("Atmosphere", copy.atmosphere);
        tag.putDouble("AtmosphereSize", copy.atmosphereSize);
        tag.putInt("AtmosphereColor", copy.atmosphereColor);
        tag.putDouble("Glow", copy.glow);
        tag.putDouble("Corona", copy.corona);
        tag.putInt("CoronaColor", copy.coronaColor);
        tag.putDouble("Elevation", copy.elevation);
        tag.putBoolean("Sun", copy.sun);
        tag.putDouble("LightX", copy.lightX);
        tag.putDouble("LightY", copy.lightY);
        tag.putDouble("LightZ", copy.lightZ);
        tag.putInt("Color", copy.color);
        tag.putString("Texture", copy.texture);
        tag.putString("OrbitTarget", copy.orbitTarget);
        tag.putDouble("OrbitRadius", copy.orbitRadius);
        tag.putDouble("OrbitSpeed", copy.orbitSpeed);
        tag.putDouble("OrbitOffset", copy.orbitOffset);
        tag.putDouble("OrbitScaleX", copy.orbitScaleX);
        tag.putDouble("OrbitScaleZ", copy.orbitScaleZ);
        tag.putDouble("OrbitTilt", copy.orbitTilt);
        tag.putDouble("OrbitRotation", copy.orbitRotation);
        tag.putBoolean("FaceOrbitTarget", copy.faceOrbitTarget);
        tag.putDouble("FaceOrbitOffset", copy.faceOrbitOffset);
        tag.putInt("RingCount", copy.ringCount);
        tag.putInt("RingColor", copy.ringColor);
        tag.putInt("Material", copy.material);
        tag.putBoolean("Warp", copy.warp);
        tag.putDouble("BendStrength", copy.bendStrength);
        tag.putInt("BendColor", copy.bendColor);
        // Rings go under the same "Rings" key that RingConfigStorage.read looks for.
        tag.put("Rings", RingConfigStorage.write(copy.ringConfigs).getList("Rings", Tag.TAG_COMPOUND));
        return tag;
    }

    /**
     * Keys read behind contains checks fall back to the field defaults; the rest use CompoundTag
     * getters, which give zero, false or an empty string for missing keys, and sanitize then
     * repairs them, so a missing Color reads as 0 and becomes 0xC8BDA5 and a missing Radius reads
     * as 0 and is raised to 0.25.
     */
    public static PlanetConfig read(CompoundTag tag) {
        PlanetConfig config = new PlanetConfig();
        config.name = tag.getString("Name");
        // A tag without RenderMode or SyncScope loads as a 3D planet with server scope.
        config.renderMode = tag.contains("RenderMode") ? tag.getInt("RenderMode") : PlanetConfig.MODE_3D;
        config.syncScope = tag.contains("SyncScope") ? tag.getInt("SyncScope") : PlanetConfig.SCOPE_SERVER;
        config.replaceSun = tag.getBoolean("ReplaceSun");
        config.replaceMoon = tag.getBoolean("ReplaceMoon");
        config.layerPriority = tag.contains("LayerPriority") ? tag.getInt("LayerPriority") : 0;
        config.skySpin3d = tag.contains("SkySpin3d") ? tag.getDouble("SkySpin3d") : 0.0D;
        // A missing position reads as 0, not the field default y of 120.
        config.x = tag.getDouble("X");
        config.y = tag.getDouble("Y");
        config.z = tag.getDouble("Z");
        config.radius = tag.getDouble("Radius");
        config.rotationSpeed = tag.getDouble("Spin");
        config.atmosphere = tag.getDouble("Atmosphere");
        config.atmosphereSize = tag.contains("AtmosphereSize") ? tag.getDouble("AtmosphereSize") : 0.08D;
        config.atmosphereColor = tag.contains("AtmosphereColor") ? tag.getInt("AtmosphereColor") : 0x6FA6FF;
        config.glow = tag.contains("Glow") ? tag.getDouble("Glow") : 0.25D;
        config.corona = tag.contains("Corona") ? tag.getDouble("Corona") : 0.0D;
        config.coronaColor = tag.contains("CoronaColor") ? tag.getInt("CoronaColor") : 0xFFD36A;
        config.elevation = tag.contains("Elevation") ? tag.getDouble("Elevation") : 0.0D;
        config.sun = tag.getBoolean("Sun");
        config.lightX = tag.getDouble("LightX");
        config.lightY = tag.getDouble("LightY");
        config.lightZ = tag.getDouble("LightZ");
        config.color = tag.getInt("Color");
        config.texture = tag.getString("Texture");
        config.orbitTarget = tag.getString("OrbitTarget");
        config.orbitRadius = tag.contains("OrbitRadius") ? tag.getDouble("OrbitRadius") : 64.0D;
        config.orbitSpeed = tag.contains("OrbitSpeed") ? tag.getDouble("OrbitSpeed") : 0.01D;
        config.orbitOffset = tag.contains("OrbitOffset") ? tag.getDouble("OrbitOffset") : 0.0D;
        config.orbitScaleX = tag.contains("OrbitScaleX") ? tag.getDouble("OrbitScaleX") : 1.0D;
        config.orbitScaleZ = tag.contains("OrbitScaleZ") ? tag.getDouble("OrbitScaleZ") : 1.0D;
        config.orbitTilt = tag.contains("OrbitTilt") ? tag.getDouble("OrbitTilt") : 0.0D;
        config.orbitRotation = tag.contains("OrbitRotation") ? tag.getDouble("OrbitRotation") : 0.0D;
        config.faceOrbitTarget = tag.getBoolean("FaceOrbitTarget");
        config.faceOrbitOffset = tag.contains("FaceOrbitOffset") ? tag.getDouble("FaceOrbitOffset") : 0.0D;
        config.ringCount = tag.getInt("RingCount");
        config.ringColor = tag.contains("RingColor") ? tag.getInt("RingColor") : 0xD8C79A;
        config.material = tag.contains("Material") ? tag.getInt("Material") : PlanetConfig.MATERIAL_SOLID;
        config.warp = tag.getBoolean("Warp");
        config.bendStrength = tag.contains("BendStrength") ? tag.getDouble("BendStrength") : 0.0D;
        config.bendColor = tag.contains("BendColor") ? tag.getInt("BendColor") : 0x000000;
        config.ringConfigs = RingConfigStorage.read(tag);
        // rings is set when either a count or an explicit list is present, so sanitize can
        // generate rings from ringCount and ringColor when the list is empty; RingCount 3 with no
        // stored rings yields three generated rings.
        config.rings = config.ringCount > 0 || !config.ringConfigs.isEmpty();
        // Sanitizing last brings values from any tag, including hand-edited ones, within the
        // ranges sanitize enforces.
        config.sanitize();
        return config;
    }
}
