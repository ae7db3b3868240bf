/*
 * Computes a planet's world position at a given time. A planet with no orbit target stays at its
 * own x, y and z. An orbiting planet finds its target by name, works out the target's position
 * recursively, and adds an offset on an ellipse that is tilted and then turned. A set of visited
 * names stops the recursion at the first repeated name in a cycle. angleFromPlanetToTarget reuses
 * the same offset to aim back at the target.
 */
package net.pc.planet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * Shared orbit math for planets.
 *
 * If a planet has an orbitTarget, its world position is the target's position
 * plus an offset around that target. The target may itself be orbiting
 * another target.
 */
public final class PlanetOrbit {
    private PlanetOrbit() {
    }

    public static boolean hasOrbit(PlanetConfig planet) {
        return planet != null && planet.orbitTarget != null && !planet.orbitTarget.isBlank();
    }

    /**
     * The public entry point starts a new visited set for each call. If the target cannot be
     * found, the planet's own coordinates are used.
     */
    public static Vec3 position(PlanetConfig planet, Collection<PlanetConfig> planets, double time) {
        if (!hasOrbit(planet)) {
            return new Vec3(planet.x, planet.y, planet.z);
        }
        PlanetConfig target = findTarget(planet, planets);
        if (target == null) {
            // Fall back to the planet's own x/y/z position when the target is not found.
            return new Vec3(planet.x, planet.y, planet.z);
        }
        return positionAround(planet, position(target, planets, time, new HashSet<>()), time);
    }

    public static Vec3 positionAround(PlanetConfig planet, Vec3 targetPosition, double time) {
        Vec3 offset = offsetFromTarget(planet, time);
        return targetPosition.add(offset);
    }

    /**
     * Horizontal angle from the planet toward its orbit target.
     */
    public static double angleFromPlanetToTarget(PlanetConfig planet, double time) {
        Vec3 offset = offsetFromTarget(planet, time);
        // Negating the offset points from the planet back to its target. An offset of (0, 0, 10)
        // gives atan2(-10, -0) = -π/2.
        return Math.atan2(-offset.z, -offset.x);
    }

    private static Vec3 offsetFromTarget(PlanetConfig planet, double time) {
        // Angles are in radians. Example: radius 10, scales 1, tilt 0, rotation 0 and angle 0 give
        // (10, 0, 0). With tilt π/2 at angle π/2, localZ = 10 turns fully into height, giving
        // about (0, 10, 0).
        double angle = time * planet.orbitSpeed + planet.orbitOffset;
        double localX = Math.cos(angle) * planet.orbitRadius * planet.orbitScaleX;
        double localZ = Math.sin(angle) * planet.orbitRadius * planet.orbitScaleZ;
        double tiltedY = localZ * Math.sin(planet.orbitTilt);
        double tiltedZ = localZ * Math.cos(planet.orbitTilt);
        double yawCos = Math.cos(planet.orbitRotation);
        double yawSin = Math.sin(planet.orbitRotation);
        double rotatedX = localX * yawCos - tiltedZ * yawSin;
        double rotatedZ = localX * yawSin + tiltedZ * yawCos;
        return new Vec3(rotatedX, tiltedY, rotatedZ);
    }

    private static Vec3 position(PlanetConfig planet, Collection<PlanetConfig> planets, double time, Set<String> visited) {
        if (!hasOrbit(planet)) {
            return new Vec3(planet.x, planet.y, planet.z);
        }
        // Names are lowercased with Locale.ROOT, matching findTarget's case-insensitive
        // comparison.
        String key = planet.name == null ? "" : planet.name.toLowerCase(Locale.ROOT);
        if (!visited.add(key)) {
            // Stops endless recursion for cyclic orbits such as A-orbits-B / B-orbits-A.
            return new Vec3(planet.x, planet.y, planet.z);
        }
        PlanetConfig target = findTarget(planet, planets);
        if (target == null) {
            return new Vec3(planet.x, planet.y, planet.z);
        }
        return positionAround(planet, position(target, planets, time, visited), time);
    }

    static PlanetConfig findTarget(PlanetConfig planet, Collection<PlanetConfig> planets) {
        if (planet.orbitTarget == null) {
            return null;
        }
        // The first planet whose name matches the target, ignoring case, is returned. A planet
        // named like the orbiting planet itself is skipped, so orbiting itself falls back to its
        // own coordinates.
        for (PlanetConfig target : planets) {
            if (target != null && target.name != null
                    && target.name.equalsIgnoreCase(planet.orbitTarget)
                    && !target.name.equalsIgnoreCase(planet.name)) {
                return target;
            }
        }
        return null;
    }
}
