package net.pc.planet;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PlanetClientSync {
    private static final Map<Integer, PlanetConfig> SNAPSHOTS = new HashMap<>();

    private PlanetClientSync() {
    }

    public static void handle(PlanetEditPayload payload) {
        // A delete removes; an update or a create stores; any other action is ignored.
        if (payload.action() == PlanetEditPayload.DELETE) {
            remove(payload.entityId(), payload.config().name);
        } else if (payload.action() == PlanetEditPayload.UPDATE || payload.action() == PlanetEditPayload.CREATE) {
            put(payload.entityId(), payload.config());
        }
    }

    public static void put(int entityId, PlanetConfig config) {
        // Negative ids are local-only and never stored as synced snapshots.
        if (entityId < 0) {
            return;
        }
        SNAPSHOTS.put(entityId, config.copy());
    }

    public static void remove(int entityId, String name) {
        if (entityId >= 0) {
            SNAPSHOTS.remove(entityId);
        }

        // Then by trimmed lowercase name, which also drops the copies a planet left under older ids
        // before a reload gave it a new one.
        String key = nameKey(name);
        // Blank names and the name "planet" map to an empty key and remove nothing.
        if (key.isBlank()) {
            return;
        }
        SNAPSHOTS.entrySet().removeIf(entry -> key.equals(nameKey(entry.getValue().name)));
    }

    public static void tick() {
    }

    public static void clear() {
        SNAPSHOTS.clear();
    }

    public static Map<Integer, PlanetConfig> snapshots() {
        return SNAPSHOTS;
    }

    private static String nameKey(String name) {
        String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return "planet".equals(key) ? "" : key;
    }
}
