/*
 * Draws configured planets in the level each frame from one merged set of snapshots, where local
 * entries replace synced ones with the same id. Bodies in 2D (sky) mode are drawn in the AFTER_SKY
 * stage as camera-facing discs at a fixed distance along a sky direction. They are split by their
 * warp flag between renderBeforeWarp and render. All other bodies are placed by their orbit in the
 * AFTER_ENTITIES stage. Far bodies are pulled in and shrunk, given light from the sun they orbit,
 * then drawn farthest first, bodies before rings. The sky pass turns off depth test, depth writes
 * and culling and restores them afterwards.
 */
package net.pc.planet;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Holds only static methods; the private constructor stops instances.
 */
public final class PlanetWorldRenderer {
    /**
     * Angular slices used by every sky disc, ring and surface grid (48 slices of 7.5 degrees
     * each).
     */
    private static final int SKY_DISC_SEGMENTS = 48;
    /**
     * Radial bands of the sky surface grids, so each surface sends 7 × 48 × 6 = 2016 vertices.
     */
    private static final int SKY_SURFACE_RINGS = 7;

    private PlanetWorldRenderer() {
    }

    /**
     * Handles only AFTER_SKY, and only for sky bodies whose warp flag is false; the warp ones are
     * drawn by render's AFTER_SKY branch.
     */
    public static void renderBeforeWarp(RenderLevelStageEvent event) {
        if (Minecraft.getInstance().level == null) {
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            renderSkyPlanets(event, SkyRenderPhase.BEFORE_WARP);
        }
    }

    /**
     * AFTER_SKY draws the warp sky bodies, AFTER_ENTITIES draws the world-space bodies, and every
     * other stage is ignored. Both paths need a loaded level.
     */
    public static void render(RenderLevelStageEvent event) {
        if (Minecraft.getInstance().level == null) {
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            renderSkyPlanets(event, SkyRenderPhase.AFTER_WARP);
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }

        Map<Integer, PlanetConfig> snapshots = renderSnapshots();
        if (snapshots.isEmpty()) {
            return;
        }

        // Orbit lookups see every body, sky-mode ones included, so a world body can orbit any
        // configured body.
        List<PlanetConfig> orbitConfigs = new ArrayList<>(snapshots.values());
        PoseStack poseStack = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        float time = (float) Minecraft.getInstance().level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Orbits get the same time as a double, which still holds the partial tick on a long-running world.
        double orbitTime = Minecraft.getInstance().level.getGameTime() + (double) event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffer = Minecraft.getInstance().renderBuffers().bufferSource();
        // Draw range in blocks is render distance × 16 − 48, with a floor of 96. Render distance
        // 12 gives 144; render distance 8 would give 80 and is lifted to 96.
        double maxDistance = Math.max(96.0d, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0d - 48.0d);

        List<RenderedPlanet> planets = new ArrayList<>();
        Map<String, RenderedPlanet> planetsByName = new HashMap<>();
        for (Map.Entry<Integer, PlanetConfig> entry : snapshots.entrySet()) {
            // Works on its own copy, so later changes to the config never reach the snapshot map.
            PlanetConfig planet = entry.getValue().copy();
            // Sky-mode bodies are drawn in the sky pass instead
            if (planet.renderMode == PlanetConfig.MODE_2D) {
                continue;
            }
            Vec3 position = PlanetOrbit.position(planet, orbitConfigs, orbitTime);
            // Position relative to the camera, which is how the pose stack is translated in this
            // stage.
            Vec3 offset = new Vec3(position.x - camera.x, position.y - camera.y, position.z - camera.z);
            double distance = offset.length();
            double scale = 1.0d;
            // Bodies whose far edge would pass 82% of maxDistance are pulled in along the same
            // line of sight and shrunk by the same ratio, so they keep their apparent size but
            // stay inside the draw range; one already nearer than that is never pushed out. The
            // 0.001 guard keeps normalize and the division away from zero length.
            if (distance > 0.001d && distance + planet.radius > maxDistance * 0.82d) {
                // For maxDistance 144 and a body 1000 blocks away, compressedDistance gives about
                // 105.4, so the body is drawn there at scale about 0.105.
                double drawDistance = Math.min(distance, compressedDistance(distance, maxDistance));
                scale = drawDistance / distance;
                offset = offset.normalize().scale(drawDistance);
            }
            RenderedPlanet rendered = new RenderedPlanet(planet, position, offset, distance, scale);
            planets.add(rendered);
            // Names are matched case-insensitively and without edge spaces. Blank names are left
            // out. When two bodies share a name, the one the map iteration reaches first is kept.
            String key = nameKey(planet.name);
            if (!key.isBlank()) {
                planetsByName.putIfAbsent(key, rendered);
            }
        }

        // Lighting runs only after every position is known, because a body's sun may come later in
        // the iteration. The lookup map keeps the entries from before lighting, but only their
        // position and sun flag are read.
        planets.replaceAll(planet -> planet.withPlanet(applySunLighting(planet, planetsByName)));
        // Sorted by true distance, not drawn distance, farthest first, so nearer bodies are drawn
        // over farther ones.
        planets.sort(Comparator.comparingDouble(RenderedPlanet::distance).reversed());

        for (RenderedPlanet planet : planets) {
            poseStack.pushPose();
            poseStack.translate(planet.offset().x, planet.offset().y, planet.offset().z);
            poseStack.scale((float) planet.scale(), (float) planet.scale(), (float) planet.scale());
            // A scale of exactly 1.0 means the body was not compressed; compressed bodies use the
            // far variants.
            if (planet.scale() == 1.0d) {
                PlanetVisualRenderer.renderBody(poseStack, buffer, planet.planet(), time);
            } else {
                PlanetVisualRenderer.renderFarBody(poseStack, buffer, planet.planet(), time);
            }
            poseStack.popPose();
            // Flushing after each body sends its geometry in sorted order before the next body is
            // drawn.
            buffer.endBatch();
        }

        // Rings get a second pass in the same order, after every body has been drawn.
        for (RenderedPlanet planet : planets) {
            if (planet.planet().ringConfigs.isEmpty()) {
                continue;
            }
            poseStack.pushPose();
            poseStack.translate(planet.offset().x, planet.offset().y, planet.offset().z);
            poseStack.scale((float) planet.scale(), (float) planet.scale(), (float) planet.scale());
            if (planet.scale() == 1.0d) {
                PlanetVisualRenderer.renderRings(poseStack, buffer, planet.planet(), time);
            } else {
                PlanetVisualRenderer.renderFarRings(poseStack, buffer, planet.planet(), time);
            }
            poseStack.popPose();
            buffer.endBatch();
        }
    }

