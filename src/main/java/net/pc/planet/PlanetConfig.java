/*
 * Holds every tunable setting of one planet as public mutable fields, with ways to build one from
 * an entity or from another config, and a sanitize pass that pulls the fields into valid ranges
 * and settles the rules between them. fromEntity and copy both return new objects whose ring list
 * is a new list of ring.copy() results, so adding or removing rings on the result leaves the
 * source list alone. sanitize clamps numbers, masks colors to 24 bits, turns null or empty strings
 * and black colors into defaults, and finally derives ringCount and rings from the ring list.
 */
package net.pc.planet;

import java.util.ArrayList;
import java.util.List;

public class PlanetConfig {
    /**
     * Bound for the horizontal coordinates x and z and for orbitRadius in sanitize; y uses its own
     * narrower bound of 4096.
     */
    public static final double POSITION_LIMIT = 100000.0D;
    public static final double MIN_RADIUS = 0.25D;
    public static final double MAX_RADIUS = 512.0D;
    /**
     * Material codes; sanitize clamps material into the span from MATERIAL_SOLID to
     * MATERIAL_GHOST, so an out-of-range value lands on the nearest end.
     */
    public static final int MATERIAL_SOLID = 0;
    public static final int MATERIAL_LUMINOUS = 1;
    public static final int MATERIAL_GHOST = 2;
    /**
     * Render mode and sync scope codes; sanitize forces SCOPE_SERVER whenever the mode is MODE_3D.
     */
    public static final int MODE_3D = 0;
    public static final int MODE_2D = 1;
    public static final int SCOPE_SERVER = 0;
    public static final int SCOPE_CLIENT = 1;

    /**
     * Several defaults here, such as atmosphereColor, orbitRadius and ringColor, reappear as the
     * fallback values in PlanetConfigStorage.read and as the replacement colors in sanitize.
     */
    public String name = "Planet";
    public int renderMode = MODE_3D;
    public int syncScope = SCOPE_SERVER;
    public boolean replaceSun = false;
    public boolean replaceMoon = false;
    public int layerPriority = 0;
    public double skySpin3d = 0.0D;
    public double x = 0.0D;
    public double y = 120.0D;
    public double z = 0.0D;
    public double radius = 8.0D;
    public double rotationSpeed = 0.015D;
    public double atmosphere = 0.35D;
    public double atmosphereSize = 0.08D;
    /**
     * Colors are packed as 0xRRGGBB ints; sanitize masks off any higher bits.
     */
    public int atmosphereColor = 0x6FA6FF;
    public double glow = 0.25D;
    public double corona = 0.0D;
    public int coronaColor = 0xFFD36A;
    public double elevation = 0.0D;
    public boolean sun = false;
    public boolean sunLit = false;
    public double lightX = -0.4D;
    public double lightY = 0.5D;
    public double lightZ = 0.8D;
    public int color = 0xC8BDA5;
    public String texture = "";
    public String orbitTarget = "";
    public double orbitRadius = 64.0D;
    public double orbitSpeed = 0.01D;
    public double orbitOffset = 0.0D;
    public double orbitScaleX = 1.0D;
    public double orbitScaleZ = 1.0D;
    public double orbitTilt = 0.0D;
    public double orbitRotation = 0.0D;
    public boolean faceOrbitTarget = false;
    public double faceOrbitOffset = 0.0D;
    public boolean rings = false;
    public int ringCount = 0;
    public int ringColor = 0xD8C79A;
    public int material = MATERIAL_SOLID;
    public boolean warp = false;
    public double bendStrength = 0.0D;
    public int bendColor = 0x000000;
    /**
     * Explicit ring list; when it is empty after nulls are removed, sanitize can generate rings
     * from rings, ringCount and ringColor.
     */
    public List<RingConfig> ringConfigs = new ArrayList<>();

