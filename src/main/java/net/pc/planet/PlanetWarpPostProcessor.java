/*
 * Draws a screen-space lens warp around planets after the level has rendered. Each frame, render
 * merges the synced and local planet snapshots, projects each warping planet to screen coordinates
 * and derives a radius, strength, darkness and horizon size for it. It then keeps the four
 * heaviest sources, writes them as shader uniforms and runs the post chain. The chain and its last
 * resized window size are static state shared across frames; clear releases them and re-arms
 * loading after a failure.
 */
package net.pc.planet;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Static-only holder; the chain fields are read and written from render and clear.
 */
public final class PlanetWarpPostProcessor {
    private static final ResourceLocation WARP_CHAIN = ResourceLocation.fromNamespaceAndPath("planetcraft", "shaders/post/planet_warp.json");
    /**
     * Must match the number of Warp0..Warp3 uniform slots written by uploadSources.
     */
    private static final int MAX_WARPS = 4;

    private static PostChain chain;
    /**
     * -1 never equals a real window size, so the first ensureChain call always resizes.
     */
    private static int chainWidth = -1;
    private static int chainHeight = -1;
    /**
     * Latched on a load exception so the shader is not retried every frame; only clear resets it.
     */
    private static boolean failedToLoad;

    private PlanetWarpPostProcessor() {
    }

