/*
 * Smoke test of mod loading. After StandInGame.loadMod it checks that the planet entity type
 * exists with a renderer provider. It then checks that both planetcraft payload ids are known for
 * every packet direction and that exactly two key mappings exist, bound to P and O. Finally, in an
 * opened game, it checks that the entity type creates a PlanetEntity and that player tick events
 * posted on the game bus reach the mod's listeners.
 */
package net.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.StandInGame;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.pc.planet.PlanetEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class PlanetcraftModTest {
    @Test
    void modLoadsAndRegistersEverything(@TempDir Path gameDir) {
        StandInGame.loadMod();

        EntityType<?> planetType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("planetcraft", "planet"));
        assertNotNull(planetType);
        assertNotNull(EntityRenderers.provider(planetType));
        for (PacketFlow flow : PacketFlow.values()) {
            // This is checked for each PacketFlow value because addNetworkMessage registers
            // payloads both ways. A payload missing in one direction fails with that flow's name
            // as the message.
            assertTrue(NetworkRegistry.payloads(flow).keySet().containsAll(List.of(
                    ResourceLocation.fromNamespaceAndPath("planetcraft", "planet_edit"),
                    ResourceLocation.fromNamespaceAndPath("planetcraft", "planet_texture"))), flow.name());
        }
        // Collectors.toMap throws on a duplicate mapping name. The map equality below then demands
        // exactly these two entries, so any extra mapping fails.
        Map<String, Integer> keys = StandInGame.keyMappings().stream()
                .collect(Collectors.toMap(KeyMapping::getName, KeyMapping::getKeyCode));
        assertEquals(Map.of("key.planetcraft.planet_editor", GLFW.GLFW_KEY_P,
                "key.planetcraft.select_looked_planet", GLFW.GLFW_KEY_O), keys);

        StandInGame game = StandInGame.open(gameDir);
        try {
            assertInstanceOf(PlanetEntity.class, planetType.create(game.server().overworld()));
            // The game-bus subscribers listen: flying while sprinting speeds the player up.
            ServerPlayer player = game.serverPlayer();
            player.getAbilities().flying = true;
            player.setSprinting(true);
            for (int i = 0; i < 40; i++) {
                // The events go straight onto NeoForge.EVENT_BUS, so only listeners registered
                // there see them. The assertion pins the flying speed left after 40 such ticks at
                // 0.12, within 1e-6.
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
            assertEquals(0.12F, player.getAbilities().getFlyingSpeed(), 1.0E-6F);
        } finally {
            game.leave();
        }
    }
}
