/*
 * Checks the planet model's rules without a running game, except for one entity save/load test. It
 * covers PlanetConfig.sanitize clamping and mode rules, round trips through PlanetConfigStorage,
 * the entity's NBT and the two payload stream codecs, plus PlanetNameGenerator and PlanetOrbit.
 * Round-trip tests compare a reflection dump of every public instance field, so a newly added
 * public field is checked without changing the tests. filled, fullConfigs and describe build and
 * compare the configs, and body and assertClose serve the orbit tests.
 */
package net.pc.planet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.Test;

// The rules the server jobs rest on: sanitize, NBT storage, the payload codecs, name generation and orbits.
class PlanetRulesTest {
    // Every public field set to a distinct in-range value (ints to their index, strings "s" + index, booleans true).
    private static <T> T filled(T target, double base) throws IllegalAccessException {
        // index is bumped before use, so the first instance field gets 1; static constants are
        // skipped, so they are neither written nor counted.
        int index = 0;
        for (Field field : target.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            index++;
            // For example, base 0.3 gives the third field 0.303; fields of other types, such as
            // the ring list, are left as constructed.
            if (field.getType() == double.class) {
                field.setDouble(target, base + 0.001D * index);
            } else if (field.getType() == int.class) {
                field.setInt(target, index);
            } else if (field.getType() == boolean.class) {
                field.setBoolean(target, true);
            } else if (field.getType() == String.class) {
                field.set(target, "s" + index);
            }
        }
        return target;
    }

    // A sanitized 2D config with no field at its default (but the sun/moon flags, which reset the orbit), and two rings;
    // the second one replaces the moon.
    private static List<PlanetConfig> fullConfigs() throws IllegalAccessException {
        // The bases 0.3, 0.2 and 0.21 give the planet and each ring different doubles, so a codec
        // that swapped the rings or mixed ring and planet fields would fail the comparison.
        PlanetConfig full = filled(new PlanetConfig(), 0.3D);
        full.replaceSun = false;
        full.replaceMoon = false;
        full.ringConfigs = new ArrayList<>(List.of(filled(new RingConfig(), 0.2D), filled(new RingConfig(), 0.21D)));
        full.sanitize();
        // The copy is sanitized again after setting replaceMoon, so the moon variant round-trips
        // in the state sanitize leaves it in.
        PlanetConfig moon = full.copy();
        moon.replaceMoon = true;
        moon.sanitize();
        return List.of(full, moon);
    }