    private static void renderSkyPlanets(RenderLevelStageEvent event, SkyRenderPhase phase) {
        Map<Integer, PlanetConfig> snapshots = renderSnapshots();
        if (snapshots.isEmpty()) {
            return;
        }

        List<PlanetConfig> orbitConfigs = new ArrayList<>(snapshots.values());
        List<SkyPlanet> planets = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        float time = (float) minecraft.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Turns the level's day fraction into a 0 to 24000 tick scale for sky placement.
        double dayTime = minecraft.level.getTimeOfDay(partialTick) * 24000.0d;

        for (Map.Entry<Integer, PlanetConfig> entry : snapshots.entrySet()) {
            PlanetConfig planet = entry.getValue().copy();
            // Sanitized before the mode check, unlike the world pass, which uses the copy as it
            // stands.
            planet.sanitize();
            if (planet.renderMode != PlanetConfig.MODE_2D) {
                continue;
            }
            // Each phase keeps only its half: BEFORE_WARP keeps non-warp bodies and AFTER_WARP
            // keeps warp bodies.
            if (phase == SkyRenderPhase.BEFORE_WARP && planet.warp
                || phase == SkyRenderPhase.AFTER_WARP && !planet.warp) {
                continue;
            }
            Vec3 direction = PlanetSkyPlacement.direction(planet, orbitConfigs, dayTime);
            // A missing or zero-length direction cannot be normalized, so that body is skipped.
            if (direction == null || direction.lengthSqr() < 1.0E-8d) {
                continue;
            }
            double apparentRadius = PlanetSkyPlacement.apparentRadius(planet);
            double scale = apparentRadius / Math.max(PlanetConfig.MIN_RADIUS, planet.radius);
            planets.add(new SkyPlanet(planet, direction.normalize(), apparentRadius, scale));
        }

        if (planets.isEmpty()) {
            return;
        }

        // Lower layerPriority is drawn first. Within one priority the larger apparent radius is
        // drawn first. With depth testing off, later bodies paint over earlier ones.
        planets.sort(Comparator.comparingInt((SkyPlanet planet) -> planet.planet().layerPriority)
            .thenComparing(Comparator.comparingDouble(SkyPlanet::apparentRadius).reversed()));
        // Vertices are built relative to the camera, so only the model-view matrix is applied to
        // them.
        Matrix4f matrix = new Matrix4f(event.getModelViewMatrix());
        Vec3 cameraRight = cameraRight(event);
        Vec3 cameraUp = cameraUp(event);

        // Depth test and depth writes are off, so sky discs neither hide one another by depth nor
        // block geometry drawn later. Culling is off because a disc's winding depends on the
        // camera basis.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (SkyPlanet planet : planets) {
            renderSkyPlanet(matrix, planet, time, cameraRight, cameraUp);
        }
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /**
     * Builds a camera-facing basis at a fixed distance along the body's direction. It then draws,
     * back to front, the glow halo, the atmosphere disc, the corona, the rings, and finally either
     * the warp core or the surface. A warp body gets no surface.
     */
    private static void renderSkyPlanet(Matrix4f matrix, SkyPlanet skyPlanet, float time, Vec3 cameraRight, Vec3 cameraUp) {
        PlanetConfig planet = skyPlanet.planet();
        Vec3 normal = safeNormalize(skyPlanet.direction(), new Vec3(0.0d, 0.0d, 1.0d));
        double drawDistance = skyDrawDistance();
        Vec3 center = normal.scale(drawDistance);
        Vec3 right = safeNormalize(cameraRight, basisRight(normal));
        Vec3 up = safeNormalize(cameraUp, normal.cross(right));
        // The radius is capped at 35% of the draw distance, which is 33.6 blocks at 96.
        double bodyRadius = Math.min(skyBodyRadius(planet), drawDistance * 0.35d);

        if (planet.glow > 0.01d) {
            // The glow alpha is 18 + glow × 20, clamped to 12..120, so glow 1 gives 38.
            renderSkyDisc(matrix, center, right, up, bodyRadius * (1.12d + planet.atmosphereSize), planet.atmosphereColor, Mth.clamp((int) Math.round(18.0d + planet.glow * 20.0d), 12, 120));
        }
        if (planet.atmosphere > 0.01d) {
            // The atmosphere alpha is 28 + atmosphere × 58, clamped to 12..150. It sits just
            // inside the glow halo.
            renderSkyDisc(matrix, center, right, up, bodyRadius * (1.05d + planet.atmosphereSize), planet.atmosphereColor, Mth.clamp((int) Math.round(28.0d + planet.atmosphere * 58.0d), 12, 150));
        }
        if (planet.corona > 0.01d) {
            renderSkyCorona(matrix, center, right, up, bodyRadius, planet);
        }
        for (RingConfig ring : planet.ringConfigs) {
            renderSkyRing(matrix, center, right, up, bodyRadius, ring, time);
        }
        if (planet.warp) {
            renderSkyWarpCore(matrix, center, right, up, bodyRadius, planet, time);
            return;
        }

        ResourceLocation texture = PlanetVisualRenderer.textureLocation(planet.texture);
        // Only a ghost-material body that replaces neither the sun nor the moon is drawn
        // translucent, at alpha 150.
        int bodyAlpha = planet.replaceSun || planet.replaceMoon ? 255 : (planet.material == PlanetConfig.MATERIAL_GHOST ? 150 : 255);
        // flatSpin turns the surface pattern around the disc's centre. globeSpin shifts the
        // texture longitude as if the globe were turning.
        double flatSpin = time * planet.rotationSpeed * 0.05d;
        double globeSpin = time * planet.skySpin3d * 0.05d;
        // When no texture location resolves, the surface is coloured by vertex instead.
        if (texture == null) {
            renderSkyProceduralSphere(matrix, center, right, up, bodyRadius, planet, bodyAlpha, flatSpin, globeSpin);
        } else {
            renderSkyTexturedDisc(matrix, center, right, up, bodyRadius, planet, texture, bodyAlpha, flatSpin, globeSpin);
        }
    }

