/*
 * Gathers editor targets and tracks the selected one plus a ring index within it. targets() merges
 * live planet entities, server snapshots and local planets, sorted by name case-insensitively,
 * then by id. Selection is by id, with -1 meaning none. It is filled in with the first entry
 * whenever planets() or targets() finds it unset.
 */
package net.pc.planet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class PlanetClientPlanets {
    private static int selectedId = -1;
    private static int selectedRingIndex = 0;

    private PlanetClientPlanets() {
    }

    public static List<PlanetEntity> planets() {
        ClientLevel level = Minecraft.getInstance().level;
        List<PlanetEntity> planets = new ArrayList<>();
        if (level == null) {
            return planets;
        }

        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof PlanetEntity planet) {
                planets.add(planet);
            }
        }
        // Sorting by id makes the default selection here the lowest id.
        planets.sort(Comparator.comparingInt(Entity::getId));
        if (!planets.isEmpty() && selectedId == -1) {
            selectedId = planets.get(0).getId();
        }
        return planets;
    }

    public static List<PlanetEditorTarget> targets() {
        Map<Integer, PlanetEditorTarget> targets = new LinkedHashMap<>();
        for (PlanetEntity planet : planets()) {
            targets.put(planet.getId(), new PlanetEditorTarget(planet.getId(), PlanetConfig.fromEntity(planet), planet));
        }

        // putIfAbsent lets a live entity win over a snapshot with the same id, while local planets
        // below use put and replace any entry.
        for (Map.Entry<Integer, PlanetConfig> entry : PlanetClientSync.snapshots().entrySet()) {
            targets.putIfAbsent(entry.getKey(), new PlanetEditorTarget(entry.getKey(), entry.getValue().copy(), null));
        }

        for (Map.Entry<Integer, PlanetConfig> entry : PlanetClientLocal.snapshots().entrySet()) {
            targets.put(entry.getKey(), new PlanetEditorTarget(entry.getKey(), entry.getValue().copy(), null, true));
        }

        List<PlanetEditorTarget> sorted = new ArrayList<>(targets.values());
        sorted.sort(Comparator.comparing(PlanetEditorTarget::name, String.CASE_INSENSITIVE_ORDER).thenComparingInt(PlanetEditorTarget::entityId));
        if (!sorted.isEmpty() && selectedId == -1) {
            selectedId = sorted.get(0).entityId();
        }
        return sorted;
    }

    /**
     * Rebuilds the full list on each call. If the selected id is gone, the first target is
     * recorded and returned; with no targets the selection becomes -1 and null is returned.
     */
    public static PlanetEditorTarget selected() {
        List<PlanetEditorTarget> targets = targets();
        for (PlanetEditorTarget target : targets) {
            if (target.entityId() == selectedId) {
                return target;
            }
        }
        if (!targets.isEmpty()) {
            selectedId = targets.get(0).entityId();
            return targets.get(0);
        }
        selectedId = -1;
        return null;
    }

    public static int selectedId() {
        return selectedId;
    }

    public static void select(int entityId) {
        selectedId = entityId;
        selectedRingIndex = 0;
    }

    public static void clearSelection() {
        selectedId = -1;
        selectedRingIndex = 0;
    }

    public static int selectedRingIndex() {
        return selectedRingIndex;
    }

    /**
     * Only the lower bound is applied here. clampSelectedRing caps it once a config is known:
     * index 5 with two rings becomes 1, and no rings give 0.
     */
    public static void selectRing(int index) {
        selectedRingIndex = Math.max(0, index);
    }

    public static void clampSelectedRing(PlanetConfig config) {
        if (config == null || config.ringConfigs.isEmpty()) {
            selectedRingIndex = 0;
            return;
        }
        selectedRingIndex = Math.max(0, Math.min(selectedRingIndex, config.ringConfigs.size() - 1));
    }

    /**
     * Joins id, render mode, sync scope and layer priority for each target in sorted order.
     * Comparing results between calls shows when those fields, or the set or order of targets,
     * have changed.
     */
    public static String signature() {
        StringBuilder builder = new StringBuilder();
        for (PlanetEditorTarget target : targets()) {
            PlanetConfig config = target.config();
            builder.append(target.entityId()).append(':')
                .append(config.renderMode).append(':')
                .append(config.syncScope).append(':')
                .append(config.layerPriority).append(';');
        }
        return builder.toString();
    }

    /**
     * Covers live planet entities only, not snapshots or local planets; the call to planets() may
     * also set the default selection.
     */
    public static Set<Integer> loadedIds() {
        Set<Integer> ids = new HashSet<>();
        for (PlanetEntity planet : planets()) {
            ids.add(planet.getId());
        }
        return ids;
    }
}
