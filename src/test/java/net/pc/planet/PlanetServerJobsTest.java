/*
 * Drives the server-side planet jobs end to end through StandInGame. Each test opens a world in a
 * temporary directory, sends create, update, delete or teleport payloads through PlanetNetwork,
 * and ticks. It then checks the server's entities, the configs PlanetServerPlanets remembers and
 * what PlanetClientPlanets lists. The tests only check results after a tick, so every send is
 * followed by game.tick. Each game is left in a finally block, and reopening the same directory
 * finds what was saved. The helpers look planets up by exact name on either side.
 */
package net.pc.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The server-side jobs run through the stand-in host: payloads sent as the editor sends them, then ticks.
class PlanetServerJobsTest {
    /**
     * An entity id that no planet in these tests has, so updates and teleports sent with it act on
     * a config with no loaded entity.
     */
    private static final int UNLOADED_ID = 1_000_000;

    private static PlanetConfig config(String name, double radius) {
        PlanetConfig config = new PlanetConfig();
        config.name = name;
        config.radius = radius;
        return config;
    }

    // What the editor lists for this name, or null.
    private static PlanetEditorTarget target(String name) {
        // Null when nothing matches, which the tests use to check that a planet has gone from the
        // client list.
        return PlanetClientPlanets.targets().stream().filter(t -> t.name().equals(name)).findFirst().orElse(null);
    }

    private static List<PlanetEntity> planets(ServerLevel level) {
        List<PlanetEntity> planets = new ArrayList<>();
        // Only PlanetEntity instances are collected, in the order getAllEntities yields them.
        level.getAllEntities().forEach(entity -> {
            if (entity instanceof PlanetEntity planet) {
                planets.add(planet);
            }
        });
        return planets;
    }

    private static PlanetEntity planet(ServerLevel level, String name) {
        return planets(level).stream().filter(p -> p.getPlanetName().equals(name)).findFirst().orElse(null);
    }

    private static void toLevel(StandInGame game, ServerLevel level) {
        // The server player is moved to (0, 70, 0) with zero rotation, and one tick lets the move
        // take effect before the next step.
        game.serverPlayer().teleportTo(level, 0.0D, 70.0D, 0.0D, 0.0F, 0.0F);
        game.tick();
    }

    // Creates the planet from the nether, leaves, and joins again in the overworld, where the login sync lists it.
    private static StandInGame rejoinWithNetherPlanet(Path dir, String name) {
        // The first session is always left, even if a step throws, so its world is saved before
        // the second session opens; the caller must leave the returned game.
        StandInGame game = StandInGame.open(dir);
        try {
            toLevel(game, game.server().getLevel(Level.NETHER));
            PlanetNetwork.sendCreate(config(name, 8.0D));
            game.tick();
        } finally {
            game.leave();
        }
        return StandInGame.open(dir);
    }