    /**
     * Sends a triangle fan as 48 separate triangles (144 vertices), all with one colour and alpha.
     * The colour is packed as 0xRRGGBB.
     */
    private static void renderSkyDisc(Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double radius, int color, int alpha) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        for (int i = 0; i < SKY_DISC_SEGMENTS; i++) {
            double a0 = Math.PI * 2.0d * i / SKY_DISC_SEGMENTS;
            double a1 = Math.PI * 2.0d * (i + 1) / SKY_DISC_SEGMENTS;
            colorVertex(buffer, matrix, center, r, g, b, alpha);
            colorVertex(buffer, matrix, point(center, right, up, radius, a0, 1.0d, 1.0d), r, g, b, alpha);
            colorVertex(buffer, matrix, point(center, right, up, radius, a1, 1.0d, 1.0d), r, g, b, alpha);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * With corona 1, the outer halo reaches 1.024 × the body radius at alpha 72. An inner disc at
     * 0.985 × the radius is brightened 1.25× at alpha 34.
     */
    private static void renderSkyCorona(Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double bodyRadius, PlanetConfig planet) {
        double corona = Mth.clamp(planet.corona, 0.0d, 1.0d);
        int color = planet.coronaColor & 0xFFFFFF;
        renderSkyDisc(matrix, center, right, up, bodyRadius * (1.006d + corona * 0.018d), color, Mth.clamp((int) Math.round(18.0d + corona * 54.0d), 8, 80));
        renderSkyDisc(matrix, center, right, up, bodyRadius * 0.985d, tintColor(color, 1.25d), Mth.clamp((int) Math.round(8.0d + corona * 26.0d), 4, 42));
    }

    /**
     * Light bend colours (luma above 0.70) get a brightened core at alpha 210. Dark ones (below
     * 0.18) get a black core. All others are darkened to 42%. The radius pulses by ±2.5% about
     * every 126 ticks.
     */
    private static void renderSkyWarpCore(Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double bodyRadius, PlanetConfig planet, float time) {
        int color = planet.bendColor & 0xFFFFFF;
        double brightness = brightness(color);
        int coreColor = brightness > 0.70d ? tintColor(color, 1.55d) : (brightness < 0.18d ? 0 : tintColor(color, 0.42d));
        double pulse = 1.0d + Math.sin(time * 0.05d) * 0.025d;
        renderSkyDisc(matrix, center, right, up, bodyRadius * 0.28d * pulse, coreColor, brightness > 0.70d ? 210 : 205);
    }

    /**
     * Each grid cell between two radial bands becomes two triangles. Positions use the fixed
     * angle, so the outline stays put, while UV and shading use the spun angle. U wraps because
     * globeSpin grows without bound; V is clamped.
     */
    private static void renderSkyTexturedDisc(Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double radius, PlanetConfig planet, ResourceLocation texture, int alpha, double flatSpin, double globeSpin) {
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int ring = 0; ring < SKY_SURFACE_RINGS; ring++) {
            double inner = ring / (double) SKY_SURFACE_RINGS;
            double outer = (ring + 1) / (double) SKY_SURFACE_RINGS;
            for (int i = 0; i < SKY_DISC_SEGMENTS; i++) {
                double a0 = Math.PI * 2.0d * i / SKY_DISC_SEGMENTS;
                double a1 = Math.PI * 2.0d * (i + 1) / SKY_DISC_SEGMENTS;
                texturedSkyVertex(buffer, matrix, elevatedPoint(center, right, up, radius, inner, a0, planet, a0 + flatSpin, globeSpin), planet, inner, a0 + flatSpin, globeSpin, alpha);
                texturedSkyVertex(buffer, matrix, elevatedPoint(center, right, up, radius, outer, a0, planet, a0 + flatSpin, globeSpin), planet, outer, a0 + flatSpin, globeSpin, alpha);
                texturedSkyVertex(buffer, matrix, elevatedPoint(center, right, up, radius, outer, a1, planet, a1 + flatSpin, globeSpin), planet, outer, a1 + flatSpin, globeSpin, alpha);
                texturedSkyVertex(buffer, matrix, elevatedPoint(center, right, up, radius, inner, a0, planet, a0 + flatSpin, globeSpin), planet, inner, a0 + flatSpin, globeSpin, alpha);
                texturedSkyVertex(buffer, matrix, elevatedPoint(center, right, up, radius, outer, a1, planet, a1 + flatSpin, globeSpin), planet, outer, a1 + flatSpin, globeSpin, alpha);
                texturedSkyVertex(buffer, matrix, elevatedPoint(center, right, up, radius, inner, a1, planet, a1 + flatSpin, globeSpin), planet, inner, a1 + flatSpin, globeSpin, alpha);
            }
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * Same grid as the textured disc, but each vertex carries a computed colour. The four cell
     * corners are found once and shared by the two triangles.
     */
    private static void renderSkyProceduralSphere(Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double radius, PlanetConfig planet, int alpha, double flatSpin, double globeSpin) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        for (int ring = 0; ring < SKY_SURFACE_RINGS; ring++) {
            double inner = ring / (double) SKY_SURFACE_RINGS;
            double outer = (ring + 1) / (double) SKY_SURFACE_RINGS;
            for (int i = 0; i < SKY_DISC_SEGMENTS; i++) {
                double a0 = Math.PI * 2.0d * i / SKY_DISC_SEGMENTS;
                double a1 = Math.PI * 2.0d * (i + 1) / SKY_DISC_SEGMENTS;
                Vec3 p00 = elevatedPoint(center, right, up, radius, inner, a0, planet, a0 + flatSpin, globeSpin);
                Vec3 p01 = elevatedPoint(center, right, up, radius, inner, a1, planet, a1 + flatSpin, globeSpin);
                Vec3 p10 = elevatedPoint(center, right, up, radius, outer, a0, planet, a0 + flatSpin, globeSpin);
                Vec3 p11 = elevatedPoint(center, right, up, radius, outer, a1, planet, a1 + flatSpin, globeSpin);
                planetVertex(buffer, matrix, p00, planet, inner, a0 + flatSpin, globeSpin, alpha);
                planetVertex(buffer, matrix, p10, planet, outer, a0 + flatSpin, globeSpin, alpha);
                planetVertex(buffer, matrix, p11, planet, outer, a1 + flatSpin, globeSpin, alpha);
                planetVertex(buffer, matrix, p00, planet, inner, a0 + flatSpin, globeSpin, alpha);
                planetVertex(buffer, matrix, p11, planet, outer, a1 + flatSpin, globeSpin, alpha);
                planetVertex(buffer, matrix, p01, planet, inner, a1 + flatSpin, globeSpin, alpha);
            }
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * A flat band of quads whose outer edge has the full alpha and whose inner edge has half. With
     * body radius 10, radiusOffset 0.4 and width 0.5, the band runs from 14 to 19. scaleX and
     * scaleZ squash it along the right and up axes.
     */
    private static void renderSkyRing(Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, double bodyRadius, RingConfig ring, float time) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        double inner = bodyRadius * Math.max(0.05d, 1.0d + ring.radiusOffset);
        double outer = inner + bodyRadius * Math.max(0.02d, ring.width);
        double spin = ring.rotation + time * ring.speed;
        int color = ring.color & 0xFFFFFF;
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        // The alpha is 58 + glow × 110, with a floor of 20 for ghost material or 34 otherwise, and
        // a ceiling of 210.
        int alpha = Mth.clamp((int) Math.round(58.0d + ring.glow * 110.0d), ring.material == PlanetConfig.MATERIAL_GHOST ? 20 : 34, 210);
        for (int i = 0; i < SKY_DISC_SEGMENTS; i++) {
            double a0 = Math.PI * 2.0d * i / SKY_DISC_SEGMENTS + spin;
            double a1 = Math.PI * 2.0d * (i + 1) / SKY_DISC_SEGMENTS + spin;
            colorVertex(buffer, matrix, point(center, right, up, outer, a0, ring.scaleX, ring.scaleZ), r, g, b, alpha);
            colorVertex(buffer, matrix, point(center, right, up, outer, a1, ring.scaleX, ring.scaleZ), r, g, b, alpha);
            colorVertex(buffer, matrix, point(center, right, up, inner, a1, ring.scaleX, ring.scaleZ), r, g, b, alpha / 2);
            colorVertex(buffer, matrix, point(center, right, up, inner, a0, ring.scaleX, ring.scaleZ), r, g, b, alpha / 2);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }

    /**
     * Rotates the +X axis by the camera's rotation to get screen-right in world space.
     */
    private static Vec3 cameraRight(RenderLevelStageEvent event) {
        Vector3f right = new Vector3f(1.0f, 0.0f, 0.0f);
        right.rotate(event.getCamera().rotation());
        return safeNormalize(new Vec3(right.x(), right.y(), right.z()), new Vec3(1.0d, 0.0d, 0.0d));
    }

    private static Vec3 cameraUp(RenderLevelStageEvent event) {
        Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f);
        up.rotate(event.getCamera().rotation());
        return safeNormalize(new Vec3(up.x(), up.y(), up.z()), new Vec3(0.0d, 1.0d, 0.0d));
    }

    /**
     * A null or near-zero vector is replaced by the fallback, which therefore must not be zero.
     */
    private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
        if (value == null || value.lengthSqr() < 1.0E-8d) {
            return fallback.normalize();
        }
        return value.normalize();
    }

    /**
     * The clamp leaves 128 × 0.75 unchanged, so this always returns 96.
     */
    private static double skyDrawDistance() {
        return Mth.clamp(128.0d * 0.75d, 96.0d, 256.0d);
    }

    /**
     * Crosses the normal with world up. When the normal is nearly vertical, it crosses with the X
     * axis instead, so the result is never near zero.
     */
    private static Vec3 basisRight(Vec3 normal) {
        Vec3 right = new Vec3(0.0d, 1.0d, 0.0d).cross(normal);
        if (right.lengthSqr() < 1.0E-6d) {
            right = new Vec3(1.0d, 0.0d, 0.0d).cross(normal);
        }
        return right.normalize();
    }

    /**
     * Gives a point on an ellipse in the plane spanned by right and up; scaleY stretches along up.
     */
    private static Vec3 point(Vec3 center, Vec3 right, Vec3 up, double radius, double angle, double scaleX, double scaleY) {
        return center.add(right.scale(Math.cos(angle) * radius * scaleX)).add(up.scale(Math.sin(angle) * radius * scaleY));
    }

    /**
     * radial runs from 0 at the centre to 1 at the rim. Elevation lies in −0.22..0.10 and is
     * weighted 0.8 + 1.4 × radial. At the rim the radius can therefore shrink to 0.516 or grow to
     * 1.22 of its base.
     */
    private static Vec3 elevatedPoint(Vec3 center, Vec3 right, Vec3 up, double radius, double radial, double angle, PlanetConfig planet, double surfaceAngle, double globeSpin) {
        float u = textureU(surfaceAngle, radial, globeSpin);
        float v = textureV(surfaceAngle, radial);
        double elevation = skyElevation(planet, u, v, surfaceAngle, radial);
        double displacement = 1.0d + elevation * (0.80d + radial * 1.40d);
        return point(center, right, up, radius * radial * displacement, angle, 1.0d, 1.0d);
    }

    private static void colorVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point, int r, int g, int b, int a) {
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z).setColor(r, g, b, a);
    }

    /**
     * The grey shade, tinted by the corona, is the vertex colour that multiplies the texture.
     */
    private static void texturedSkyVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point, PlanetConfig planet, double radial, double angle, double globeSpin, int alpha) {
        float u = textureU(angle, radial, globeSpin);
        float v = textureV(angle, radial);
        int shade = textureShade(planet, radial, angle, u, v);
        int color = applyCorona(planet, shade, shade, shade);
        buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
            .setUv(u, v)
            .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha);
    }

    /**
     * Treats the disc as the visible half of a sphere seen head-on and returns its longitude.
     * Without spin, U lies in 0.25..0.75: the centre gives 0.5 and the rim at angle 0 gives 0.75.
     */
    private static float textureU(double angle, double radial, double globeSpin) {
        double x = Math.cos(angle) * Mth.clamp(radial, 0.0d, 1.0d);
        double z = Math.sqrt(Math.max(0.0d, 1.0d - radial * radial));
        return (float) (Math.atan2(x, z) / (Math.PI * 2.0d) + 0.5d + globeSpin);
    }

    /**
     * Latitude of the same hemisphere point: the top of the disc maps to V = 0, the centre to 0.5
     * and the bottom to 1.
     */
    private static float textureV(double angle, double radial) {
        double y = Math.sin(angle) * Mth.clamp(radial, 0.0d, 1.0d);
        return (float) (0.5d - Math.asin(Mth.clamp(y, -1.0d, 1.0d)) / Math.PI);
    }

    /**
     * Sun-like bodies get their flat base colour. All others multiply it by sphere shading and a
     * terrain factor. The factor is 0.82 plus two noise terms (together up to about 0.41) plus
     * elevation × 3.8.
     */
    private static void planetVertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point, PlanetConfig planet, double radial, double angle, double globeSpin, int alpha) {
        int base = planet.color & 0xFFFFFF;
        if (isFullBrightSkyBody(planet)) {
            int r = (base >> 16) & 255;
            int g = (base >> 8) & 255;
            int b = base & 255;
            int color = applyCorona(planet, r, g, b);
            colorVertex(buffer, matrix, point, (color >> 16) & 255, (color >> 8) & 255, color & 255, alpha);
            return;
        }
        double shade = sphereShade(radial, angle, planet);
        float u = textureU(angle, radial, globeSpin);
        float v = textureV(angle, radial);
        double terrain = 0.82d
            + skyTerrain(u * 1.4d + 0.19d, v * 1.2d - 0.37d) * 0.26d
            + skyTerrain(u * 4.7d - 1.3d, v * 3.6d + 2.1d) * 0.15d;
        double elevation = skyElevation(planet, u, v, angle, radial);
        terrain += elevation * 3.8d;
        int r = clampColor(((base >> 16) & 255) * shade * terrain);
        int g = clampColor(((base >> 8) & 255) * shade * terrain);
        int b = clampColor((base & 255) * shade * terrain);
        int color = applyCorona(planet, r, g, b);
        colorVertex(buffer, matrix, point, (color >> 16) & 255, (color >> 8) & 255, color & 255, alpha);
    }

    /**
     * Lambert-style lighting of the hemisphere normal. The light's depth part is made positive and
     * raised by 0.35, so the light always comes partly from the viewer's side. At the centre with
     * no light set, the dot is 1 and the shade is 1.07. The rim term brightens edges in proportion
     * to atmosphere.
     */
    private static double sphereShade(double radial, double angle, PlanetConfig planet) {
        if (isFullBrightSkyBody(planet)) {
            return 1.0d;
        }
        double z = Math.sqrt(Math.max(0.0d, 1.0d - radial * radial));
        double nx = Math.cos(angle) * radial;
        double ny = Math.sin(angle) * radial;
        double nz = z;
        double lx = planet.lightX;
        double ly = planet.lightY;
        double lz = Math.abs(planet.lightZ) + 0.35d;
        double length = Math.sqrt(lx * lx + ly * ly + lz * lz);
        if (length < 0.0001d) {
            length = 1.0d;
        }
        double dot = (nx * lx + ny * ly + nz * lz) / length;
        double rim = Math.pow(1.0d - z, 1.7d) * planet.atmosphere;
        return Mth.clamp(dot * 0.72d + 0.35d + rim * 0.25d, 0.16d, 1.12d);
    }

    /**
     * The edge factor darkens from 1.12 at the centre to 0.84 at the rim. The result stays within
     * 48..255, so the texture is never fully black.
     */
    private static int textureShade(PlanetConfig planet, double radial, double angle, double u, double v) {
        if (isFullBrightSkyBody(planet)) {
            return 255;
        }
        double shade = sphereShade(radial, angle, planet);
        double elevation = skyElevation(planet, u, v, angle, radial);
        double relief = 1.0d + elevation * 5.0d;
        double edge = Mth.clamp(1.12d - radial * 0.28d, 0.72d, 1.12d);
        return Mth.clamp((int) Math.round(255.0d * shade * relief * edge), 48, 255);
    }

    /**
     * Sun bodies and sun replacements skip all shading and terrain colouring.
     */
    private static boolean isFullBrightSkyBody(PlanetConfig planet) {
        return planet.sun || planet.replaceSun;
    }

    /**
     * The raw height runs from about −0.56 to 0.44, so most of the surface sinks. The clamp to
     * −0.22..0.10 limits both dips and peaks. The centre (radial below 0.02) is never displaced.
     */
    private static double skyElevation(PlanetConfig planet, double u, double v, double angle, double radial) {
        if (planet.elevation < 0.0005d || radial < 0.02d) {
            return 0.0d;
        }
        double continents = skyTerrain(u * 0.72d + 0.13d, v * 1.12d - 0.31d);
        double ridges = Math.abs(Math.sin((u * 9.0d + v * 3.0d + angle * 0.19d) * Math.PI * 2.0d)) * 0.18d;
        double detail = skyTerrain(u * 3.7d + 2.4d, v * 3.1d - 5.2d) * 0.24d;
        double height = continents * 0.58d + detail + ridges - 0.56d;
        return Mth.clamp(height * planet.elevation * 0.48d, -0.22d, 0.10d);
    }

    /**
     * A fixed sum of three sines used as noise. It stays within 0.04..0.96, and the same u and v
     * always give the same value.
     */
    private static double skyTerrain(double u, double v) {
        double a = Math.sin((u * 37.0d + v * 13.0d) * Math.PI);
        double b = Math.sin((u * 91.0d - v * 41.0d) * Math.PI);
        double c = Math.sin((u * 17.0d + v * 83.0d) * Math.PI);
        return Mth.clamp(0.5d + a * 0.22d + b * 0.16d + c * 0.08d, 0.0d, 1.0d);
    }

    private static int clampColor(double value) {
        return Mth.clamp((int) Math.round(value), 0, 255);
    }

    /**
     * Scales each channel by the factor and clamps it to 0..255.
     */
    private static int tintColor(int color, double factor) {
        int r = clampColor(((color >> 16) & 255) * factor);
        int g = clampColor(((color >> 8) & 255) * factor);
        int b = clampColor((color & 255) * factor);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Adds the corona colour × (0.42 × corona) and lifts the channel toward white by 12% of that
     * amount. Red 100 with corona 1 and corona red 255 gives about 215.
     */
    private static int applyCorona(PlanetConfig planet, int r, int g, int b) {
        double corona = Mth.clamp(planet.corona, 0.0d, 1.0d);
        if (corona <= 0.001d) {
            return (r << 16) | (g << 8) | b;
        }
        int color = planet.coronaColor & 0xFFFFFF;
        double amount = corona * 0.42d;
        int cr = (color >> 16) & 255;
        int cg = (color >> 8) & 255;
        int cb = color & 255;
        int outR = clampColor(r + cr * amount + (255 - r) * amount * 0.12d);
        int outG = clampColor(g + cg * amount + (255 - g) * amount * 0.12d);
        int outB = clampColor(b + cb * amount + (255 - b) * amount * 0.12d);
        return (outR << 16) | (outG << 8) | outB;
    }

    /**
     * Rec. 709 luma weights, giving a value from 0 to 1.
     */
    private static double brightness(int color) {
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        return (r * 0.2126d + g * 0.7152d + b * 0.0722d) / 255.0d;
    }

    /**
     * The sky radius grows with the square root of the body radius: radius 100 gives 18.5, with
     * limits of 0.85 and 42.
     */
    static double skyBodyRadius(PlanetConfig planet) {
        double radius = Mth.clamp(Math.sqrt(Math.max(PlanetConfig.MIN_RADIUS, planet.radius)) * 1.85d, 0.85d, 42.0d);
        return Math.min(radius, 57.6d);
    }

    /**
     * Maps a distance into 68%..94% of maxDistance. A log term on the distance beyond the near
     * bound is blended 65/35 with a linear term, and each term reaches 1 at about 100000 blocks.
     * That keeps far bodies spread out instead of piling up at the edge.
     */
    private static double compressedDistance(double distance, double maxDistance) {
        double near = maxDistance * 0.68d;
        double far = maxDistance * 0.94d;
        double normalizedLog = Math.log1p(Math.max(0.0d, distance - near) / maxDistance)
            / Math.log1p(100_000.0d / maxDistance);
        double normalizedLinear = distance / 100_000.0d;
        double normalized = Math.max(0.0d, Math.min(1.0d, normalizedLog * 0.65d + normalizedLinear * 0.35d));
        return near + (far - near) * normalized;
    }

    /**
     * Copies the synced snapshots first and the local ones second, so a local entry replaces a
     * synced one with the same id.
     */
    private static Map<Integer, PlanetConfig> renderSnapshots() {
        Map<Integer, PlanetConfig> snapshots = new HashMap<>();
        for (Map.Entry<Integer, PlanetConfig> entry : PlanetClientSync.snapshots().entrySet()) {
            snapshots.put(entry.getKey(), entry.getValue().copy());
        }
        for (Map.Entry<Integer, PlanetConfig> entry : PlanetClientLocal.snapshots().entrySet()) {
            snapshots.put(entry.getKey(), entry.getValue().copy());
        }
        return snapshots;
    }

    /**
     * A non-sun body with an orbit whose target names a sun gets its light vector pointed from
     * itself to that sun, and is marked sunLit. Only the direct target is checked. Any other body
     * is returned as an unchanged copy.
     */
    private static PlanetConfig applySunLighting(RenderedPlanet rendered, Map<String, RenderedPlanet> planetsByName) {
        PlanetConfig planet = rendered.planet().copy();
        if (planet.sun) {
            return planet;
        }
        if (!PlanetOrbit.hasOrbit(planet)) {
            return planet;
        }

        RenderedPlanet target = planetsByName.get(nameKey(planet.orbitTarget));
        if (target != null && target.planet().sun) {
            Vec3 light = target.position().subtract(rendered.position());
            planet.lightX = light.x;
            planet.lightY = light.y;
            planet.lightZ = light.z;
            planet.sunLit = true;
            return planet;
        }
        return planet;
    }

    /**
     * Null becomes an empty key, so nameless bodies are left out of the lookup.
     */
    private static String nameKey(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    private enum SkyRenderPhase {
        BEFORE_WARP,
        AFTER_WARP
    }

    /**
     * position is in world space; offset is camera-relative and may be compressed. distance is the
     * true camera distance, and scale is drawn distance divided by true distance.
     */
    private record RenderedPlanet(PlanetConfig planet, Vec3 position, Vec3 offset, double distance, double scale) {
        private RenderedPlanet withPlanet(PlanetConfig planet) {
            return new RenderedPlanet(planet, position, offset, distance, scale);
        }
    }

    /**
     * direction is a unit vector. apparentRadius only sets the draw order.
     */
    private record SkyPlanet(PlanetConfig planet, Vec3 direction, double apparentRadius, double scale) {
    }
}
