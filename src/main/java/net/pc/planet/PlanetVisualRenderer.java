/*
 * Builds a planet's geometry each frame, in the current pose, as quads written into vertex
 * buffers: a latitude-longitude sphere for the body, optional glow and atmosphere shells around
 * it, and flat annular rings. The public entry points all lead to the private renderBody and
 * renderRingGeometry. renderBody picks one of three paths: a plain core sphere for warp planets, a
 * textured sphere when the texture name resolves, or a vertex-coloured procedural sphere
 * otherwise. Surface shading and radial relief both sample the same sum-of-sines terrain at each
 * vertex's u,v, so bumps and shading line up. The class keeps no state between calls; everything
 * comes from PlanetConfig, RingConfig and the time argument.
 */
package net.pc.planet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class PlanetVisualRenderer {
    /**
     * Tessellation shared by all three sphere builders: 28 bands from pole to pole and 44 segments
     * around, so each sphere emits 28 × 44 = 1232 quads (4928 vertices).
     */
    private static final int LATITUDES = 28;
    private static final int LONGITUDES = 44;
    /**
     * Turns time × rotationSpeed into a texture-space u offset measured in whole turns; with speed
     * 1 at time 20 the spin is 1.0, one full wrap of the surface.
     */
    private static final float SPIN_VISUAL_SCALE = 0.05F;

    private PlanetVisualRenderer() {
    }

    /**
     * Body first, then rings, each fetching its own buffers from bufferSource.
     */
    public static void render(PoseStack poseStack, MultiBufferSource bufferSource, PlanetConfig planet, float time) {
        renderBody(poseStack, bufferSource, planet, time);
        renderRings(poseStack, bufferSource, planet, time);
    }

    public static void renderFar(PoseStack poseStack, MultiBufferSource bufferSource, PlanetConfig planet, float time) {
        renderFarBody(poseStack, bufferSource, planet, time);
        renderFarRings(poseStack, bufferSource, planet, time);
    }

    public static void renderBody(PoseStack poseStack, MultiBufferSource bufferSource, PlanetConfig planet, float time) {
        renderBody(poseStack, bufferSource, planet, time, false);
    }

    public static void renderFarBody(PoseStack poseStack, MultiBufferSource bufferSource, PlanetConfig planet, float time) {
        renderBody(poseStack, bufferSource, planet, time, true);
    }

    public static void renderRings(PoseStack poseStack, MultiBufferSource bufferSource, PlanetConfig planet, float time) {
        renderRingGeometry(planet, poseStack, bufferSource, time, false);
    }

    public static void renderFarRings(PoseStack poseStack, MultiBufferSource bufferSource, PlanetConfig planet, float time) {
        renderRingGeometry(planet, poseStack, bufferSource, time, true);
    }

    private static void renderBody(PoseStack poseStack, MultiBufferSource bufferSource, PlanetConfig planet, float time, boolean far) {
        // Warp planets skip the surface entirely and draw both shells before the core, whereas
        // ordinary planets draw the shells after the body.
        if (planet.warp) {
            renderAtmosphereGlowShell(poseStack, bufferSource, planet, time);
            renderAtmosphereShell(poseStack, bufferSource, planet, time);
            renderWarpBody(poseStack, bufferSource, planet, time, far);
            return;
        }
        // A null location covers blank names, unresolved names and dynamic textures that are not
        // loaded yet, so such planets fall back to the procedural sphere until the texture is
        // ready.
        ResourceLocation texture = textureLocation(planet.texture);
        if (texture != null) {
            VertexConsumer textured = bufferSource.getBuffer(textureRenderType(planet.material, texture, far));
            renderTexturedSphere(planet, poseStack, textured, (float) planet.radius, planetAlpha(planet), time);
        } else {
            VertexConsumer consumer = bufferSource.getBuffer(renderType(planet.material, far));
            renderSphere(planet, poseStack, consumer, (float) planet.radius, planetAlpha(planet), time, false);
        }
        renderAtmosphereGlowShell(poseStack, bufferSource, planet, time);
        renderAtmosphereShell(poseStack, bufferSource, planet, time);
    }

    private static void renderWarpBody(PoseStack poseStack, MultiBufferSource bufferSource, PlanetConfig planet, float time, boolean far) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lightning());
        // The alpha byte is masked off so the classification below sees only RGB.
        int warpColor = planet.bendColor & 0x00ffffff;
        double brightness = brightness(warpColor);
        // Classification by relative luminance. For example, 0x00FF00 gives 0.7152 and counts as
        // white, while 0x202020 gives about 0.125 and counts as black; anything between becomes a
        // dim 34% tint.
        boolean whiteHole = brightness > 0.70D;
        boolean blackHole = brightness < 0.18D;
        int coreColor = whiteHole ? tintColor(warpColor, 1.55D) : blackHole ? 0x000000 : tintColor(warpColor, 0.34D);
        double coreScale = whiteHole ? 0.82D : 0.62D;
        // Here spin is a radian offset on longitude, so the core turns very slowly at 0.001 rad
        // per time unit.
        renderUniformSphere(poseStack, consumer, (float) (planet.radius * coreScale), colorWithAlpha(coreColor, whiteHole ? 255 : 248), time * 0.001F);
    }

    private static void renderAtmosphereGlowShell(PoseStack poseStack, MultiBufferSource bufferSource, PlanetConfig planet, float time) {
        if (planet.glow <= 0.01D) return;
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lightning());
        // Glow is capped at 5. With glow 1 and atmosphereSize 0.1 the shell radius is 1 + 0.1 ×
        // 2.65 = 1.265 × radius and alpha is round(34 + 46) = 80; alpha saturates at 255 from
        // about glow 4.8.
        double glow = Mth.clamp(planet.glow, 0.0D, 5.0D);
        double glowRadius = 1.0D + planet.atmosphereSize * (2.20D + glow * 0.45D);
        int glowAlpha = Mth.clamp((int) Math.round(34.0D + glow * 46.0D), 0, 255);
        renderSphere(planet, poseStack, consumer, (float) (planet.radius * glowRadius), glowAlpha, time, true);
    }

    private static void renderAtmosphereShell(PoseStack poseStack, MultiBufferSource bufferSource, PlanetConfig planet, float time) {
        if (planet.atmosphere <= 0.01D) return;
        VertexConsumer atmosphereConsumer = bufferSource.getBuffer(RenderType.lightning());
        // Glow adds at most 12 × 1.5 = 18 alpha. Example: atmosphere 1 and glow 2 give 86 + 18 =
        // 104.
        int atmosphereAlpha = Mth.clamp((int) Math.round(86.0D * planet.atmosphere + 12.0D * Math.min(planet.glow, 1.5D)), 0, 255);
        renderSphere(planet, poseStack, atmosphereConsumer, (float) (planet.radius * (1.0D + planet.atmosphereSize)), atmosphereAlpha, time, true);
    }

    /**
     * Luminous and ghost materials use the lightning type and every other material uses
     * debugQuads; both take position-and-colour quads, which is all that vertex() writes.
     */
    public static RenderType renderType(int material) {
        return renderType(material, false);
    }

    private static RenderType renderType(int material, boolean far) {
        if (material == PlanetConfig.MATERIAL_LUMINOUS) {
            return RenderType.lightning();
        }
        if (material == PlanetConfig.MATERIAL_GHOST) {
            return RenderType.lightning();
        }
        return RenderType.debugQuads();
    }

    private static int planetAlpha(PlanetConfig planet) {
        // Ghost bodies are drawn at roughly half opacity; every other material is opaque.
        return planet.material == PlanetConfig.MATERIAL_GHOST ? 126 : 255;
    }

    /**
     * Returns a u offset in turns. In face-orbit mode it depends on time only through the orbit
     * angle: offset 0 and target angle π/2 give 0.5 − 0.25 = 0.25, which keeps the same texture
     * column turned toward the target.
     */
    private static float textureSpin(PlanetConfig planet, float time) {
        if (planet.faceOrbitTarget && PlanetOrbit.hasOrbit(planet)) {
            double targetAngle = PlanetOrbit.angleFromPlanetToTarget(planet, time);
            return (float) (0.5D - (planet.faceOrbitOffset + targetAngle) / (Math.PI * 2.0D));
        }
        return time * (float) planet.rotationSpeed * SPIN_VISUAL_SCALE;
    }

    /**
     * Mirrors u, so that 0.25 becomes 0.75.
     */
    private static double rotatedU(double u) {
        return 1.0D - u;
    }

    /**
     * Before the flip v runs from 0 at the south pole to 1 at the north pole; after it the north
     * pole sits at v = 0, the top of the texture.
     */
    private static double rotatedV(double v) {
        return 1.0D - v;
    }

    /**
     * Luminous uses the emissive translucent type, solid uses cutout without culling, and
     * everything else, ghost included, uses translucent. Each of these needs the full entity
     * vertex that texturedVertex writes.
     */
    private static RenderType textureRenderType(int material, ResourceLocation texture, boolean far) {
        if (material == PlanetConfig.MATERIAL_LUMINOUS) {
            return RenderType.entityTranslucentEmissive(texture);
        }
        if (material == PlanetConfig.MATERIAL_SOLID) {
            return RenderType.entityCutoutNoCull(texture);
        }
        return RenderType.entityTranslucent(texture);
    }

    /**
     * The atmosphere flag switches the per-vertex colour to atmosphereColor and turns off terrain
     * displacement, so shells stay perfect spheres.
     */
    private static void renderSphere(PlanetConfig planet, PoseStack poseStack, VertexConsumer consumer, float radius, int alpha, float time, boolean atmosphere) {
        Matrix4f matrix = poseStack.last().pose();
        float spin = textureSpin(planet, time);
        for (int lat = 0; lat < LATITUDES; lat++) {
            // Latitude spans −π/2 to π/2. Band 14 starts at −π/2 + π × 14/28 = 0, the equator.
            double lat0 = -Math.PI / 2.0D + Math.PI * lat / LATITUDES;
            double lat1 = -Math.PI / 2.0D + Math.PI * (lat + 1) / LATITUDES;
            for (int lon = 0; lon < LONGITUDES; lon++) {
                double lon0 = Math.PI * 2.0D * lon / LONGITUDES;
                double lon1 = Math.PI * 2.0D * (lon + 1) / LONGITUDES;
                // Corners go (lat0,lon0), (lat1,lon0), (lat1,lon1), (lat0,lon1); this order fixes
                // the quad's winding.
                vertex(consumer, matrix, planet, lat0, lon0, radius, alpha, spin, atmosphere);
                vertex(consumer, matrix, planet, lat1, lon0, radius, alpha, spin, atmosphere);
                vertex(consumer, matrix, planet, lat1, lon1, radius, alpha, spin, atmosphere);
                vertex(consumer, matrix, planet, lat0, lon1, radius, alpha, spin, atmosphere);
            }
        }
    }

    /**
     * Each ring fetches a buffer for its own material. Example: radius 10, radiusOffset 0.5 and
     * width 0.8 give inner 15 and outer 23. The spin time × speed is added to every angle in
     * radians.
     */
    private static void renderRingGeometry(PlanetConfig planet, PoseStack poseStack, MultiBufferSource bufferSource, float time, boolean far) {
        if (planet.ringConfigs.isEmpty()) return;
        // The pose is read once, so it must not change while the rings are being written.
        Matrix4f matrix = poseStack.last().pose();
        for (int ringIndex = 0; ringIndex < planet.ringConfigs.size(); ringIndex++) {
            RingConfig ring = planet.ringConfigs.get(ringIndex);
            VertexConsumer consumer = bufferSource.getBuffer(renderType(ring.material, far));
            float inner = (float) (planet.radius * (1.0D + ring.radiusOffset));
            float outer = inner + (float) (planet.radius * ring.width);
            double spin = time * ring.speed;
            for (int i = 0; i < 96; i++) {
                double a0 = Math.PI * 2.0D * i / 96.0D + spin;
                double a1 = Math.PI * 2.0D * (i + 1) / 96.0D + spin;
                int alpha = ringAlpha(ring, i);
                // Every segment is emitted with both windings, so the ring shows from above and
                // below whatever the culling.
                ringQuad(consumer, matrix, ring, a0, a1, inner, outer, alpha, false);
                ringQuad(consumer, matrix, ring, a0, a1, inner, outer, alpha, true);
            }
        }
    }

    /**
     * Writes one flat colour with no u,v, so neither texture spin nor terrain applies.
     */
    private static void renderUniformSphere(PoseStack poseStack, VertexConsumer consumer, float radius, int color, float spin) {
        Matrix4f matrix = poseStack.last().pose();
        for (int lat = 0; lat < LATITUDES; lat++) {
            double lat0 = -Math.PI / 2.0D + Math.PI * lat / LATITUDES;
            double lat1 = -Math.PI / 2.0D + Math.PI * (lat + 1) / LATITUDES;
            for (int lon = 0; lon < LONGITUDES; lon++) {
                double lon0 = Math.PI * 2.0D * lon / LONGITUDES + spin;
                double lon1 = Math.PI * 2.0D * (lon + 1) / LONGITUDES + spin;
                uniformVertex(consumer, matrix, lat0, lon0, radius, color);
                uniformVertex(consumer, matrix, lat1, lon0, radius, color);
                uniformVertex(consumer, matrix, lat1, lon1, radius, color);
                uniformVertex(consumer, matrix, lat0, lon1, radius, color);
            }
        }
    }

    private static void uniformVertex(VertexConsumer consumer, Matrix4f matrix, double lat, double lon, float radius, int color) {
        // Unit-sphere point: y is sin(lat), and x,z lie on a circle of radius cos(lat).
        float cosLat = (float) Math.cos(lat);
        float x = (float) Math.cos(lon) * cosLat;
        float y = (float) Math.sin(lat);
        float z = (float) Math.sin(lon) * cosLat;
        consumer.addVertex(matrix, x * radius, y * radius, z * radius).setColor(color);
    }

    /**
     * Outer corners keep the full alpha and inner corners get half, so each band fades toward the
     * planet. The reverse order swaps the middle two corners, which flips the winding.
     */
    private static void ringQuad(VertexConsumer consumer, Matrix4f matrix, RingConfig ring, double a0, double a1, float inner, float outer, int alpha, boolean reverse) {
        if (reverse) {
            ringVertex(consumer, matrix, ring, a0, outer, alpha);
            ringVertex(consumer, matrix, ring, a1, outer, alpha);
            ringVertex(consumer, matrix, ring, a1, inner, alpha / 2);
            ringVertex(consumer, matrix, ring, a0, inner, alpha / 2);
        } else {
            ringVertex(consumer, matrix, ring, a0, outer, alpha);
            ringVertex(consumer, matrix, ring, a0, inner, alpha / 2);
            ringVertex(consumer, matrix, ring, a1, inner, alpha / 2);
            ringVertex(consumer, matrix, ring, a1, outer, alpha);
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, PlanetConfig planet, double lat, double lon, float radius, int alpha, float spin, boolean atmosphere) {
        float cosLat = (float) Math.cos(lat);
        float x = (float) Math.cos(lon) * cosLat;
        float y = (float) Math.sin(lat);
        float z = (float) Math.sin(lon) * cosLat;
        // u and v use the same formulas as the textured path. Example: lon = π with no spin gives
        // u = 1 − 0.5 = 0.5.
        double u = rotatedU(lon / (Math.PI * 2.0D) + spin);
        double v = rotatedV(lat / Math.PI + 0.5D);
        float displacedRadius = atmosphere ? radius : displacedRadius(planet, radius, u, v);
        int color = atmosphere ? atmosphereColor(planet, y, z, alpha) : surfaceColor(planet, x, y, z, u, v, alpha);
        consumer.addVertex(matrix, x * displacedRadius, y * displacedRadius, z * displacedRadius).setColor(color);
    }

    /**
     * Same grid and corner order as renderSphere, but every vertex carries texture and lighting
     * data.
     */
    private static void renderTexturedSphere(PlanetConfig planet, PoseStack poseStack, VertexConsumer consumer, float radius, int alpha, float time) {
        Matrix4f matrix = poseStack.last().pose();
        float spin = textureSpin(planet, time);
        for (int lat = 0; lat < LATITUDES; lat++) {
            double lat0 = -Math.PI / 2.0D + Math.PI * lat / LATITUDES;
            double lat1 = -Math.PI / 2.0D + Math.PI * (lat + 1) / LATITUDES;
            for (int lon = 0; lon < LONGITUDES; lon++) {
                double lon0 = Math.PI * 2.0D * lon / LONGITUDES;
                double lon1 = Math.PI * 2.0D * (lon + 1) / LONGITUDES;
                texturedVertex(consumer, matrix, planet, lat0, lon0, radius, alpha, spin);
                texturedVertex(consumer, matrix, planet, lat1, lon0, radius, alpha, spin);
                texturedVertex(consumer, matrix, planet, lat1, lon1, radius, alpha, spin);
                texturedVertex(consumer, matrix, planet, lat0, lon1, radius, alpha, spin);
            }
        }
    }

    private static void texturedVertex(VertexConsumer consumer, Matrix4f matrix, PlanetConfig planet, double lat, double lon, float radius, int alpha, float spin) {
        float cosLat = (float) Math.cos(lat);
        float x = (float) Math.cos(lon) * cosLat;
        float y = (float) Math.sin(lat);
        float z = (float) Math.sin(lon) * cosLat;
        // Light is applied as a grey multiplier and the texture supplies the hue.
        double light = light(x, y, z, planet);
        int r = clampColor(255.0D * light);
        int g = clampColor(255.0D * light);
        int b = clampColor(255.0D * light);
        float u = (float) rotatedU(lon / (Math.PI * 2.0D) + spin);
        float v = (float) rotatedV(lat / Math.PI + 0.5D);
        double elevation = surfaceElevation(planet, u, v);
        // Elevation lies in −0.45 to 0.10, so the shade factor lies in 0.5725 to 1.095; valleys
        // darken more than peaks brighten.
        double heightShade = 1.0D + elevation * 0.95D;
        r = clampColor(r * heightShade);
        g = clampColor(g * heightShade);
        b = clampColor(b * heightShade);
        int lit = applyCorona(planet, r, g, b);
        // The same elevation sample drives both the shading and the displacement, so shading
        // matches relief.
        float displacedRadius = displacedRadius(radius, elevation);
        // Fills every field of the entity vertex: no overlay, packed full-bright light, and the
        // undisplaced unit-sphere direction as the normal.
        consumer.addVertex(matrix, x * displacedRadius, y * displacedRadius, z * displacedRadius)
                .setColor((lit >> 16) & 255, (lit >> 8) & 255, lit & 255, Mth.clamp(alpha, 0, 255))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(x, y, z);
    }

    private static void ringVertex(VertexConsumer consumer, Matrix4f matrix, RingConfig ring, double angle, float radius, int alpha) {
        // The ring is an ellipse in the xz plane scaled by scaleX and scaleZ. The y = baseZ × tilt
        // step shears it, so a point with baseZ 10 and tilt 0.2 rises by 2. Only then is the ring
        // rotated about y by ring.rotation, so the tilt turns with it.
        float baseX = (float) Math.cos(angle) * radius * (float) ring.scaleX;
        float baseZ = (float) Math.sin(angle) * radius * (float) ring.scaleZ;
        float y = baseZ * (float) ring.tilt;
        float cos = (float) Math.cos(ring.rotation);
        float sin = (float) Math.sin(ring.rotation);
        float x = baseX * cos - baseZ * sin;
        float z = baseX * sin + baseZ * cos;
        // Ghost rings halve alpha a second time, on top of the inner-edge halving.
        int ringAlpha = ring.material == PlanetConfig.MATERIAL_GHOST ? alpha / 2 : alpha;
        int color = Mth.clamp(ringAlpha, 0, 255) << 24 | glowColor(ring.color, ring.glow);
        consumer.addVertex(matrix, x, y, z).setColor(color);
    }

    /**
     * A base multiplier built from terrain, a rescaled crater sample, diagonal bands and elevation
     * scales the planet colour. A bluish rim term weighted by atmosphere is then added; it is zero
     * where nz = 1 and full where nz ≤ 0.
     */
    private static int surfaceColor(PlanetConfig planet, float nx, float ny, float nz, double u, double v, int alpha) {
        double terrain = terrain(u, v);
        double crater = terrain(u * 3.1D + 11.0D, v * 3.1D - 4.0D);
        double bands = Math.sin((u * 8.0D + v * 0.7D) * Math.PI * 2.0D) * 0.08D;
        double elevation = surfaceElevation(planet, u, v);
        double light = light(nx, ny, nz, planet);
        double rim = Math.pow(1.0D - Math.max(0.0D, nz), 2.1D) * planet.atmosphere;
        int baseR = (planet.color >> 16) & 255;
        int baseG = (planet.color >> 8) & 255;
        int baseB = planet.color & 255;
        // Example: terrain 0.5, crater 0.5, no bands and no elevation give 0.58 + 0.24 − 0.08 =
        // 0.74, so base red 200 under light 1 becomes 148.
        double surface = 0.58D + terrain * 0.48D - crater * 0.16D + bands + elevation * 0.55D;
        int r = clampColor(baseR * surface * light + 60.0D * rim);
        int g = clampColor(baseG * surface * light + 85.0D * rim);
        int b = clampColor(baseB * surface * light + 135.0D * rim);
        int lit = applyCorona(planet, r, g, b);
        return Mth.clamp(alpha, 0, 255) << 24 | lit;
    }

    private static int atmosphereColor(PlanetConfig planet, float y, float z, int alpha) {
        // Rim weight is 1.0 where z = 0 and 0.35 where |z| = 1. Alpha 80 at z = 0.5 gives 0.5125 ×
        // 80, or 41.
        double rim = 0.35D + Math.pow(1.0D - Math.abs(z), 2.0D) * 0.65D;
        // The atmosphere colour is dimmed to 75% and lifted slightly toward blue; green also
        // shifts by up to ±10 with height.
        int r = clampColor(((planet.atmosphereColor >> 16) & 255) * 0.75D + 30.0D);
        int g = clampColor(((planet.atmosphereColor >> 8) & 255) * 0.75D + 30.0D + y * 10.0D);
        int b = clampColor((planet.atmosphereColor & 255) * 0.75D + 45.0D);
        return Mth.clamp((int) (alpha * rim), 0, 255) << 24 | (r << 16) | (g << 8) | b;
    }

    /**
     * Suns are self-lit at a constant 1.15. Otherwise the light vector is normalised, and a
     * near-zero vector uses length 1, which gives a dot near 0 and so ambient light only.
     */
    private static double light(float nx, float ny, float nz, PlanetConfig planet) {
        if (planet.sun) {
            return 1.15D;
        }
        double length = Math.sqrt(planet.lightX * planet.lightX + planet.lightY * planet.lightY + planet.lightZ * planet.lightZ);
        if (length < 0.001D) {
            length = 1.0D;
        }
        double dot = (nx * planet.lightX + ny * planet.lightY + nz * planet.lightZ) / length;
        // Sun-lit bodies use a harsh curve whose dark side falls to 0.015. The soft default gives
        // 0.28 at dot 0, clamps to 1.05 at dot 1 and floors at 0.06 at dot −1.
        if (planet.sunLit) {
            return Mth.clamp(dot * 1.18D + 0.02D, 0.015D, 1.18D);
        }
        return Mth.clamp(dot * 0.80D + 0.28D, 0.06D, 1.05D);
    }

    /**
     * Three sines with amplitudes 0.22, 0.16 and 0.08 around 0.5 keep the result between 0.04 and
     * 0.96.
     */
    private static double terrain(double u, double v) {
        double a = Math.sin((u * 37.0D + v * 13.0D) * Math.PI);
        double b = Math.sin((u * 91.0D - v * 41.0D) * Math.PI);
        double c = Math.sin((u * 17.0D + v * 83.0D) * Math.PI);
        return Mth.clamp(0.5D + a * 0.22D + b * 0.16D + c * 0.08D, 0.0D, 1.0D);
    }

    private static float displacedRadius(PlanetConfig planet, float radius, double u, double v) {
        return displacedRadius(radius, surfaceElevation(planet, u, v));
    }

    /**
     * Displacement scales the radius, so elevation −0.45 shrinks a point to 55% of the radius.
     */
    private static float displacedRadius(float radius, double elevation) {
        return (float) (radius * (1.0D + elevation));
    }

    private static double surfaceElevation(PlanetConfig planet, double u, double v) {
        // Elevation below 0.0005 means a flat surface, which skips the four terrain samples.
        if (planet.elevation < 0.0005D) return 0.0D;
        double continents = terrain(u * 0.72D + 0.13D, v * 1.12D - 0.31D);
        double mountains = terrain(u * 2.8D + 5.3D, v * 2.2D + 1.7D);
        double detail = terrain(u * 7.6D - 2.0D, v * 6.1D + 4.4D);
        double ridge = Math.abs(Math.sin((u * 12.0D + v * 3.0D) * Math.PI * 2.0D)) * 0.18D;
        // The weights sum to 1, so the terrain part spans 0.04 to 0.96; with the ridge and the
        // −0.56 offset, height spans about −0.52 to 0.58.
        double height = continents * 0.45D + mountains * 0.37D + detail * 0.18D + ridge - 0.56D;
        // Peaks are capped at +10% and valleys at −45%. Example: elevation 1 and height 0.3 give
        // 0.126, which clamps to 0.10.
        return Mth.clamp(height * planet.elevation * 0.42D, -0.45D, 0.10D);
    }

    private static int clampColor(double value) {
        return Mth.clamp((int) Math.round(value), 0, 255);
    }

    private static int ringAlpha(RingConfig ring, int segment) {
        // Dust varies smoothly between 24 and 60 per segment. Blade gives 5 of every 8 segments
        // 118 and the other 3 get 58, which makes stripes. Other styles get a flat 76.
        double base = switch (ring.style) {
            case RingConfig.STYLE_DUST -> 42.0D + Math.sin(segment * 1.7D) * 18.0D;
            case RingConfig.STYLE_BLADE -> (segment % 8 < 5) ? 118.0D : 58.0D;
            default -> 76.0D;
        };
        // Glow raises every style; a blade segment with glow 0.5 gives round(165.5) = 166. The
        // clamp keeps alpha between 8 and 220.
        return Mth.clamp((int) Math.round(base + ring.glow * 95.0D), 8, 220);
    }

    private static int glowColor(int color, double glow) {
        // Glow 0 dims the ring colour to 75%, and glow of about 0.4545 leaves it unchanged.
        double factor = 0.75D + glow * 0.55D;
        int r = clampColor(((color >> 16) & 255) * factor);
        int g = clampColor(((color >> 8) & 255) * factor);
        int b = clampColor((color & 255) * factor);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Scales each channel; a factor above 1 saturates at 255 instead of wrapping into the next
     * channel.
     */
    private static int tintColor(int color, double factor) {
        int r = clampColor(((color >> 16) & 255) * factor);
        int g = clampColor(((color >> 8) & 255) * factor);
        int b = clampColor((color & 255) * factor);
        return (r << 16) | (g << 8) | b;
    }

    private static int applyCorona(PlanetConfig planet, int r, int g, int b) {
        double corona = Mth.clamp(planet.corona, 0.0D, 1.0D);
        if (corona <= 0.001D) return (r << 16) | (g << 8) | b;
        int color = planet.coronaColor & 0x00ffffff;
        // Corona is clamped to 0..1, so amount is at most 0.42. The corona colour is added, plus
        // 12% of each channel's remaining headroom to white. Example: r 100, cr 255 and corona 1
        // give 100 + 107.1 + 7.8, rounded to 215.
        double amount = corona * 0.42D;
        int cr = (color >> 16) & 255;
        int cg = (color >> 8) & 255;
        int cb = color & 255;
        int outR = clampColor(r + cr * amount + (255 - r) * amount * 0.12D);
        int outG = clampColor(g + cg * amount + (255 - g) * amount * 0.12D);
        int outB = clampColor(b + cb * amount + (255 - b) * amount * 0.12D);
        return (outR << 16) | (outG << 8) | outB;
    }

    /**
     * Replaces any alpha byte already in color with the clamped alpha.
     */
    private static int colorWithAlpha(int color, int alpha) {
        return Mth.clamp(alpha, 0, 255) << 24 | (color & 0x00ffffff);
    }

    private static double brightness(int color) {
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        // Relative luminance scaled to 0..1, so white is 1.0 and black is 0.
        return (r * 0.2126D + g * 0.7152D + b * 0.0722D) / 255.0D;
    }

    /**
     * Checks run in order: blank input, blank resolution and an unloaded dynamic texture each give
     * null. A namespaced value is parsed as is. A bare name such as "mars" becomes
     * "planetcraft:textures/planet/mars.png", while a name with a slash or an image extension only
     * gets the namespace. tryParse returns null for malformed paths.
     */
    public static ResourceLocation textureLocation(String texture) {
        if (texture == null || texture.isBlank()) return null;
        // The library is loaded before resolve so that the lookup sees its entries.
        PlanetTextureLibrary.ensureLoaded();
        String value = PlanetTextureLibrary.resolve(texture);
        if (value.isBlank()) return null;
        if (PlanetTextureLibrary.needsDynamicTexture(value) && !PlanetTextureLibrary.isLoadedTexture(value)) return null;
        if (value.contains(":")) {
            return ResourceLocation.tryParse(value);
        }
        if (!value.contains("/") && !hasImageExtension(value)) {
            value = "textures/planet/" + value + ".png";
        }
        return ResourceLocation.tryParse("planetcraft:" + value);
    }

    private static boolean hasImageExtension(String value) {
        // Case-insensitive, so "MOON.PNG" counts as an image name.
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }
}
