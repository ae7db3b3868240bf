package net.pc.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DrawnFrame;
import net.minecraft.client.renderer.DrawnFrame.Draw;
import net.minecraft.client.renderer.DrawnFrame.Vertex;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.StandInGame;
import net.pc.PlanetcraftMod;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class PlanetRenderingTest {
    // A sphere is 28 x 44 quads of four vertices.
    private static final int SPHERE = 28 * 44 * 4;
    // The player's eyes: it stands at (0, 64, 0) looking along +Z.
    private static final double EYE_Y = 65.62D;

    private static PlanetConfig planet(String name, double x, double z, Consumer<PlanetConfig> setup) {
        PlanetConfig config = new PlanetConfig();
        config.name = name;
        config.x = x;
        // Vertices are drawn relative to the camera, so a planet at eye height draws at y 0.
        config.y = EYE_Y;
        config.z = z;
        setup.accept(config);
        return config;
    }

    private static Vec3 at(Vertex v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    private static Vec3 centre(Draw draw) {
        Vec3 sum = Vec3.ZERO;
        for (Vertex v : draw.vertices()) {
            sum = sum.add(at(v));
        }
        return sum.scale(1.0D / draw.vertices().size());
    }

    /**
     * The first draw on the layer whose vertex centre lies within half a block of the point.
     */
    private static Draw drawAround(String layer, Vec3 point) {
        return DrawnFrame.draws().stream().filter(d -> d.layer().equals(layer) && centre(d).distanceTo(point) < 0.5D)
                .findFirst().orElseThrow(() -> new AssertionError("no " + layer + " draw around " + point));
    }

    @Test
    void worldPlanetsAreDrawnAroundTheCameraRingsLastFarOnesPulledIn(@TempDir Path dir) {
        StandInGame game = StandInGame.open(dir);
        try {
            PlanetNetwork.sendCreate(planet("Near", 0, 30, p -> { }));
            PlanetNetwork.sendCreate(planet("Far", 0, 50_000, p -> { p.rings = true; p.ringCount = 1; }));
            PlanetNetwork.sendCreate(planet("Painted", -40, 40, p -> p.texture = "planetcraft:textures/planet/rock.png"));
            game.tick(3);

            Vec3 near = new Vec3(0, 0, 30);
            Draw body = drawAround("debug_quads", near);
            assertEquals(SPHERE, body.vertices().size());
            // The default radius is 8.
            assertTrue(body.vertices().stream().allMatch(v -> Math.abs(at(v).distanceTo(near) - 8.0D) < 0.01D));
            // Glow and atmosphere shells, beyond the surface.
            Draw shells = drawAround("lightning", near);
            // Two shells, each a full sphere of the same quads.
            assertEquals(2 * SPHERE, shells.vertices().size());
            assertTrue(shells.vertices().stream().allMatch(v -> at(v).distanceTo(near) > 8.5D));

            // A textured planet is a sphere of the same quads under its texture.
            Draw painted = drawAround("entity_cutout_no_cull", new Vec3(-40, 0, 40));
            assertEquals("planetcraft:textures/planet/rock.png", painted.texture().toString());
            assertEquals(SPHERE, painted.vertices().size());

            // 144 blocks of draw range (12 chunks less 48): the far planet stands between 68 % and 94 % of it.
            Draw far = DrawnFrame.draws().get(0);
            assertEquals(SPHERE, far.vertices().size());
            Vec3 farCentre = centre(far);
            // Between 144 * 0.68 = 97.92 and 144 * 0.94 = 135.36 blocks ahead.
            assertTrue(farCentre.z > 144 * 0.68D && farCentre.z < 144 * 0.94D && Math.abs(farCentre.x) < 1.0E-3D, farCentre.toString());
            assertTrue(DrawnFrame.vertices().stream().allMatch(v -> at(v).length() < 144 * 0.94D));
            // The far planet's ring comes after every body, the nearer one's included.
            Draw ring = DrawnFrame.draws().get(DrawnFrame.draws().size() - 1);
            // 96 segments, 2 quads each, 4 vertices a quad: 768.
            assertEquals(96 * 2 * 4, ring.vertices().size());
            assertTrue(centre(ring).distanceTo(farCentre) < 0.01D);

            // The entity renderer hands each drawn planet's config to the client cache.
            PlanetClientSync.clear();
            game.tick();
            assertEquals(List.of("Far", "Near", "Painted"), PlanetClientSync.snapshots().values().stream().map(c -> c.name).sorted().toList());

            // A large planet centred inside 68 % of the range stays where it is, though its far edge passes 82 %.
            PlanetNetwork.sendCreate(planet("Giant", 80, 0, p -> p.radius = 40));
            game.tick();
            Vec3 giant = new Vec3(80, 0, 0);
            assertTrue(drawAround("debug_quads", giant).vertices().stream().allMatch(v -> Math.abs(at(v).distanceTo(giant) - 40.0D) < 0.01D));
        } finally {
            game.leave();
        }
    }

    @Test
    void orbitingPlanetIsLitFromItsSun(@TempDir Path dir) {
        StandInGame game = StandInGame.open(dir);
        try {
            PlanetNetwork.sendCreate(planet("Sol", 0, 60, p -> p.sun = true));
            // Standing still on its orbit, with its sun on the side its own light (-0.4, 0.5, 0.8) would leave dark.
            PlanetNetwork.sendCreate(planet("Terra", 0, 0, p -> {
                p.orbitTarget = "Sol";
                p.orbitRadius = 20;
                p.orbitSpeed = 0;
                // Speed 0 holds Terra at the angle atan2(0.8, -0.4), about 2.03 radians.
                p.orbitOffset = Math.atan2(0.8, -0.4);
                p.atmosphere = 0;
                p.glow = 0;
            }));
            game.tick(3);

            Vec3 sun = centre(drawAround("debug_quads", new Vec3(0, 0, 60)));
            // Terra is the sphere more than 10 blocks from the sun's centre.
            Draw terra = DrawnFrame.draws().stream().filter(d -> d.layer().equals("debug_quads") && centre(d).distanceTo(sun) > 10)
                    .findFirst().orElseThrow();
            Vec3 toSun = sun.subtract(centre(terra));
            List<Vertex> byFacing = terra.vertices().stream()
                    .sorted((a, b) -> Double.compare(at(a).dot(toSun), at(b).dot(toSun))).toList();
            // The red channel, bits 16 to 23 of the vertex colour.
            int away = byFacing.get(0).color() >> 16 & 255;
            int facing = byFacing.get(byFacing.size() - 1).color() >> 16 & 255;
            assertTrue(facing > 50 && away < 10, "red facing the sun " + facing + ", away " + away);
        } finally {
            game.leave();
        }
    }

    @Test
    void warpPlanetDrawsItsCoreAndBendsTheScreenOnlyInView(@TempDir Path dir) {
        StandInGame game = StandInGame.open(dir);
        try {
            PostChain before = PostChain.latest();
            PlanetNetwork.sendCreate(planet("Hole", 0, -30, p -> {
                p.warp = true;
                p.bendStrength = 2;
            }));
            game.tick(3);

            // Behind the player: shells and a black core of 0.62 radii, no surface, and no lens.
            assertEquals(List.of("lightning"), DrawnFrame.draws().stream().map(Draw::layer).distinct().toList());
            Vec3 hole = new Vec3(0, 0, -30);
            // The core radius is 8 * 0.62 = 4.96.
            List<Vertex> core = DrawnFrame.vertices().stream().filter(v -> Math.abs(at(v).distanceTo(hole) - 8 * 0.62D) < 0.01D).toList();
            assertEquals(SPHERE, core.size());
            // Alpha 0xF8 with no colour: black.
            assertTrue(core.stream().allMatch(v -> v.color() == 0xF8000000));
            // With the hole out of view the post chain is not replaced.
            assertSame(before, PostChain.latest());

            // Yaw 180 faces -Z, so the hole at z -30 comes into view.
            Minecraft.getInstance().player.setYRot(180.0F);
            game.tick();
            PostChain chain = PostChain.latest();
            assertNotSame(before, chain);
            assertEquals("planetcraft:shaders/post/planet_warp.json", chain.getName().toString());
            // The host's blit program the chain reads, and its log setup showing the mod's warnings, come
            // with the stand-in (target/classes, as on the start path), not with the tests.
            assertTrue(PostChain.class.getResource("/assets/minecraft/shaders/program/blit.json").getPath().contains("/classes/"));
            assertTrue(PlanetcraftMod.LOGGER.isWarnEnabled());
            assertEquals(1.0F, chain.getUniform("WarpCount"));
            float x = chain.getUniform("Warp0X");
            float y = chain.getUniform("Warp0Y");
            // The lens centre is in screen fractions, inside 0 to 1 while in view.
            assertTrue(x > 0 && x < 1 && y > 0 && y < 1 && chain.getUniform("Warp0Radius") > 0, x + ", " + y);

            // Five in view: the four strongest lenses fill the shader's four slots.
            for (int i = -2; i <= 1; i++) {
                PlanetNetwork.sendCreate(planet("Hole", i * 20 + 10, -40, p -> {
                    p.warp = true;
                    p.bendStrength = 1;
                }));
            }
            game.tick(3);
            // Five are in view, but the count stops at four.
            assertEquals(4.0F, chain.getUniform("WarpCount"));
        } finally {
            game.leave();
        }
    }

    @Test
    void skyPlanetsAreDiscsAlongTheirSkyDirectionInLayerOrderWarpLast(@TempDir Path dir) {
        StandInGame game = StandInGame.open(dir);
        try {
            game.tick(); // joining clears the client-side planets
            List<Integer> ids = new ArrayList<>();
            ids.add(PlanetClientLocal.create(sky("Upper", 1, false, 0, 30)));
            ids.add(PlanetClientLocal.create(sky("Lower", 0, false, 40, 0)));
            ids.add(PlanetClientLocal.create(sky("Hole", 0, true, -40, 0)));
            Minecraft.getInstance().player.setYRot(30.0F);
            Minecraft.getInstance().player.setXRot(-50.0F);
            game.tick();

            List<PlanetConfig> planets = ids.stream().map(id -> PlanetClientLocal.snapshots().get(id)).toList();
            // The day fraction times 24000 gives the tick time the placement code takes.
            double dayTime = Minecraft.getInstance().level.getTimeOfDay(0.0F) * 24000.0D;
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            List<String> order = new ArrayList<>();
            for (Draw draw : DrawnFrame.draws()) {
                // Each disc starts at its centre; the model-view rotation is undone to get its world direction.
                Vertex first = draw.vertices().get(0);
                Vector3f view = new Vector3f(first.x(), first.y(), first.z()).rotate(camera.rotation());
                Vec3 centre = new Vec3(view.x(), view.y(), view.z());
                // Sky discs are drawn 96 blocks from the camera.
                assertEquals(96.0D, centre.length(), 0.01D);
                String name = planets.stream()
                        .filter(p -> PlanetSkyPlacement.direction(p, planets, dayTime).dot(centre.normalize()) > 0.99999D)
                        .map(p -> p.name).findFirst().orElseThrow(() -> new AssertionError("disc off every sky direction: " + centre));
                // Several draws in a row for the same disc are counted once.
                if (order.isEmpty() || !order.get(order.size() - 1).equals(name)) {
                    order.add(name);
                }
            }
            // Layer 0 comes before layer 1, and the warp planet is drawn last though it is on
            // layer 0.
            assertEquals(List.of("Lower", "Upper", "Hole"), order);

            // The camera-facing quad: centred on the sky point, 2 x half size wide and high, square to the look.
            Vec3 direction = new Vec3(1, 2, 0.5).normalize();
            // A half size of 5 gives a quad 10 wide and 10 high.
            Planet2DBillboardFix.Quad quad = Planet2DBillboardFix.makeQuad(direction, 96.0D, 5.0D);
            Vec3 middle = quad.topLeft().add(quad.topRight()).add(quad.bottomRight()).add(quad.bottomLeft()).scale(0.25D);
            assertTrue(middle.distanceTo(camera.getPosition().add(direction.scale(96.0D))) < 1.0E-5D, middle.toString());
            Vec3 across = quad.topRight().subtract(quad.topLeft());
            Vec3 down = quad.bottomLeft().subtract(quad.topLeft());
            assertEquals(10.0D, across.length(), 1.0E-5D);
            assertEquals(10.0D, down.length(), 1.0E-5D);
            // The quad's normal lies along the look, so it faces the camera.
            assertEquals(1.0D, Math.abs(across.cross(down).normalize().dot(Minecraft.getInstance().player.getLookAngle())), 1.0E-5D);
        } finally {
            game.leave();
        }
    }

    private static PlanetConfig sky(String name, int layer, boolean warp, double x, double z) {
        PlanetConfig config = planet(name, x, z, p -> { });
        // y 100 replaces the eye height set by planet.
        config.y = 100;
        config.renderMode = PlanetConfig.MODE_2D;
        config.layerPriority = layer;
        config.warp = warp;
        return config;
    }

    @Test
    void editorPreviewDrawsTheSelectedPlanetInItsBox(@TempDir Path dir) {
        StandInGame game = StandInGame.open(dir);
        try {
            game.tick(); // joining clears the client-side planets
            // A sky planet: the world pass leaves it to the sky, so every sphere drawn is the preview's.
            PlanetClientPlanets.select(PlanetClientLocal.create(sky("Shown", 0, false, 0, 0)));
            KeyMapping.click(GLFW.GLFW_KEY_P);
            game.tick();
            // The preview is turned on if it starts off, by clicking its toggle at (612, 32).
            if (DrawnFrame.texts().stream().anyMatch(t -> t.text().equals("Preview: Off"))) {
                Minecraft.getInstance().screen.mouseClicked(612, 32, 0);
                game.tick();
            }

            // The box beside the editor is 172 x 168, with the planet's name 8 pixels in from its corner (drawn after the widgets).
            DrawnFrame.Text name = DrawnFrame.texts().stream().filter(t -> t.text().equals("Shown")).reduce((a, b) -> b).orElseThrow();
            int left = name.x() - 8;
            int top = name.y() - 8;
            List<Vertex> body = DrawnFrame.vertices("debug_quads");
            assertEquals(SPHERE, body.size());
            assertTrue(body.stream().allMatch(v -> v.x() > left && v.x() < left + 172 && v.y() > top && v.y() < top + 168),
                    "sphere outside the box at " + left + ", " + top);
        } finally {
            game.leave();
        }
    }
}
