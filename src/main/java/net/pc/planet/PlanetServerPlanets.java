/*
 * Keeps a server-side cache of planet configs for each dimension, keyed both by entity id and by
 * normalized name, so planets that are not loaded can still be named, positioned and sent to
 * clients. Loaded PlanetEntity instances are the live source: scans and ticks feed them into the
 * caches through remember. Lookups fall back from id to name, and from the preferred level to all
 * levels. Deletion marks on ids and names let a planet that is not loaded be discarded the next
 * time a scan meets it. All static state belongs to one MinecraftServer and is cleared when events
 * come from a different one.
 */
package net.pc.planet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "planetcraft")
public final class PlanetServerPlanets {
    /**
     * Name-keyed entries use nameKey, so lookups ignore case and surrounding spaces; remember
     * stores a separate sanitized copy in each map.
     */
    private static final Map<ResourceKey<Level>, Map<Integer, PlanetConfig>> CONFIGS_BY_ID = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<String, PlanetConfig>> CONFIGS_BY_NAME = new HashMap<>();
    /**
     * These are one-shot deletion marks. discardIfDeleted consumes a mark when it discards the
     * matching planet, and remember clears the mark for an id or name it records again.
     */
    private static final Map<ResourceKey<Level>, Set<Integer>> DELETED_IDS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Set<String>> DELETED_NAMES = new HashMap<>();
    /**
     * The server the caches belong to, compared by reference in ensureServerScope.
     */
    private static MinecraftServer activeServer;

    private PlanetServerPlanets() { }

    public static String nextName(ServerLevel level) {
        return PlanetNameGenerator.uniqueRandom(existingNames(level));
    }

    public static String uniqueName(ServerLevel level, String requested) {
        return PlanetNameGenerator.uniqueOrRandom(requested, existingNames(level));
    }

    /**
     * Gathers raw names from loaded planets and both caches without deduplication, so the same
     * name may appear several times.
     */
    private static List<String> existingNames(ServerLevel level) {
        List<String> names = new ArrayList<>();
        for (PlanetEntity planet : allPlanets(level)) {
            names.add(planet.getPlanetName());
        }
        for (PlanetConfig config : configsById(level).values()) {
            names.add(config.name);
        }
        for (PlanetConfig config : configsByName(level).values()) {
            names.add(config.name);
        }
        return names;
    }

