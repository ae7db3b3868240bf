/*
 * Checks that PlanetSkyPlacement.direction turns a 2D planet's config, the pool of all planets and
 * a time of day in ticks into a unit direction on the sky, and that pickAngle grows with rings.
 * Each test starts from skyPlanet, changes a few fields, and compares each component of the result
 * within 1.0E-6. The pool is where direction looks for sun and moon replacements and orbit
 * targets. An orbitSpeed of 1 is one turn per 24000 ticks: straight up at tick 0, -X at 6000 and
 * down at 12000.
 */
package net.pc.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class PlanetSkyPlacementTest {
    /**
     * The whole vector goes into each failure message, so a wrong sign shows on which axis it
     * happened.
     */
    private static void assertDirection(double x, double y, double z, Vec3 actual) {
        assertEquals(x, actual.x, 1.0E-6, "x of " + actual);
        assertEquals(y, actual.y, 1.0E-6, "y of " + actual);
        assertEquals(z, actual.z, 1.0E-6, "z of " + actual);
    }

    /**
     * A 2D planet 1000 blocks straight above the origin, so with no time or offset its direction
     * is (0, 1, 0).
     */
    private static PlanetConfig skyPlanet(String name) {
        PlanetConfig config = new PlanetConfig();
        config.name = name;
        config.renderMode = PlanetConfig.MODE_2D;
        config.x = 0.0D;
        config.y = 1000.0D;
        config.z = 0.0D;
        config.orbitSpeed = 1.0D;
        return config;
    }

    @Test
    void editorMadePlanetStandsWhereThePlayerLooked() {
        // As the editor makes it: 1000 blocks along the look, offset by the time of day.
        Vec3 look = new Vec3(0.3D, 0.5D, -0.8D).normalize();
        double timeOfDay = 0.37D;
        PlanetConfig planet = skyPlanet("Looked");
        planet.x = look.x * 1000.0D;
        planet.y = look.y * 1000.0D;
        planet.z = look.z * 1000.0D;
        // Worked: 0.37 of a day is 8880 ticks, a turn of 0.37 × 2π ≈ 2.325 rad; this offset takes
        // the same angle back, so the turn cancels and the planet sits on the look direction.
        planet.orbitOffset = -timeOfDay * Math.PI * 2.0D;
        planet.sanitize();

        assertDirection(look.x, look.y, look.z, PlanetSkyPlacement.direction(planet, List.of(planet), timeOfDay * 24000.0D));
    }

    @Test
    void sunAndMoonReplacementsFollowTheDay() {
        PlanetConfig sun = skyPlanet("Sun");
        sun.replaceSun = true;
        // The expected directions below are those of a sun with no offset, so this offset has no
        // effect once replaceSun is set.
        sun.orbitOffset = 2.0D;
        sun.sanitize();
        PlanetConfig moon = skyPlanet("Moon");
        moon.replaceMoon = true;
        moon.sanitize();
        List<PlanetConfig> pool = List.of(sun, moon);

        // Noon, sunset, midnight in time-of-day ticks.
        assertDirection(0, 1, 0, PlanetSkyPlacement.direction(sun, pool, 0.0D));
        assertDirection(-1, 0, 0, PlanetSkyPlacement.direction(sun, pool, 6000.0D));
        assertDirection(0, -1, 0, PlanetSkyPlacement.direction(sun, pool, 12000.0D));
        // At both times checked, the replacing moon is the sun's direction negated.
        assertDirection(0, -1, 0, PlanetSkyPlacement.direction(moon, pool, 0.0D));
        assertDirection(1, 0, 0, PlanetSkyPlacement.direction(moon, pool, 6000.0D));
    }

    @Test
    void skyPathsFollowMoonOppositeAndReverse() {
        // "Sky: Moon Path": half a turn from the sun's path.
        PlanetConfig moonPath = skyPlanet("Path");
        moonPath.orbitOffset = Math.PI;
        assertDirection(0, -1, 0, PlanetSkyPlacement.direction(moonPath, List.of(moonPath), 0.0D));

        // "Sky: Opposite": the far side of the same path.
        PlanetConfig planet = skyPlanet("Planet");
        planet.x = 600.0D;
        planet.y = 800.0D;
        Vec3 near = PlanetSkyPlacement.direction(planet, List.of(planet), 3000.0D);
        // The path turns about the Z axis, so half a turn further negates x and y and keeps z,
        // which is what far is compared against.
        planet.orbitOffset += Math.PI;
        Vec3 far = PlanetSkyPlacement.direction(planet, List.of(planet), 3000.0D);
        assertDirection(-near.x, -near.y, near.z, far);

        // A negative speed runs the path backwards: toward +X after a quarter day.
        PlanetConfig reverse = skyPlanet("Reverse");
        reverse.orbitSpeed = -1.0D;
        // Speed 1 would reach -X at 6000 ticks; -1 turns the other way.
        assertDirection(1, 0, 0, PlanetSkyPlacement.direction(reverse, List.of(reverse), 6000.0D));
    }

    @Test
    void skyPlanetCirclesItsSkyTargetAndCyclesFallBack() {
        PlanetConfig target = skyPlanet("Target");
        target.orbitSpeed = 0.0D;
        PlanetConfig moon = skyPlanet("Moonlet");
        // This name differs from "Target" only in case, and the first expectation below needs the
        // target to be found, so the lookup ignores case.
        moon.orbitTarget = "target";
        moon.orbitRadius = 100.0D;
        moon.orbitOffset = 0.0D;
        List<PlanetConfig> pool = List.of(target, moon);

        // 100 blocks to +X of a point 1000 up is (100, 1000, 0); divided by 1000 that is (0.1, 1,
        // 0), of length √1.01. A quarter day later the offset has turned from +X to +Z.
        assertDirection(0.1D / Math.sqrt(1.01D), 1.0D / Math.sqrt(1.01D), 0.0D, PlanetSkyPlacement.direction(moon, pool, 0.0D));
        assertDirection(0.0D, 1.0D / Math.sqrt(1.01D), 0.1D / Math.sqrt(1.01D), PlanetSkyPlacement.direction(moon, pool, 6000.0D));

        // A 3D target is not on the sky: the planet keeps its own path.
        target.renderMode = PlanetConfig.MODE_3D;
        // Straight up is the moonlet's own position, as if it had no target.
        assertDirection(0, 1, 0, PlanetSkyPlacement.direction(moon, pool, 0.0D));

        // A cycle ends instead of recursing.
        target.renderMode = PlanetConfig.MODE_2D;
        target.orbitTarget = "Moonlet";
        target.orbitRadius = 100.0D;
        // Each planet now orbits the other; direction still returns, and only the unit length of
        // its result is checked.
        Vec3 direction = PlanetSkyPlacement.direction(moon, pool, 0.0D);
        assertEquals(1.0D, direction.length(), 1.0E-9);
    }

    @Test
    void pickAngleGrowsWithRings() {
        PlanetConfig planet = skyPlanet("Ringed");
        planet.radius = 16.0D;
        double bare = PlanetSkyPlacement.pickAngle(planet);
        // Radius 16 is drawn 7.4 blocks wide at 96 blocks: the same angle at 128 blocks, plus 15 %.
        assertEquals(Math.atan2(7.4D * 128.0D / 96.0D, 128.0D) * 1.15D, bare, 1.0E-9);

        RingConfig ring = new RingConfig();
        ring.radiusOffset = 0.5D;
        ring.width = 0.5D;
        ring.scaleX = 1.5D;
        planet.ringConfigs.add(ring);
        // Worked: bare, 7.4 × 128 / 96 ≈ 9.87 gives atan2 ≈ 0.0769 rad, × 1.15 ≈ 0.0885; this ring
        // triples that width to 29.6, giving ≈ 0.2273 rad, × 1.15 ≈ 0.2614.
        assertEquals(Math.atan2(7.4D * 128.0D / 96.0D * 3.0D, 128.0D) * 1.15D, PlanetSkyPlacement.pickAngle(planet), 1.0E-9);
    }
}
