/*
 * Holds planets that exist only on this client, keyed by negative ids that count down from -1000.
 * Each stored config is a copy forced to 2D rendering and client scope, then sanitized; clear also
 * resets the id counter.
 */
package net.pc.planet;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PlanetClientLocal {
    private static final Map<Integer, PlanetConfig> PLANETS = new LinkedHashMap<>();
    private static int nextId = -1000;

    private PlanetClientLocal() {
    }

    public static int create(PlanetConfig config) {
        PlanetConfig copy = config.copy();
        if (copy.renderMode == PlanetConfig.MODE_3D) {
            copy.renderMode = PlanetConfig.MODE_2D;
        }
        copy.syncScope = PlanetConfig.SCOPE_CLIENT;
        copy.sanitize();
        int id = nextId--;
        PLANETS.put(id, copy);
        return id;
    }

    /**
     * Non-negative ids are ignored, so server entity ids never enter this map.
     */
    public static void put(int entityId, PlanetConfig config) {
        if (entityId >= 0) {
            return;
        }
        PlanetConfig copy = config.copy();
        if (copy.renderMode == PlanetConfig.MODE_3D) {
            copy.renderMode = PlanetConfig.MODE_2D;
        }
        copy.syncScope = PlanetConfig.SCOPE_CLIENT;
        copy.sanitize();
        PLANETS.put(entityId, copy);
    }

    public static void remove(int entityId) {
        PLANETS.remove(entityId);
    }

    public static boolean isLocal(int entityId) {
        return PLANETS.containsKey(entityId);
    }

    /**
     * Returns the live map, whose iteration follows insertion order.
     */
    public static Map<Integer, PlanetConfig> snapshots() {
        return PLANETS;
    }

    public static void clear() {
        PLANETS.clear();
        nextId = -1000;
    }
}
