/*
 * Client-side wiring for planets: two key mappings and the planet entity renderer are registered
 * on the mod bus. A per-tick game-bus handler clears every client planet cache when the level
 * changes, shows a timed action-bar loading message and handles key presses. One key opens the
 * editor; the other picks the planet nearest the crosshair, selects it and opens the editor. Every
 * render stage event passes through three renderers in a fixed order.
 */
package net.pc.planet;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

public final class PlanetClientBootstrap {
    public static final Logger LOGGER = LogManager.getLogger("BlockCloverPlanets");
    private static final KeyMapping OPEN_EDITOR = new KeyMapping(
            "key.planetcraft.planet_editor",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_P,
            "key.categories.planetcraft"
    );
    private static final KeyMapping SELECT_LOOKED_PLANET = new KeyMapping(
            "key.planetcraft.select_looked_planet",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_O,
            "key.categories.planetcraft"
    );
    /**
     * Farthest distance, in blocks along the look ray, at which a 3D planet can be picked; it also
     * scales the small depth term in the score.
     */
    private static final double SELECTION_DISTANCE = 200000.0D;

    private PlanetClientBootstrap() {
    }

    @EventBusSubscriber(modid = "planetcraft", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModEvents {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(OPEN_EDITOR);
            event.register(SELECT_LOOKED_PLANET);
        }

        @SubscribeEvent
        public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(PlanetRegistry.PLANET.get(), PlanetEntityRenderer::new);
        }
    }

    @EventBusSubscriber(modid = "planetcraft", value = Dist.CLIENT)
    public static final class GameEvents {
        /**
         * Level seen on the previous tick. Any change of object, including to or from null,
         * triggers the reset below.
         */
        private static ClientLevel lastLevel;
        private static int loadingPlanetsTicks;
        private static int loadedPlanetsTicks;

        @SubscribeEvent
        public static void clientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // Compared by reference, so a switch to any other ClientLevel clears synced, local,
            // selection and warp state, and no planet from the old level lingers.
            if (mc.level != lastLevel) {
                lastLevel = mc.level;
                PlanetClientSync.clear();
                PlanetClientLocal.clear();
                PlanetClientPlanets.clearSelection();
                PlanetWarpPostProcessor.clear();
                // At 20 ticks per second this gives about four seconds of "Loading planets..." and
                // then two of the count; with no level nothing is shown.
                loadingPlanetsTicks = mc.level == null ? 0 : 80;
                loadedPlanetsTicks = 0;
            }
            if (mc.level != null) {
                PlanetClientSync.tick();
            }
            tickLoadingMessage(mc);

            // Drains every queued press so none is replayed on a later tick; presses made without
            // a player are consumed and dropped.
            while (OPEN_EDITOR.consumeClick()) {
                if (mc.player != null) {
                    mc.setScreen(new PlanetEditorScreen());
                }
            }

            while (SELECT_LOOKED_PLANET.consumeClick()) {
                if (mc.player != null && mc.screen == null) {
                    selectLookedPlanet(mc);
                }
            }
        }

        /**
         * The text is re-sent on each tick while a counter runs. The last loading tick arms the
         * loaded counter, so the count first appears on the next tick, e.g. "Loaded 1 planet" or
         * "Loaded 3 planets".
         */
        private static void tickLoadingMessage(Minecraft mc) {
            if (mc.player == null) {
                return;
            }

            if (loadingPlanetsTicks > 0) {
                mc.player.displayClientMessage(Component.literal("Loading planets..."), true);
                loadingPlanetsTicks--;
                if (loadingPlanetsTicks == 0) {
                    loadedPlanetsTicks = 40;
                }
                return;
            }

            if (loadedPlanetsTicks > 0) {
                int count = PlanetClientPlanets.targets().size();
                mc.player.displayClientMessage(Component.literal("Loaded " + count + " planet" + (count == 1 ? "" : "s")), true);
                loadedPlanetsTicks--;
            }
        }

        @SubscribeEvent
        public static void renderCachedPlanets(RenderLevelStageEvent event) {
            PlanetWorldRenderer.renderBeforeWarp(event);
            PlanetWarpPostProcessor.render(event);
            PlanetWorldRenderer.render(event);
        }

        private static void selectLookedPlanet(Minecraft mc) {
            List<PlanetEditorTarget> targets = PlanetClientPlanets.targets();
            if (targets.isEmpty()) {
                mc.player.displayClientMessage(Component.literal("No planets loaded to select"), true);
                return;
            }

            // Orbit and sky placement take the whole set of planets, so a sanitized config for
            // each is gathered first and passed as the pool.
            List<PlanetConfig> pool = new ArrayList<>();
            for (PlanetEditorTarget target : targets) {
                PlanetConfig config = target.config().copy();
                config.sanitize();
                pool.add(config);
            }

            Vec3 eye = mc.player.getEyePosition();
            Vec3 look = mc.player.getLookAngle().normalize();
            double time = mc.level == null ? 0.0D : mc.level.getGameTime();
            // getTimeOfDay gives a 0 to 1 fraction that is scaled to ticks; e.g. 0.25 becomes
            // 6000.
            double dayTime = mc.level == null ? 0.0D : mc.level.getTimeOfDay(0.0F) * 24000.0D;
            PlanetEditorTarget best = null;
            double bestScore = Double.MAX_VALUE;

            for (PlanetEditorTarget target : targets) {
                PlanetConfig config = target.config().copy();
                config.sanitize();
                Vec3 position = PlanetOrbit.position(config, pool, time);

                // 2D planets sit on the sky, so they are matched by angle. Directions blocked by
                // terrain or behind the player are skipped, and the score is the angular miss over
                // the pick angle: 0.01 rad against 0.04 scores 0.25. Both kinds of planet share
                // bestScore.
                if (config.renderMode == PlanetConfig.MODE_2D) {
                    Vec3 dir = PlanetSkyPlacement.direction(config, pool, dayTime);
                    if (dir == null || dir.lengthSqr() < 1.0E-8D || isSkyDirectionBlocked(mc, eye, dir)) {
                        continue;
                    }
                    double dot = dir.normalize().dot(look);
                    if (dot <= 0.0D) {
                        continue;
                    }
                    // The clamp keeps acos in its domain when rounding pushes dot just past 1.
                    double angularMiss = Math.acos(Math.max(-1.0D, Math.min(1.0D, dot)));
                    double angularRadius = PlanetSkyPlacement.pickAngle(config);
                    if (angularMiss <= angularRadius) {
                        double score = angularMiss / angularRadius;
                        if (score < bestScore) {
                            bestScore = score;
                            best = target;
                        }
                    }
                    continue;
                }

                // For 3D planets the centre is projected onto the look ray, and forwardDistance is
                // how far along it the centre lies.
                Vec3 toPlanet = position.subtract(eye);
                double forwardDistance = toPlanet.dot(look);
                if (forwardDistance <= 0.0D || forwardDistance > SELECTION_DISTANCE) {
                    continue;
                }

                Vec3 nearestLookPoint = eye.add(look.scale(forwardDistance));
                double missDistance = position.distanceTo(nearestLookPoint);
                double radius = pickRadius(config, forwardDistance);
                if (missDistance <= radius) {
                    // The normalized miss plus a depth term (1/8 at SELECTION_DISTANCE) favours
                    // nearer planets. Miss 5 of radius 20 at 40000 blocks scores 0.25 + 0.025 =
                    // 0.275.
                    double score = missDistance / radius + (forwardDistance / (SELECTION_DISTANCE * 8.0D));
                    if (score < bestScore) {
                        bestScore = score;
                        best = target;
                    }
                }
            }

            if (best == null) {
                mc.player.displayClientMessage(Component.literal("No planet under crosshair"), true);
                return;
            }

            PlanetClientPlanets.select(best.entityId());
            mc.player.displayClientMessage(Component.literal("Selected " + best.name()), true);
            mc.setScreen(new PlanetEditorScreen());
        }

        /**
         * Casts 128 blocks from the eye against block collision shapes, ignoring fluids. Without a
         * level or camera entity, nothing counts as blocked.
         */
        private static boolean isSkyDirectionBlocked(Minecraft mc, Vec3 eye, Vec3 direction) {
            if (mc.level == null || mc.cameraEntity == null) {
                return false;
            }
            Vec3 end = eye.add(direction.normalize().scale(128.0D));
            ClipContext clip = new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.cameraEntity);
            return mc.level.clip(clip).getType() == HitResult.Type.BLOCK;
        }

        /**
         * Takes the larger of the planet radius (at least 1) and each ring's outer extent, then
         * pads by 15 percent, with a floor of 6 blocks or 0.6 percent of distance. Radius 10 with
         * ring offset 0.5, width 1, scale 1 gives 25, then 28.75. At 10000 blocks, 60 wins.
         */
        private static double pickRadius(PlanetConfig planet, double distance) {
            double selectionRadius = Math.max(1.0D, planet.radius);
            for (RingConfig ring : planet.ringConfigs) {
                selectionRadius = Math.max(selectionRadius, planet.radius * (1.0D + ring.radiusOffset + ring.width) * Math.max(ring.scaleX, ring.scaleZ));
            }
            double farHelp = Math.max(6.0D, distance * 0.006D);
            return Math.max(selectionRadius * 1.15D, farHelp);
        }
    }
}