    // Field by field, rings included (sunLit is the renderer's own flag, never stored or sent).
    private static String describe(Object value) throws IllegalAccessException {
        StringBuilder text = new StringBuilder();
        // A List is walked item by item and a single object is wrapped, so a config and a ring
        // list both flatten to the same "name=value " text.
        for (Object item : value instanceof List<?> list ? list : List.of(value)) {
            for (Field field : item.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("sunLit")) {
                    Object fieldValue = field.get(item);
                    // Nested lists recurse, so each ring's fields appear inline after
                    // ringConfigs=; comparing strings makes double equality exact.
                    text.append(field.getName()).append('=').append(fieldValue instanceof List ? describe(fieldValue) : fieldValue).append(' ');
                }
            }
        }
        return text.toString();
    }

    @Test
    void sanitizeKeepsNamesAndTextsWithinThePayloadCaps() {
        PlanetConfig config = new PlanetConfig();
        // Blank and null inputs: a blank name falls back to "Planet", and a null texture or target
        // becomes "".
        config.name = "  ";
        config.texture = null;
        config.orbitTarget = null;
        config.sanitize();
        assertEquals(List.of("Planet", "", ""), List.of(config.name, config.texture, config.orbitTarget));

        config.name = "N".repeat(40);
        config.texture = "  " + "t".repeat(200) + " ";
        // The trimmed target is 32 lowercase n's and the name is 32 uppercase N's, so the target
        // is cleared as the planet's own name, ignoring case.
        config.orbitTarget = " " + "n".repeat(32) + " ";
        config.sanitize();
        assertEquals("N".repeat(32), config.name);
        assertEquals("t".repeat(128), config.texture);
        assertEquals("", config.orbitTarget, "a planet may not orbit itself");
    }

    @Test
    void sanitizeAppliesTheModeRules() {
        PlanetConfig config = new PlanetConfig();
        // Without a render mode set, client scope becomes server scope, replaceSun is cleared and
        // a speed of -100 clamps to -1.
        config.syncScope = PlanetConfig.SCOPE_CLIENT;
        config.replaceSun = true;
        config.orbitSpeed = -100.0D;
        config.sanitize();
        assertEquals(List.of(PlanetConfig.SCOPE_SERVER, false, -1.0D), List.of(config.syncScope, config.replaceSun, config.orbitSpeed));
        // An out-of-range mode of 7 falls back to MODE_2D, where client scope is kept and the same
        // -100 clamps only to -64.
        config.renderMode = 7;
        config.syncScope = PlanetConfig.SCOPE_CLIENT;
        config.orbitSpeed = -100.0D;
        config.sanitize();
        assertEquals(List.of(PlanetConfig.MODE_2D, PlanetConfig.SCOPE_CLIENT, -64.0D), List.of(config.renderMode, config.syncScope, config.orbitSpeed));
        // With both flags set, the moon flag is dropped, the target cleared and the speed set to
        // 1.0 instead of staying at -64.
        config.replaceSun = true;
        config.replaceMoon = true;
        config.orbitTarget = "Sol";
        config.sanitize();
        assertEquals(List.of(false, "", 1.0D), List.of(config.replaceMoon, config.orbitTarget, config.orbitSpeed));
    }

    @Test
    void sanitizeClampsRangesAndColours() {
        PlanetConfig config = new PlanetConfig();
        // Each case hits a different rule: 1e7 clamps to 100000, radius 0 rises to MIN_RADIUS,
        // material 9 becomes ghost, the alpha byte is stripped, and a zero atmosphere colour gets
        // its default while a zero bend colour stays 0.
        config.x = 1.0E7D;
        config.radius = 0.0D;
        config.material = 9;
        config.color = 0xFF123456;
        config.atmosphereColor = 0;
        config.bendColor = 0;
        config.sanitize();
        assertEquals(List.of(100000.0D, PlanetConfig.MIN_RADIUS), List.of(config.x, config.radius));
        assertEquals(List.of(PlanetConfig.MATERIAL_GHOST, 0x123456, 0x6FA6FF, 0), List.of(config.material, config.color, config.atmosphereColor, config.bendColor));
    }

    @Test
    void sanitizeMakesTheRingCountFollowTheRingList() {
        PlanetConfig config = new PlanetConfig();
        // Asking for 9 rings yields 6 ring configs.
        config.rings = true;
        config.ringCount = 9;
        config.sanitize();
        assertEquals(6, config.ringConfigs.size());
        // For ring index 2 the factor is 0.98, and each channel is truncated: 216 becomes 211.68,
        // then 211; 199 becomes 195.02, then 195; 154 becomes 150.92, then 150.
        RingConfig third = config.ringConfigs.get(2);
        assertEquals(0.76D, third.radiusOffset, 1.0E-9D);
        assertEquals(0.15D, third.width, 1.0E-9D);
        // 0xD8C79A shaded by 0.82 + 2 * 0.08.
        assertEquals((211 << 16) | (195 << 8) | 150, third.color);

        // Arrays.asList allows the nulls; they are dropped, and the one real ring sets ringCount 1
        // and turns rings on despite the false flag, so the list wins over the flag.
        config.ringConfigs = new ArrayList<>(Arrays.asList(null, new RingConfig(), null));
        config.rings = false;
        config.sanitize();
        assertEquals(List.of(1, true), List.of(config.ringCount, config.rings));
        // An empty list gives count 0 and rings off.
        config.ringConfigs.clear();
        config.rings = false;
        config.sanitize();
        assertEquals(List.of(0, false), List.of(config.ringCount, config.rings));
    }

    @Test
    void configStorageRoundTripsEveryFieldRingsIncluded() throws IllegalAccessException {
        for (PlanetConfig config : fullConfigs()) {
            assertEquals(describe(config), describe(PlanetConfigStorage.read(PlanetConfigStorage.write(config))));
        }
    }

    @Test
    void planetEntitySaveAndLoadKeepTheWholeConfig() throws IllegalAccessException {
        // The mod is loaded before PlanetRegistry.PLANET is resolved below.
        StandInGame.loadMod();
        ServerLevel level = new MinecraftServer().overworld();
        List<PlanetConfig> configs = new ArrayList<>(fullConfigs());
        // A MODE_3D copy is added so that save and load are also checked for the 3D render mode.
        PlanetConfig solid = configs.get(0).copy();
        solid.renderMode = PlanetConfig.MODE_3D;
        configs.add(solid);
        for (PlanetConfig config : configs) {
            PlanetEntity saved = PlanetRegistry.PLANET.get().create(level);
            saved.applyConfig(config.copy());
            CompoundTag tag = saved.saveWithoutId(new CompoundTag());
            PlanetEntity loaded = PlanetRegistry.PLANET.get().create(level);
            loaded.load(tag);
            // The config is read back from each entity, and the position is compared separately
            // with a 1e-4 tolerance.
            assertEquals(describe(PlanetConfig.fromEntity(saved)), describe(PlanetConfig.fromEntity(loaded)));
            assertTrue(saved.position().distanceTo(loaded.position()) < 1.0E-4D);
        }
    }

    @Test
    void editPayloadCodecCarriesEveryField() throws IllegalAccessException {
        for (PlanetConfig config : fullConfigs()) {
            ByteBuf bytes = Unpooled.buffer();
            // The config is sent inside an update for entity 42, and both the action and the id
            // must survive the codec.
            PlanetEditPayload.STREAM_CODEC.encode(new FriendlyByteBuf(bytes), PlanetEditPayload.update(42, config.copy()));
            PlanetEditPayload read = PlanetEditPayload.STREAM_CODEC.decode(new FriendlyByteBuf(bytes));
            assertEquals(List.of(PlanetEditPayload.UPDATE, 42), List.of(read.action(), read.entityId()));
            assertEquals(describe(config), describe(read.config()));
            // No bytes may be left over, so the decoder reads exactly what the encoder wrote.
            assertFalse(bytes.isReadable());
        }
    }

    @Test
    void texturePayloadCodecCarriesAFullChunkAndRejectsALargerOne() {
        // A chunk of exactly MAX_CHUNK_BYTES must pass; the texture and name are 160 and 80
        // characters, longer than the config caps, and still round-trip unchanged.
        byte[] data = new byte[PlanetTexturePayload.MAX_CHUNK_BYTES];
        Arrays.fill(data, (byte) 7);
        PlanetTexturePayload chunk = PlanetTexturePayload.chunk("t".repeat(160), "n".repeat(80), 1 << 20, 3, 16, data);
        ByteBuf bytes = Unpooled.buffer();
        PlanetTexturePayload.STREAM_CODEC.encode(new FriendlyByteBuf(bytes), chunk);
        PlanetTexturePayload read = PlanetTexturePayload.STREAM_CODEC.decode(new FriendlyByteBuf(bytes));
        assertEquals(List.of(chunk.texture(), chunk.name(), 1 << 20, 3, 16), List.of(read.texture(), read.name(), read.totalSize(), read.chunkIndex(), read.chunkCount()));
        assertArrayEquals(data, read.data());
        assertFalse(bytes.isReadable());

        ByteBuf large = Unpooled.buffer();
        // One byte over the limit still encodes, but decoding throws, so the limit is enforced on
        // read.
        PlanetTexturePayload.STREAM_CODEC.encode(new FriendlyByteBuf(large), PlanetTexturePayload.chunk("t", "n", 1 << 20, 0, 1, new byte[data.length + 1]));
        assertThrows(RuntimeException.class, () -> PlanetTexturePayload.STREAM_CODEC.decode(new FriendlyByteBuf(large)));
    }

    @Test
    void nameGeneratorKeepsAFreeNameAndReplacesATakenOne() {
        // The taken names include padding and uppercase to show that comparison trims and ignores
        // case.
        List<String> taken = List.of(" MARS ", "Venus");
        assertEquals("Jupiter", PlanetNameGenerator.uniqueOrRandom("  Jupiter ", taken));
        assertEquals("N".repeat(32), PlanetNameGenerator.uniqueOrRandom("N".repeat(40), taken));
        // Each of these is replaced by a random "Word word" name: "mars" clashes with " MARS ",
        // "Planet" is replaced though not taken, and blank and null have no name.
        for (String requested : new String[] {"mars", "Planet", " ", null}) {
            String name = PlanetNameGenerator.uniqueOrRandom(requested, taken);
            assertTrue(name.matches("[A-Z][a-z]+ [a-z]+"), name);
            assertNotEquals("mars", name.toLowerCase());
        }
    }

    @Test
    void orbitPositionTurnsAroundTheTarget() {
        // The target is written "sun" and resolves to "Sun". At time 0 the offset is radius 10
        // times scaleX 2, so the sun's (10, 120, 0) plus (20, 0, 0) gives (30, 120, 0).
        PlanetConfig planet = body("Planet A", "sun", 10.0D);
        planet.orbitSpeed = 0.5D;
        planet.orbitScaleX = 2.0D;
        List<PlanetConfig> all = List.of(body("Sun", "", 0.0D), planet);
        assertClose(new Vec3(30.0D, 120.0D, 0.0D), PlanetOrbit.position(planet, all, 0.0D));
        // At time π and speed 0.5 the angle is π/2, so the x term is 0; the remaining offset of 10
        // is tilted by π/2 from z into y, giving (10, 130, 0).
        planet.orbitTilt = Math.PI / 2.0D;
        assertClose(new Vec3(10.0D, 130.0D, 0.0D), PlanetOrbit.position(planet, all, Math.PI));
        planet.orbitTilt = 0.0D;
        // A rotation of π/2 turns the time-0 offset of (20, 0, 0) from x onto z.
        planet.orbitRotation = Math.PI / 2.0D;
        assertClose(new Vec3(10.0D, 120.0D, 20.0D), PlanetOrbit.position(planet, all, 0.0D));
    }

    /**
     * Every body sits at x 10 with the default y, so expected positions differ from the target
     * only by the orbit offset.
     */
    private static PlanetConfig body(String name, String target, double orbitRadius) {
        PlanetConfig config = new PlanetConfig();
        config.name = name;
        config.orbitTarget = target;
        config.orbitRadius = orbitRadius;
        config.x = 10.0D;
        return config;
    }

    @Test
    void orbitTargetsChainAndStopAtMissingOrCyclicOnes() {
        // The chain adds up: C is at x 10, B orbits C at radius 2 to reach 12, and A orbits B at
        // radius 1 to reach 13.
        PlanetConfig a = body("A", "B", 1.0D);
        PlanetConfig b = body("B", "C", 2.0D);
        assertClose(new Vec3(13.0D, 120.0D, 0.0D), PlanetOrbit.position(a, List.of(a, b, body("C", "", 0.0D)), 0.0D));
        // When the target is missing, A stays at its own position, without the offset.
        assertClose(new Vec3(10.0D, 120.0D, 0.0D), PlanetOrbit.position(a, List.of(a), 0.0D));
        // A cycle between A and B must still end with a finite result.
        b.orbitTarget = "A";
        assertTrue(Double.isFinite(PlanetOrbit.position(a, List.of(a, b), 0.0D).x));
    }

    /**
     * The failure message shows both vectors.
     */
    private static void assertClose(Vec3 expected, Vec3 actual) {
        assertTrue(expected.distanceTo(actual) < 1.0E-9D, expected + " vs " + actual);
    }
}