    /**
     * Reads each setting through the entity's getters; the ring list goes through copyRings, so
     * the config owns its own list and null entries are dropped. No sanitize runs here, so values
     * come back exactly as the entity reports them.
     */
    public static PlanetConfig fromEntity(PlanetEntity entity) {
        PlanetConfig config = new PlanetConfig();
        config.name = entity.getPlanetName();
        config.renderMode = entity.getRenderMode();
        config.syncScope = entity.getSyncScope();
        config.replaceSun = entity.replacesSun();
        config.replaceMoon = entity.replacesMoon();
        config.layerPriority = entity.getLayerPriority();
        config.skySpin3d = entity.getSkySpin3d();
        config.x = entity.getConfigX();
        config.y = entity.getConfigY();
        config.z = entity.getConfigZ();
        config.radius = entity.getRadius();
        config.rotationSpeed = entity.getRotationSpeed();
        config.atmosphere = entity.getAtmosphere();
        config.atmosphereSize = entity.getAtmosphereSize();
        config.atmosphereColor = entity.getAtmosphereColor();
        config.glow = entity.getGlow();
        config.corona = entity.getCorona();
        config.coronaColor = entity.getCoronaColor();
        config.elevation = entity.getElevation();
        config.sun = entity.isSun();
        config.lightX = entity.getLightX();
        config.lightY = entity.getLightY();
        config.lightZ = entity.getLightZ();
        config.color = entity.getPlanetColor();
        config.texture = entity.getPlanetTexture();
        config.orbitTarget = entity.getOrbitTarget();
        config.orbitRadius = entity.getOrbitRadius();
        config.orbitSpeed = entity.getOrbitSpeed();
        config.orbitOffset = entity.getOrbitOffset();
        config.orbitScaleX = entity.getOrbitScaleX();
        config.orbitScaleZ = entity.getOrbitScaleZ();
        config.orbitTilt = entity.getOrbitTilt();
        config.orbitRotation = entity.getOrbitRotation();
        config.faceOrbitTarget = entity.isFaceOrbitTarget();
        config.faceOrbitOffset = entity.getFaceOrbitOffset();
        config.rings = entity.hasRings();
        config.ringCount = entity.getRingCount();
        config.ringColor = entity.getRingColor();
        config.material = entity.getMaterial();
        config.warp = entity.hasWarp();
        config.bendStrength = entity.getBendStrength();
        config.bendColor = entity.getBendColor();
        config.ringConfigs = copyRings(entity.getRingConfigs());
        return config;
    }

    /**
     * Field-by-field copy; strings are shared, which is harmless since Java strings are immutable,
     * while ringConfigs becomes a new list of ring.copy() results.
     */
    public PlanetConfig copy() {
        PlanetConfig config = new PlanetConfig();
        config.name = this.name;
        config.renderMode = this.renderMode;
        config.syncScope = this.syncScope;
        config.replaceSun = this.replaceSun;
        config.replaceMoon = this.replaceMoon;
        config.layerPriority = this.layerPriority;
        config.skySpin3d = this.skySpin3d;
        config.x = this.x;
        config.y = this.y;
        config.z = this.z;
        config.radius = this.radius;
        config.rotationSpeed = this.rotationSpeed;
        config.atmosphere = this.atmosphere;
        config.atmosphereSize = this.atmosphereSize;
        config.atmosphereColor = this.atmosphereColor;
        config.glow = this.glow;
        config.corona = this.corona;
        config.coronaColor = this.coronaColor;
        config.elevation = this.elevation;
        config.sun = this.sun;
        config.sunLit = this.sunLit;
        config.lightX = this.lightX;
        config.lightY = this.lightY;
        config.lightZ = this.lightZ;
        config.color = this.color;
        config.texture = this.texture;
        config.orbitTarget = this.orbitTarget;
        config.orbitRadius = this.orbitRadius;
        config.orbitSpeed = this.orbitSpeed;
        config.orbitOffset = this.orbitOffset;
        config.orbitScaleX = this.orbitScaleX;
        config.orbitScaleZ = this.orbitScaleZ;
        config.orbitTilt = this.orbitTilt;
        config.orbitRotation = this.orbitRotation;
        config.faceOrbitTarget = this.faceOrbitTarget;
        config.faceOrbitOffset = this.faceOrbitOffset;
        config.rings = this.rings;
        config.ringCount = this.ringCount;
        config.ringColor = this.ringColor;
        config.material = this.material;
        config.warp = this.warp;
        config.bendStrength = this.bendStrength;
        config.bendColor = this.bendColor;
        config.ringConfigs = copyRings(this.ringConfigs);
        return config;
    }