    /**
     * Runs only at the AFTER_LEVEL stage, so the warp distorts the finished world image. Sources
     * are collected before ensureChain, so no chain is built while nothing warps.
     */
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // No level means no world is being shown, so the chain is released and a failed load
            // may be retried later.
            clear();
            return;
        }

        List<WarpSource> sources = collectSources(event, minecraft);
        if (sources.isEmpty()) {
            return;
        }
        if (!ensureChain(minecraft)) {
            return;
        }

        uploadSources(sources);

        // Blending, depth testing and a leftover texture matrix would alter the full-screen passes
        // of the chain.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        chain.process(event.getPartialTick().getGameTimeDeltaTicks());
        // The post chain leaves its own targets bound; rebinding the main target (with viewport)
        // lets later rendering draw to the screen again.
        minecraft.getMainRenderTarget().bindWrite(true);
    }

    public static void clear() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        chainWidth = -1;
        chainHeight = -1;
        failedToLoad = false;
    }

    /**
     * Returns false while loading has failed; otherwise builds the chain lazily and resizes it
     * only when the window size changes.
     */
    private static boolean ensureChain(Minecraft minecraft) {
        if (failedToLoad) {
            return false;
        }

        RenderTarget main = minecraft.getMainRenderTarget();
        int width = minecraft.getWindow().getWidth();
        int height = minecraft.getWindow().getHeight();
        if (chain == null) {
            try {
                chain = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(), main, WARP_CHAIN);
                chainWidth = -1;
                chainHeight = -1;
            } catch (Exception exception) {
                failedToLoad = true;
                PlanetClientBootstrap.LOGGER.warn("Failed to load planet warp shader {}", WARP_CHAIN, exception);
                return false;
            }
        }

        if (width != chainWidth || height != chainHeight) {
            chain.resize(width, height);
            chainWidth = width;
            chainHeight = height;
        }

        return true;
    }

    /**
     * Returns at most MAX_WARPS sources, sorted by descending weight; an empty list means no warp
     * is drawn this frame.
     */
    private static List<WarpSource> collectSources(RenderLevelStageEvent event, Minecraft minecraft) {
        List<PlanetConfig> snapshots = new ArrayList<>();
        snapshots.addAll(PlanetClientSync.snapshots().values());
        snapshots.addAll(PlanetClientLocal.snapshots().values());
        if (snapshots.isEmpty()) {
            return List.of();
        }

        List<PlanetConfig> planets = new ArrayList<>();
        for (PlanetConfig snapshot : snapshots) {
            // Working on sanitized copies leaves the shared snapshot maps unchanged.
            PlanetConfig planet = snapshot.copy();
            planet.sanitize();
            planets.add(planet);
        }
        if (planets.isEmpty()) {
            return List.of();
        }

        double time = minecraft.level.getGameTime() + (double) event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Time of day comes back as a fraction of a day; scaling by 24000 gives ticks.
        double dayTime = minecraft.level.getTimeOfDay(event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 24000.0D;
        Vec3 camera = event.getCamera().getPosition();
        // The usable view distance is the render distance in blocks minus 48, but never below 96:
        // 12 chunks give 144, 4 chunks give 96.
        double maxDistance = Math.max(96.0D, minecraft.options.getEffectiveRenderDistance() * 16.0D - 48.0D);
        List<WarpSource> sources = new ArrayList<>();

        for (PlanetConfig planet : planets) {
            if (!planet.warp) {
                continue;
            }

            Vec3 offset;
            double drawRadius;
            if (planet.renderMode == PlanetConfig.MODE_2D) {
                Vec3 direction = PlanetSkyPlacement.direction(planet, planets, dayTime);
                // Sky-placed planets hidden behind blocks along the view ray produce no warp.
                if (isSkyDirectionBlocked(minecraft, camera, direction)) {
                    continue;
                }
                // 2D planets sit at a fixed 128 blocks from the camera in their sky direction.
                offset = direction.scale(128.0D);
                drawRadius = PlanetSkyPlacement.apparentRadius(planet);
            } else {
                Vec3 position = PlanetOrbit.position(planet, planets, time);
                offset = position.subtract(camera);
                drawRadius = planet.radius;
            }
            double distance = offset.length();
            // A planet at the camera has no direction to project, and normalize would fail on it.
            if (distance < 0.001D) {
                continue;
            }

            double scale = 1.0D;
            Vec3 drawOffset = offset;
            // Only 3D planets whose far edge passes 82% of the view distance are pulled in. With
            // maxDistance 144 the threshold is 118.08; a planet at 1000 blocks is drawn at about
            // 105.4, so its radius is scaled by about 0.105.
            if (planet.renderMode != PlanetConfig.MODE_2D
                    && distance + planet.radius > maxDistance * 0.82D) {
                double drawDistance = Math.min(distance, compressedDistance(distance, maxDistance));
                scale = drawDistance / distance;
                drawOffset = offset.normalize().scale(drawDistance);
            }

            Projected projected = project(drawOffset, event.getModelViewMatrix(), event.getProjectionMatrix());
            if (projected == null) {
                continue;
            }

            // drawRadius is scaled with the distance so the apparent size stays as if the planet
            // were not moved.
            float bodyRadius = projectedRadius(drawRadius * scale, projected.viewDepth(), event.getProjectionMatrix());
            float strength = (float) Mth.clamp(planet.bendStrength, 0.0D, 20.0D);
            if (strength <= 0.0001F) {
                continue;
            }

            // The body radius is widened by 2.45 plus 0.18 per strength unit (capped at 8),
            // floored near 0.02 and clamped to 0.016..0.58. For bodyRadius 0.05 and strength 2:
            // 0.05 × 2.81 = 0.1405, above the 0.023 floor.
            float radius = (float) Mth.clamp(
                Math.max(bodyRadius * (2.45D + Math.min(strength, 8.0F) * 0.18D), 0.018D + Math.min(0.018D, strength * 0.0025D)),
                0.016D,
                0.58D
            );
            if (!overlapsScreen(projected.x(), projected.y(), radius)) {
                continue;
            }

            // Darker bend colors give more blackness: brightness 0 gives 1.2, clamped to 1;
            // brightness 0.28 gives 0.5; 0.48 or brighter gives 0.
            float blackness = (float) Mth.clamp((0.48D - brightness(planet.bendColor & 0x00FFFFFF)) / 0.40D, 0.0D, 1.0D);
            float horizonRadius;
            if (planet.renderMode == PlanetConfig.MODE_2D) {
                // Sky planets get a weaker dark core and a thinner horizon than 3D planets.
                blackness *= 0.55F;
                horizonRadius = (float) Mth.clamp(Math.max(bodyRadius * 0.12D, radius * 0.026D), 0.002D, radius * 0.075D);
            } else {
                horizonRadius = (float) Mth.clamp(Math.max(bodyRadius * 0.72D, radius * 0.075D), 0.004D, radius * 0.20D);
            }
            // Larger, stronger warps rank first; the inverse-distance term, at most 1/32, favours
            // nearer planets.
            float weight = radius * (0.85F + strength) + (float) (1.0D / Math.max(32.0D, distance));
            sources.add(new WarpSource(
                projected.x(),
                projected.y(),
                radius,
                strength,
                blackness,
                horizonRadius,
                weight
            ));
        }

        // Sorting before truncating keeps the four heaviest sources when more are visible.
        sources.sort(Comparator.comparingDouble(WarpSource::weight).reversed());
        if (sources.size() > MAX_WARPS) {
            return new ArrayList<>(sources.subList(0, MAX_WARPS));
        }
        return sources;
    }

    /**
     * Returns the point as screen coordinates in 0..1 plus its positive view depth, or null when
     * it lies behind or within 0.05 of the camera plane or projects to a non-finite value.
     */
    private static Projected project(Vec3 offset, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        Vector4f view = new Vector4f((float) offset.x, (float) offset.y, (float) offset.z, 1.0F);
        modelViewMatrix.transform(view);
        // View space looks down negative z, so z above -0.05 means behind or almost at the camera.
        if (view.z() > -0.05F) {
            return null;
        }

        Vector4f clip = new Vector4f(view);
        projectionMatrix.transform(clip);
        float w = clip.w();
        if (Math.abs(w) < 0.00001F) {
            return null;
        }

        float ndcX = clip.x() / w;
        float ndcY = clip.y() / w;
        if (Float.isNaN(ndcX) || Float.isNaN(ndcY) || Float.isInfinite(ndcX) || Float.isInfinite(ndcY)) {
            return null;
        }

        return new Projected(ndcX * 0.5F + 0.5F, ndcY * 0.5F + 0.5F, -view.z());
    }

    /**
     * Converts a world radius to a fraction of screen height via m11, the vertical focal scale:
     * radius 10 at depth 100 with m11 1.43 gives 0.1 × 1.43 × 0.5 ≈ 0.071.
     */
    private static float projectedRadius(double radius, float viewDepth, Matrix4f projectionMatrix) {
        if (radius <= 0.0D || viewDepth <= 0.001F) {
            return 0.0F;
        }

        float verticalScale = Math.abs(projectionMatrix.m11());
        // A degenerate projection falls back to scale 1 instead of collapsing the radius to zero.
        if (verticalScale < 0.001F) {
            verticalScale = 1.0F;
        }
        return (float) Mth.clamp((radius / viewDepth) * verticalScale * 0.5D, 0.0D, 2.0D);
    }

    private static boolean overlapsScreen(float x, float y, float radius) {
        // The 1.25 × radius margin keeps warps whose centre is just off screen but whose area
        // still reaches it.
        float margin = radius * 1.25F;
        return x >= -margin && x <= 1.0F + margin && y >= -margin && y <= 1.0F + margin;
    }

    /**
     * Casts a 128-block ray against block collision shapes, ignoring fluids; without a level or
     * camera entity nothing counts as blocked.
     */
    private static boolean isSkyDirectionBlocked(Minecraft minecraft, Vec3 camera, Vec3 direction) {
        if (minecraft.level == null || minecraft.cameraEntity == null) {
            return false;
        }

        Vec3 end = camera.add(direction.normalize().scale(128.0D));
        ClipContext context = new ClipContext(
                camera,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                minecraft.cameraEntity
        );
        return minecraft.level.clip(context).getType() == HitResult.Type.BLOCK;
    }

    /**
     * All MAX_WARPS slots are written each frame; unused ones get EMPTY so values from an earlier
     * frame do not linger, and WarpCount tells the shader how many are live.
     */
    private static void uploadSources(List<WarpSource> sources) {
        chain.setUniform("WarpCount", sources.size());
        for (int i = 0; i < MAX_WARPS; i++) {
            WarpSource source = i < sources.size() ? sources.get(i) : WarpSource.EMPTY;
            String prefix = "Warp" + i;
            chain.setUniform(prefix + "X", source.x());
            chain.setUniform(prefix + "Y", source.y());
            chain.setUniform(prefix + "Radius", source.radius());
            chain.setUniform(prefix + "Strength", source.strength());
            chain.setUniform(prefix + "Blackness", source.blackness());
            chain.setUniform(prefix + "HorizonRadius", source.horizonRadius());
        }
    }

    // Squeezes far planets into the band between 68% and 94% of the view distance.
    private static double compressedDistance(double distance, double maxDistance) {
        double near = maxDistance * 0.68D;
        double far = maxDistance * 0.94D;
        // A log curve of the distance past near is blended 65/35 with a linear ratio; both are
        // scaled by 100000 blocks, so 100000 blocks or more map to far.
        double normalizedLog = Math.log1p(Math.max(0.0D, distance - near) / maxDistance)
            / Math.log1p(100000.0D / maxDistance);
        double normalizedLinear = distance / 100000.0D;
        double normalized = Math.max(0.0D, Math.min(1.0D, normalizedLog * 0.65D + normalizedLinear * 0.35D));
        return near + (far - near) * normalized;
    }

    private record Projected(float x, float y, float viewDepth) {
    }

    /**
     * Weighted luminance of a packed RGB color in 0..1: white gives 1.0, black 0.0.
     */
    private static double brightness(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        return (red * 0.2126D + green * 0.7152D + blue * 0.0722D) / 255.0D;
    }

    /**
     * weight is used only for sorting and is not uploaded.
     */
    private record WarpSource(float x, float y, float radius, float strength, float blackness, float horizonRadius, float weight) {
        private static final WarpSource EMPTY = new WarpSource(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }
}