    @Test
    void joiningAWorldSavedWithOnePlanetShowsLoadingThenLoaded(@TempDir Path dir) {
        StandInGame game = StandInGame.open(dir);
        try {
            PlanetNetwork.sendCreate(config("Mars", 8.0D));
            game.tick();
        } finally {
            game.leave();
        }
        game = StandInGame.open(dir);
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            // For 79 ticks after the rejoin the action bar still says loading, and the next tick
            // reports the count in the singular.
            game.tick(79);
            assertEquals("Loading planets...", player.actionBar());
            game.tick();
            assertEquals("Loaded 1 planet", player.actionBar());
        } finally {
            game.leave();
        }
    }

    @Test
    void createSpawnsAUniquelyNamedPlanetTheClientLists(@TempDir Path dir) {
        StandInGame game = StandInGame.open(dir);
        try {
            PlanetNetwork.sendCreate(config("Mars", 8.0D));
            // Two identical creates in one tick: the first keeps "Mars", and the second gets a
            // different name, ignoring case.
            PlanetNetwork.sendCreate(config("Mars", 8.0D));
            game.tick();
            List<PlanetEntity> planets = planets(game.server().overworld());
            assertEquals(2, planets.size());
            assertEquals("Mars", planets.get(0).getPlanetName());
            assertNotEquals("mars", planets.get(1).getPlanetName().toLowerCase());
            // Id plus name on both sides must form the same set, so the client lists exactly the
            // server's planets.
            assertEquals(planets.stream().map(p -> p.getId() + p.getPlanetName()).collect(Collectors.toSet()),
                    PlanetClientPlanets.targets().stream().map(t -> t.entityId() + t.name()).collect(Collectors.toSet()));
        } finally {
            game.leave();
        }
    }

    @Test
    void updateChangesTheEntityOrRemembersAConfigWithNoEntity(@TempDir Path dir) {
        // Hades lives in the nether while the player is back in the overworld, so its update must
        // find an entity in another level.
        StandInGame game = rejoinWithNetherPlanet(dir, "Hades");
        try {
            PlanetNetwork.sendCreate(config("Mars", 8.0D));
            game.tick();
            PlanetEditorTarget mars = target("Mars");
            PlanetConfig edit = mars.config().copy();
            edit.x = 500.0D;
            edit.radius = 30.0D;
            edit.color = 0x123456;
            PlanetNetwork.sendUpdate(mars.entityId(), edit);
            // There is no entity for this id, so the Ghost config is only remembered, as the
            // knownConfigs and client checks below show.
            PlanetNetwork.sendUpdate(UNLOADED_ID, config("Ghost", 5.0D));
            PlanetConfig hades = target("Hades").config().copy();
            hades.radius = 46.0D;
            PlanetNetwork.sendUpdate(target("Hades").entityId(), hades);
            // Two ticks give the sends time to take effect before the checks.
            game.tick(2);

            PlanetEntity entity = planet(game.server().overworld(), "Mars");
            assertEquals(500.0D, entity.getX());
            // getRadius returns a float, hence the float expectations.
            assertEquals(30.0F, entity.getRadius());
            assertEquals(0x123456, target("Mars").config().color);
            assertTrue(PlanetServerPlanets.knownConfigs(game.server().overworld()).stream().anyMatch(c -> c.name.equals("Ghost")));
            assertEquals(5.0D, target("Ghost").config().radius);
            assertEquals(46.0F, planet(game.server().getLevel(Level.NETHER), "Hades").getRadius());

            // A rename leaves nothing remembered under the old name.
            PlanetConfig ares = target("Mars").config().copy();
            ares.name = "Ares";
            PlanetNetwork.sendUpdate(target("Mars").entityId(), ares);
            game.tick();
            assertTrue(PlanetServerPlanets.knownConfigs(game.server().overworld()).stream().noneMatch(c -> c.name.equals("Mars")));
        } finally {
            game.leave();
        }
    }

    @Test
    void deleteFindsThePlanetInAnyLevelOrDiscardsItWhenNextSeen(@TempDir Path dir) {
        StandInGame game = rejoinWithNetherPlanet(dir, "Hades");
        try {
            ServerLevel nether = game.server().getLevel(Level.NETHER);
            // One tick lets the rejoined client list Hades before its entity id is read.
            game.tick();
            PlanetEditorTarget hades = target("Hades");
            PlanetNetwork.sendDelete(hades.entityId(), hades.config().copy());
            // Deleting with id -1 matches no entity, yet it is what later removes the Ghost
            // entity, which is found by its name.
            PlanetNetwork.sendDelete(-1, config("Ghost", 1.0D));
            game.tick(2);
            assertTrue(planets(nether).isEmpty());
            assertNull(target("Hades"));

            // The deleted planet's chunk loads: it is discarded the next time the server looks at its planets.
            PlanetEntity ghost = PlanetRegistry.PLANET.get().create(game.server().overworld());
            ghost.applyConfig(config("Ghost", 4.0D));
            game.server().overworld().addFreshEntity(ghost);
            // Within 100 ticks the fresh Ghost entity is discarded on the server, gone from the
            // client level and absent from the list.
            game.tick(100);
            assertTrue(ghost.isRemoved());
            assertNull(Minecraft.getInstance().level.getEntity(ghost.getId()));
            assertNull(target("Ghost"));

            // A planet whose chunk reloaded comes back under a new id; deleting it by that id forgets it for good.
            ServerLevel overworld = game.server().overworld();
            PlanetNetwork.sendCreate(config("Mars", 8.0D));
            game.tick();
            PlanetEntity mars = planet(overworld, "Mars");
            // The entity is saved, discarded and loaded into a new entity, which gets a new id, as
            // a reloaded chunk would.
            CompoundTag saved = mars.saveWithoutId(new CompoundTag());
            mars.discard();
            PlanetEntity reloaded = PlanetRegistry.PLANET.get().create(overworld);
            reloaded.load(saved);
            overworld.addFreshEntity(reloaded);
            PlanetNetwork.sendDelete(reloaded.getId(), PlanetConfig.fromEntity(reloaded));
            // After 41 ticks no config is remembered, so a later sync cannot bring Mars back.
            game.tick(41);
            assertTrue(PlanetServerPlanets.knownConfigs(overworld).isEmpty());
            assertNull(target("Mars"));
        } finally {
            game.leave();
        }
    }

    @Test
    void teleportLandsAboveTheOrbitPositionInThePlanetsLevel(@TempDir Path dir) {
        StandInGame game = StandInGame.open(dir);
        try {
            ServerLevel nether = game.server().getLevel(Level.NETHER);
            // Sol and Luna are created while the player is in the nether, then the player returns
            // to the overworld, so the teleport must cross levels.
            toLevel(game, nether);
            PlanetConfig moon = config("Luna", 6.0D);
            moon.orbitTarget = "Sol";
            moon.orbitRadius = 200.0D;
            moon.orbitSpeed = 0.05D;
            PlanetNetwork.sendCreate(config("Sol", 40.0D));
            PlanetNetwork.sendCreate(moon);
            game.tick();
            PlanetEditorTarget luna = target("Luna");
            toLevel(game, game.server().overworld());

            PlanetNetwork.sendTeleport(luna.entityId(), luna.config().copy());
            game.tick();
            List<PlanetConfig> configs = List.of(PlanetConfig.fromEntity(planet(nether, "Sol")), PlanetConfig.fromEntity(planet(nether, "Luna")));
            // The expected spot is Luna's orbit position at the nether's current game time, raised
            // by its radius of 6 plus 24.
            Vec3 expected = PlanetOrbit.position(configs.get(1), configs, nether.getGameTime()).add(0.0D, 6.0D + 24.0D, 0.0D);
            assertSame(nether, game.serverPlayer().level());
            assertTrue(game.serverPlayer().position().distanceTo(expected) < 1.0E-6D);
            assertEquals(Level.NETHER, Minecraft.getInstance().level.dimension());
            assertTrue(Minecraft.getInstance().player.position().distanceTo(expected) < 1.0E-6D);

            // With no entity loaded, the player goes only to a planet the server remembers.
            PlanetNetwork.sendDelete(luna.entityId(), luna.config().copy());
            toLevel(game, game.server().overworld());
            PlanetConfig ghost = config("Ghost", 5.0D);
            ghost.x = 300.0D;
            PlanetNetwork.sendUpdate(UNLOADED_ID, ghost);
            PlanetNetwork.sendTeleport(luna.entityId(), luna.config().copy());
            game.tick();
            assertEquals(new Vec3(0.0D, 70.0D, 0.0D), game.serverPlayer().position());
            PlanetNetwork.sendTeleport(UNLOADED_ID, ghost);
            game.tick();
            assertEquals(300.0D, game.serverPlayer().getX());
        } finally {
            game.leave();
        }
    }

    @Test
    void planetsPersistWithTheirWholeConfigAndStayInSync(@TempDir Path dir) {
        StandInGame game = StandInGame.open(dir);
        CompoundTag saved;
        try {
            PlanetConfig saturn = config("Saturn", 30.0D);
            saturn.texture = "planetcraft:textures/planet/saturn.png";
            saturn.ringConfigs.add(new RingConfig());
            saturn.ringConfigs.add(new RingConfig());
            // The second ring is switched to the dust style, so the two stored rings differ.
            saturn.ringConfigs.get(1).style = RingConfig.STYLE_DUST;
            PlanetNetwork.sendCreate(saturn);
            PlanetNetwork.sendUpdate(UNLOADED_ID, config("Ghost", 5.0D));
            game.tick();
            saved = PlanetConfigStorage.write(PlanetConfig.fromEntity(planet(game.server().overworld(), "Saturn")));
            // 10 is the NBT compound tag type, so this counts the two stored ring compounds.
            assertEquals(2, saved.getList("Rings", 10).size());

            // A trip to the nether drops the client's snapshots; the server then sends one remembered config per 20 ticks.
            toLevel(game, game.server().getLevel(Level.NETHER));
            toLevel(game, game.server().overworld());
            while (game.server().getTickCount() % 20 != 19) {
                game.tick();
                assertNull(target("Ghost"));
            }
            // Twenty-one more ticks pass the next 20-tick send slot, so Ghost is listed again
            // under UNLOADED_ID.
            game.tick(21);
            assertEquals(UNLOADED_ID, target("Ghost").entityId());
        } finally {
            game.leave();
        }
        game = StandInGame.open(dir);
        try {
            game.tick();
            PlanetEntity saturn = planet(game.server().overworld(), "Saturn");
            // The reopened Saturn must write a tag equal to the one saved before leaving, rings
            // included.
            assertEquals(saved, PlanetConfigStorage.write(PlanetConfig.fromEntity(saturn)));
            // The new server forgot the previous one's remembered Ghost.
            game.tick(40);
            assertEquals(List.of("Saturn"), PlanetClientPlanets.targets().stream().map(PlanetEditorTarget::name).toList());
        } finally {
            game.leave();
        }
    }

    @Test
    void hyperSpeedGrowsWhileSprintFlyingAndIsRestored(@TempDir Path dir) {
        StandInGame game = StandInGame.open(dir);
        LocalPlayer player = Minecraft.getInstance().player;
        try {
            // The client player both flies and sprints, which starts the speed-up.
            player.getAbilities().flying = true;
            player.setSprinting(true);
            // For 40 ticks the flying speed stays at 0.05, the 41st tick sets it to 0.12, and each
            // later tick multiplies it by 1.075.
            game.tick(40);
            assertEquals(0.05F, player.getAbilities().getFlyingSpeed(), 1.0E-6F);
            game.tick();
            assertEquals(0.12F, player.getAbilities().getFlyingSpeed(), 1.0E-6F);
            game.tick();
            assertEquals(0.12F * 1.075F, player.getAbilities().getFlyingSpeed(), 1.0E-6F);
            // 0.12 times 1.075 to the 71st power is about 20, so the speed sits at the cap of 12.
            game.tick(70);
            assertEquals(12.0F, player.getAbilities().getFlyingSpeed(), 1.0E-6F);
            player.setSprinting(false);
            // Two ticks after sprinting stops, the speed is back at 0.05.
            game.tick(2);
            assertEquals(0.05F, player.getAbilities().getFlyingSpeed(), 1.0E-6F);
            player.setSprinting(true);
            // Forty-five ticks of sprinting again pass the 41-tick start, so growth shows once
            // more.
            game.tick(45);
            assertTrue(player.getAbilities().getFlyingSpeed() > 0.12F);
        } finally {
            game.leave();
        }
        // After leave, both the server and client players are back at 0.05, so the boosted speed
        // is not kept.
        assertEquals(0.05F, game.serverPlayer().getAbilities().getFlyingSpeed(), 1.0E-6F);
        assertEquals(0.05F, player.getAbilities().getFlyingSpeed(), 1.0E-6F);
    }
}
