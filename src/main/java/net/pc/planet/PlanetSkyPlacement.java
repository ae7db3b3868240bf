package net.pc.planet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Where 2D (sky) planets stand in the sky.
 *
 * A sky planet's x/y/z is a point on the sky that turns with the day like the sun, stretched,
 * tilted and turned by its orbit settings. A sky planet orbiting another sky planet circles
 * that planet's sky point.
 */
public final class PlanetSkyPlacement {
    // Sky bodies are placed this far from the viewer by the warp pass and the sky ray.
    private static final double SKY_DISTANCE = 128.0D;
    // The sky renderer draws the discs at 96 blocks and caps them at 35% of that.
    private static final double SKY_DRAW_DISTANCE = 96.0D;

    private PlanetSkyPlacement() {
    }

    /**
     * Unit vector from the viewer toward the planet at the given time of day in ticks.
     */
    public static Vec3 direction(PlanetConfig planet, Collection<PlanetConfig> planets, double dayTime) {
        // A fresh visited set per call, so each lookup follows the orbit chain from the start.
        return skyPoint(planet, planets, dayTime, new HashSet<>()).normalize();
    }

    /**
     * Radius in blocks at the 128-block sky distance, at the angular size the sky renderer draws.
     */
    public static double apparentRadius(PlanetConfig planet) {
        // The disc is capped at 96 * 0.35 = 33.6 blocks, so at 128 blocks the result is at most
        // 33.6 * 128 / 96 = 44.8.
        double drawRadius = Math.min(PlanetWorldRenderer.skyBodyRadius(planet), SKY_DRAW_DISTANCE * 0.35D);
        return drawRadius * SKY_DISTANCE / SKY_DRAW_DISTANCE;
    }

    /**
     * Angular radius in radians within which the planet is picked; rings widen it as they
     * widen the pick radius of 3D planets.
     */
    public static double pickAngle(PlanetConfig planet) {
        double ringFactor = 1.0D;
        for (RingConfig ring : planet.ringConfigs) {
            // Outer ring edge in planet radii, times the larger ring scale, and never below 1.
            // Offset 0.5, width 1, scale 1 gives 2.5.
            ringFactor = Math.max(ringFactor, (1.0D + ring.radiusOffset + ring.width) * Math.max(ring.scaleX, ring.scaleZ));
        }
        // A 15% margin over the drawn angle, with a floor of 0.006 radians so very small planets
        // can still be picked.
        return Math.max(0.006D, Math.atan2(apparentRadius(planet) * ringFactor, SKY_DISTANCE) * 1.15D);
    }

    private static Vec3 skyPoint(PlanetConfig planet, Collection<PlanetConfig> planets, double dayTime, Set<String> visited) {
        // Names are compared case-blind, and a null name counts as the empty key.
        String key = planet.name == null ? "" : planet.name.toLowerCase(Locale.ROOT);
        // add returns false when a planet comes up again, so an orbit cycle falls back to the
        // planet's own path instead of recursing forever.
        if (PlanetOrbit.hasOrbit(planet) && visited.add(key)) {
            PlanetConfig target = PlanetOrbit.findTarget(planet, planets);
            // Only a 2D target gives a sky point to circle; a missing or 3D target leaves the
            // planet on its own path.
            if (target != null && target.renderMode == PlanetConfig.MODE_2D) {
                Vec3 targetPoint = skyPoint(target, planets, dayTime, visited);
                // One full turn around the target per 24000-tick day.
                return PlanetOrbit.positionAround(planet, targetPoint, dayTime / 24000.0D * Math.PI * 2.0D);
            }
        }
        return ownPath(planet, dayTime);
    }

    private static Vec3 ownPath(PlanetConfig planet, double dayTime) {
        // dayTime 6000 with speed 1 and offset 0 gives a quarter turn, PI / 2.
        double angle = dayTime / 24000.0D * Math.PI * 2.0D * planet.orbitSpeed + planet.orbitOffset;
        if (planet.replaceMoon) {
            // The moon stands opposite the sun.
            angle += Math.PI;
        }
        Vec3 point = new Vec3(planet.x, planet.y, planet.z);
        // A zero point has no direction to normalize, so it is treated as straight up.
        if (point.lengthSqr() < 1.0E-8D) {
            point = new Vec3(0.0D, 1.0D, 0.0D);
        }
        // Turn about the Z axis as the sun does: straight up at angle 0, toward -X at a quarter turn.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = (point.x * cos - point.y * sin) * planet.orbitScaleX;
        double y = point.x * sin + point.y * cos;
        double z = point.z * planet.orbitScaleZ;
        // Tilt turns about the X axis.
        double tiltedY = y * Math.cos(planet.orbitTilt) - z * Math.sin(planet.orbitTilt);
        double tiltedZ = y * Math.sin(planet.orbitTilt) + z * Math.cos(planet.orbitTilt);
        // The orbit rotation then turns the point about the vertical Y axis.
        double yawCos = Math.cos(planet.orbitRotation);
        double yawSin = Math.sin(planet.orbitRotation);
        return new Vec3(x * yawCos - tiltedZ * yawSin, tiltedY, x * yawSin + tiltedZ * yawCos);
    }
}