    /**
     * Repairs fields in place and may be called on any instance. Order matters: the mode checks
     * run before the orbit clamps, so a 2D sun or moon replacement has its orbit reset first and
     * the later orbitSpeed clamp sees 1.0.
     */
    public void sanitize() {
        if (this.name == null || this.name.isBlank()) {
            this.name = "Planet";
        }
        // Names are cut to 32 characters, so a 40-character name keeps only its first 32.
        if (this.name.length() > 32) {
            this.name = this.name.substring(0, 32);
        }
        // The casts lose nothing, because clamp returns either one of these integer bounds or the
        // original int value.
        this.renderMode = (int) clamp(this.renderMode, MODE_3D, MODE_2D);
        this.syncScope = (int) clamp(this.syncScope, SCOPE_SERVER, SCOPE_CLIENT);
        this.layerPriority = (int) clamp(this.layerPriority, -100, 100);
        this.skySpin3d = clamp(this.skySpin3d, -2.0D, 2.0D);
        // Only 2D planets may keep a client sync scope.
        if (this.renderMode == MODE_3D) {
            this.syncScope = SCOPE_SERVER;
        }
        // Sun and moon replacement apply only in 2D; if both are set, sun wins and moon is
        // cleared. A replacing body gets a fixed orbit with no target, speed 1.0, unit scale and
        // no offset, tilt or rotation, while orbitRadius is left as it was.
        if (this.renderMode == MODE_3D) {
            this.replaceSun = false;
            this.replaceMoon = false;
        } else if (this.replaceSun || this.replaceMoon) {
            if (this.replaceSun) {
                this.replaceMoon = false;
            }
            this.orbitTarget = "";
            this.orbitSpeed = 1.0D;
            this.orbitOffset = 0.0D;
            this.orbitScaleX = 1.0D;
            this.orbitScaleZ = 1.0D;
            this.orbitTilt = 0.0D;
            this.orbitRotation = 0.0D;
        }
        this.x = clamp(this.x, -POSITION_LIMIT, POSITION_LIMIT);
        this.y = clamp(this.y, -4096.0D, 4096.0D);
        this.z = clamp(this.z, -POSITION_LIMIT, POSITION_LIMIT);
        this.radius = clamp(this.radius, MIN_RADIUS, MAX_RADIUS);
        this.rotationSpeed = clamp(this.rotationSpeed, -2.0D, 2.0D);
        this.atmosphere = clamp(this.atmosphere, 0.0D, 1.0D);
        this.atmosphereSize = clamp(this.atmosphereSize, 0.01D, 1.0D);
        this.atmosphereColor &= 0xFFFFFF;
        // Black after masking counts as unset and falls back to the default, so 0xFF000000 masks
        // to 0 and becomes 0x6FA6FF.
        if (this.atmosphereColor == 0) {
            this.atmosphereColor = 0x6FA6FF;
        }
        this.glow = clamp(this.glow, 0.0D, 5.0D);
        this.corona = clamp(this.corona, 0.0D, 1.0D);
        this.coronaColor &= 0xFFFFFF;
        if (this.coronaColor == 0) {
            this.coronaColor = 0xFFD36A;
        }
        this.elevation = clamp(this.elevation, 0.0D, 0.5D);
        this.lightX = clamp(this.lightX, -1.0D, 1.0D);
        this.lightY = clamp(this.lightY, -1.0D, 1.0D);
        this.lightZ = clamp(this.lightZ, -1.0D, 1.0D);
        this.color &= 0xFFFFFF;
        if (this.color == 0) {
            this.color = 0xC8BDA5;
        }
        // Null becomes empty before trim so the trim call cannot throw; the trimmed texture is
        // then limited to 128 characters.
        if (this.texture == null) {
            this.texture = "";
        }
        this.texture = this.texture.trim();
        if (this.texture.length() > 128) {
            this.texture = this.texture.substring(0, 128);
        }
        if (this.orbitTarget == null) {
            this.orbitTarget = "";
        }
        this.orbitTarget = this.orbitTarget.trim();
        if (this.orbitTarget.length() > 32) {
            this.orbitTarget = this.orbitTarget.substring(0, 32);
        }
        // A planet may not orbit itself; the comparison ignores case and runs after both strings
        // are trimmed or cut, so name Earth with target earth clears the target.
        if (this.orbitTarget.equalsIgnoreCase(this.name)) {
            this.orbitTarget = "";
        }
        this.orbitRadius = clamp(this.orbitRadius, 0.0D, POSITION_LIMIT);
        // 2D planets allow orbit speeds up to 64 in magnitude, 3D ones only up to 1; a speed of 5
        // stays 5 in 2D and becomes 1 in 3D.
        final double maxOrbitSpeed = this.renderMode == MODE_2D ? 64.0D : 1.0D;
        this.orbitSpeed = clamp(this.orbitSpeed, -maxOrbitSpeed, maxOrbitSpeed);
        // Offsets are bounded to plus or minus two pi, tilt and rotation below to plus or minus
        // pi.
        this.orbitOffset = clamp(this.orbitOffset, -Math.PI * 2.0D, Math.PI * 2.0D);
        this.orbitScaleX = clamp(this.orbitScaleX, 0.05D, 8.0D);
        this.orbitScaleZ = clamp(this.orbitScaleZ, 0.05D, 8.0D);
        this.orbitTilt = clamp(this.orbitTilt, -Math.PI, Math.PI);
        this.orbitRotation = clamp(this.orbitRotation, -Math.PI, Math.PI);
        this.faceOrbitOffset = clamp(this.faceOrbitOffset, -Math.PI * 2.0D, Math.PI * 2.0D);
        this.ringColor &= 0xFFFFFF;
        if (this.ringColor == 0) {
            this.ringColor = 0xD8C79A;
        }
        this.material = (int) clamp(this.material, MATERIAL_SOLID, MATERIAL_GHOST);
        this.bendStrength = clamp(this.bendStrength, 0.0D, 20.0D);
        // Unlike the other colors, bendColor keeps black, since its default is 0.
        this.bendColor &= 0xFFFFFF;

        if (this.ringConfigs == null) {
            this.ringConfigs = new ArrayList<>();
        }
        // Null rings are removed before the emptiness check, so a list holding only nulls counts
        // as empty.
        this.ringConfigs.removeIf(ring -> ring == null);
        // With no explicit rings but rings on, up to six rings are generated, each further out,
        // wider and brighter; ring i sits at offset 0.32 + 0.22i with width 0.10 + 0.025i, so the
        // third ring (i = 2) gets offset 0.76 and width 0.15.
        final int requestedRingCount = (int) clamp(this.ringCount, 0, 6);
        if (this.ringConfigs.isEmpty() && this.rings && requestedRingCount > 0) {
            for (int i = 0; i < requestedRingCount; i++) {
                final RingConfig ring = new RingConfig();
                ring.radiusOffset = 0.32D + i * 0.22D;
                ring.width = 0.10D + i * 0.025D;
                ring.color = ringShade(this.ringColor, i);
                this.ringConfigs.add(ring);
            }
        }
        // Each ring then checks its own fields through RingConfig.sanitize.
        for (RingConfig ring : this.ringConfigs) {
            ring.sanitize();
        }
        // Both values come from the final list, so an explicit list overrides any ringCount that
        // was set, and rings turns off when the list is empty.
        this.ringCount = this.ringConfigs.size();
        this.rings = this.ringCount > 0;
    }

    /**
     * Returns min for values below the range, max for values above, and the value itself
     * otherwise.
     */
    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Skips null entries; a null input gives an empty list rather than null, so callers never see
     * a null ringConfigs.
     */
    private static List<RingConfig> copyRings(final List<RingConfig> rings) {
        List<RingConfig> copy = new ArrayList<>();
        if (rings == null) {
            return copy;
        }
        for (RingConfig ring : rings) {
            if (ring != null) {
                copy.add(ring.copy());
            }
        }
        return copy;
    }

    /**
     * Scales each 8-bit channel by 0.82 + 0.08 × ring and caps it at 255; channel 0xD8 (216) gives
     * 216 × 0.82 = 177.12, truncated to 177, for ring 0, and 216 × 1.06 = 228.96, truncated to
     * 228, for ring 3.
     */
    private static int ringShade(int color, int ring) {
        double factor = 0.82D + ring * 0.08D;
        int r = (int) clamp(((color >> 16) & 0xFF) * factor, 0.0D, 255.0D);
        int g = (int) clamp(((color >> 8) & 0xFF) * factor, 0.0D, 255.0D);
        int b = (int) clamp((color & 0xFF) * factor, 0.0D, 255.0D);
        return (r << 16) | (g << 8) | b;
    }
}