    /**
     * Tries a direct entity lookup first. The scan fallback goes through allPlanets, which
     * discards planets marked deleted, so the scan never returns a marked planet. Returns null
     * when nothing matches.
     */
    public static PlanetEntity findPlanet(ServerLevel level, int entityId) {
        if (level.getEntity(entityId) instanceof PlanetEntity planet) {
            return planet;
        }
        for (PlanetEntity candidate : allPlanets(level)) {
            if (candidate.getId() == entityId) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns the first loaded planet whose name key matches. A blank name or "planet" matches
     * nothing, because nameKey reduces both to an empty key.
     */
    public static PlanetEntity findPlanetByName(ServerLevel level, String name) {
        String key = nameKey(name);
        if (key.isBlank()) {
            return null;
        }
        for (PlanetEntity planet : allPlanets(level)) {
            if (key.equals(nameKey(planet.getPlanetName()))) {
                return planet;
            }
        }
        return null;
    }

    /**
     * A hit by id wins outright and gives a single result; otherwise every loaded planet sharing
     * the name key is returned, which may be several.
     */
    public static List<PlanetEntity> findPlanets(ServerLevel level, int entityId, String name) {
        PlanetEntity byId = findPlanet(level, entityId);
        if (byId != null) {
            return List.of(byId);
        }

        String key = nameKey(name);
        if (key.isBlank()) {
            return List.of();
        }

        List<PlanetEntity> matches = new ArrayList<>();
        for (PlanetEntity planet : allPlanets(level)) {
            if (key.equals(nameKey(planet.getPlanetName()))) {
                matches.add(planet);
            }
        }
        return matches;
    }

    /**
     * Only the preferred level is searched by id. The name fallback returns the first match, in
     * the order server.getAllLevels yields levels.
     */
    public static LocatedPlanet findLocatedPlanet(MinecraftServer server, ServerLevel preferredLevel, int entityId, String name) {
        PlanetEntity sameLevel = findPlanet(preferredLevel, entityId);
        if (sameLevel != null) {
            return new LocatedPlanet(preferredLevel, sameLevel);
        }

        String key = nameKey(name);
        if (key.isBlank()) {
            return null;
        }

        for (ServerLevel level : server.getAllLevels()) {
            PlanetEntity planet = findPlanetByName(level, name);
            if (planet != null) {
                return new LocatedPlanet(level, planet);
            }
        }
        return null;
    }

    /**
     * Uses the same id-then-name order as findLocatedPlanet, but collects name matches from all
     * levels instead of stopping at the first.
     */
    public static List<LocatedPlanet> findLocatedPlanets(MinecraftServer server, ServerLevel preferredLevel, int entityId, String name) {
        PlanetEntity sameLevel = findPlanet(preferredLevel, entityId);
        if (sameLevel != null) {
            return List.of(new LocatedPlanet(preferredLevel, sameLevel));
        }

        String key = nameKey(name);
        if (key.isBlank()) {
            return List.of();
        }

        List<LocatedPlanet> matches = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (PlanetEntity planet : allPlanets(level)) {
                if (key.equals(nameKey(planet.getPlanetName()))) {
                    matches.add(new LocatedPlanet(level, planet));
                }
            }
        }
        return matches;
    }

    /**
     * Each call may have side effects: planets with a pending deletion mark are discarded and
     * broadcast as deleted instead of being returned.
     */
    public static List<PlanetEntity> allPlanets(ServerLevel level) {
        List<PlanetEntity> planets = new ArrayList<>();
        // Walks a copy, since a discard below removes the entity from the level's collection.
        List<Entity> entities = new ArrayList<>();
        level.getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity instanceof PlanetEntity planet && !discardIfDeleted(planet)) {
                planets.add(planet);
            }
        }
        return planets;
    }

    /**
     * Client-side entities are ignored; the snapshot is taken from the entity's current state.
     */
    public static void remember(PlanetEntity planet) {
        if (!(planet.level() instanceof ServerLevel level)) {
            return;
        }
        PlanetConfig config = PlanetConfig.fromEntity(planet);
        remember(level, planet.getId(), config);
    }

    /**
     * Stores under the id only when it is non-negative, and under the name only when its key is
     * non-blank. A config named "planet" with id -1 is therefore not stored at all.
     */
    public static void remember(ServerLevel level, int entityId, PlanetConfig config) {
        if (config == null) {
            return;
        }

        // The config is sanitized once, then each map gets its own copy so the two maps never
        // share an instance.
        PlanetConfig copy = config.copy();
        copy.sanitize();
        if (entityId >= 0) {
            deletedIds(level).remove(entityId);
            // The id's earlier entry is forgotten first, so a renamed planet leaves nothing under
            // its old name.
            forget(level, entityId, copy.name);
            configsById(level).put(entityId, copy.copy());
        }

        String key = nameKey(copy.name);
        if (!key.isBlank()) {
            deletedNames(level).remove(key);
            configsByName(level).put(key, copy.copy());
        }
    }

    /**
     * Besides dropping the cache entries, this marks the id and the name, so the planet is
     * discarded when a later allPlanets scan finds it loaded.
     */
    public static void forgetAndDeleteIfLoadedLater(ServerLevel level, int entityId, String name) {
        forget(level, entityId, name);
        if (entityId >= 0) {
            deletedIds(level).add(entityId);
        }
        String key = nameKey(name);
        if (!key.isBlank()) {
            deletedNames(level).add(key);
        }
    }

    public static void forget(ServerLevel level, int entityId, String name) {
        // A negative id means "by name only". With no cached config for the id, the caller's name
        // decides which name entry to drop.
        PlanetConfig removed = entityId >= 0 ? configsById(level).remove(entityId) : null;
        // Every id entry carrying that name is dropped too: other ids under the name are older
        // copies of this planet, remembered before a reload gave it a new id.
        forgetName(level, removed == null ? name : removed.name);
    }

    /**
     * Drops the name entry and any id entry whose name has the same key. For example, forgetting
     * "Mars" also removes id entries named " mars ".
     */
    public static void forgetName(ServerLevel level, String name) {
        String key = nameKey(name);
        if (!key.isBlank()) {
            configsByName(level).remove(key);
            configsById(level).values().removeIf(config -> key.equals(nameKey(config.name)));
        }
    }

    /**
     * Name-only counterpart of forgetAndDeleteIfLoadedLater; no id is marked.
     */
    public static void forgetNameAndDeleteIfLoadedLater(ServerLevel level, String name) {
        forgetName(level, name);
        String key = nameKey(name);
        if (!key.isBlank()) {
            deletedNames(level).add(key);
        }
    }

    /**
     * Drops the cache entries but sets no deletion mark, so only this loaded entity is removed.
     */
    public static void deletePlanet(PlanetEntity planet) {
        if (planet.level() instanceof ServerLevel level) {
            forget(level, planet.getId(), planet.getPlanetName());
        }
        planet.discard();
    }

    /**
     * The caller's config replaces the known config with the same name key, or is appended, so the
     * orbit is computed from the edited values rather than cached ones. A null config sits at the
     * origin.
     */
    public static Vec3 currentPosition(ServerLevel level, PlanetConfig config) {
        if (config == null) {
            return Vec3.ZERO;
        }
        PlanetConfig current = config.copy();
        current.sanitize();

        List<PlanetConfig> configs = knownConfigs(level);
        replaceMatchingConfig(configs, current);
        return PlanetOrbit.position(current, configs, level.getGameTime());
    }

    /**
     * Loaded entities come first, so their live state wins over cached entries with the same name
     * key. Configs with a blank key are never deduplicated. The scan also refreshes the caches
     * through remember.
     */
    public static List<PlanetConfig> knownConfigs(ServerLevel level) {
        List<PlanetConfig> configs = new ArrayList<>();
        Set<String> names = new HashSet<>();

        for (PlanetEntity planet : allPlanets(level)) {
            PlanetConfig config = PlanetConfig.fromEntity(planet);
            remember(planet);
            addKnownConfig(configs, names, config);
        }
        for (PlanetConfig config : configsById(level).values()) {
            addKnownConfig(configs, names, config);
        }
        for (PlanetConfig config : configsByName(level).values()) {
            addKnownConfig(configs, names, config);
        }
        return configs;
    }

    @SubscribeEvent
    public static void syncLoadedPlanets(ServerTickEvent.Post event) {
        // Runs after every server tick, but only levels with players are touched.
        ensureServerScope(event.getServer());

        int tick = event.getServer().getTickCount();
        for (ServerLevel level : event.getServer().getAllLevels()) {
            if (level.players().isEmpty()) {
                continue;
            }

            // Every 100 ticks, loaded planets are recorded again, keeping the cached configs
            // current for when they unload.
            if (tick % 100 == 0) {
                for (PlanetEntity planet : allPlanets(level)) {
                    remember(planet);
                }
            }

            if (tick % 20 != 0) {
                continue;
            }
            Map<Integer, PlanetConfig> configs = configsById(level);
            if (configs.isEmpty()) {
                continue;
            }

            // Every 20 ticks one cached config per level is broadcast, rotating through the
            // entries. At tick 60 with three entries, 60 / 20 = 3 and floorMod(3, 3) = 0, which
            // picks the first entry in the map's iteration order.
            List<Map.Entry<Integer, PlanetConfig>> entries = new ArrayList<>(configs.entrySet());
            Map.Entry<Integer, PlanetConfig> entry = entries.get(Math.floorMod(tick / 20, entries.size()));
            PlanetNetwork.broadcastSnapshot(level, entry.getKey(), entry.getValue());
        }
    }

    @SubscribeEvent
    public static void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // A joining player gets all known planets at once instead of waiting for the rotating
        // broadcast.
        if (event.getEntity() instanceof ServerPlayer player) {
            ensureServerScope(player.getServer());
            syncAllToPlayer(player);
        }
    }

    /**
     * The maps are static and outlive a server, so a new server instance in the same process
     * starts with empty caches. A null server leaves the state unchanged.
     */
    private static void ensureServerScope(MinecraftServer server) {
        if (server == null || server == activeServer) {
            return;
        }
        activeServer = server;
        CONFIGS_BY_ID.clear();
        CONFIGS_BY_NAME.clear();
        DELETED_IDS.clear();
        DELETED_NAMES.clear();
    }

    /**
     * Loaded planets are sent first, then every cached id entry, so a planet that is both loaded
     * and cached is sent twice.
     */
    private static void syncAllToPlayer(ServerPlayer player) {
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (PlanetEntity planet : allPlanets(level)) {
                remember(planet);
                PacketDistributor.sendToPlayer(player, PlanetEditPayload.update(planet.getId(), PlanetConfig.fromEntity(planet)));
            }
            for (Map.Entry<Integer, PlanetConfig> entry : configsById(level).entrySet()) {
                PlanetConfig config = entry.getValue().copy();
                config.sanitize();
                PacketDistributor.sendToPlayer(player, PlanetEditPayload.update(entry.getKey(), config));
            }
        }
    }

    /**
     * Each per-dimension collection is created on first access, so callers never get null.
     */
    private static Map<Integer, PlanetConfig> configsById(ServerLevel level) {
        return CONFIGS_BY_ID.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
    }

    private static Map<String, PlanetConfig> configsByName(ServerLevel level) {
        return CONFIGS_BY_NAME.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
    }

    private static Set<Integer> deletedIds(ServerLevel level) {
        return DELETED_IDS.computeIfAbsent(level.dimension(), ignored -> new HashSet<>());
    }

    private static Set<String> deletedNames(ServerLevel level) {
        return DELETED_NAMES.computeIfAbsent(level.dimension(), ignored -> new HashSet<>());
    }

    /**
     * A config whose key is already in names is skipped, keeping the first one seen; configs with
     * a blank key are always added.
     */
    private static void addKnownConfig(List<PlanetConfig> configs, Set<String> names, PlanetConfig config) {
        PlanetConfig copy = config.copy();
        copy.sanitize();
        String key = nameKey(copy.name);
        if (!key.isBlank() && !names.add(key)) {
            return;
        }
        configs.add(copy);
    }

    /**
     * Replaces only the first entry with the same key; with a blank key the config is always
     * appended.
     */
    private static void replaceMatchingConfig(List<PlanetConfig> configs, PlanetConfig config) {
        String key = nameKey(config.name);
        if (!key.isBlank()) {
            for (int i = 0; i < configs.size(); i++) {
                if (key.equals(nameKey(configs.get(i).name))) {
                    configs.set(i, config.copy());
                    return;
                }
            }
        }
        configs.add(config.copy());
    }

    /**
     * The non-short-circuit |= makes both removals run, so a planet matching by both id and name
     * consumes both marks. The delete broadcast is sent before the entity is discarded.
     */
    private static boolean discardIfDeleted(PlanetEntity planet) {
        if (!(planet.level() instanceof ServerLevel level)) {
            return false;
        }
        boolean deleted = deletedIds(level).remove(planet.getId());
        String key = nameKey(planet.getPlanetName());
        if (!key.isBlank()) {
            deleted |= deletedNames(level).remove(key);
        }
        if (deleted) {
            PlanetNetwork.broadcastDelete(level, planet.getId(), PlanetConfig.fromEntity(planet));
            planet.discard();
        }
        return deleted;
    }

    /**
     * Normalizes names for comparison: " Mars " becomes "mars". The name "planet", in any case,
     * becomes empty, so it is treated as having no name.
     */
    private static String nameKey(String name) {
        String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return "planet".equals(key) ? "" : key;
    }

    /**
     * Pairs a found planet with the level it was found in, which the cross-level lookups return.
     */
    public record LocatedPlanet(ServerLevel level, PlanetEntity planet) {
    }
}
