/*
 * Carries planet edits and textures between client and server. The client's send methods may first
 * ask the texture library to upload a texture, then send a create, update, delete or teleport
 * action. On the server, handle runs the action on the main thread and answers with update or
 * delete payloads to clients. Clientbound payloads of the same types are passed by reflection to
 * PlanetClientSync or PlanetTextureLibrary. Other server code uses the broadcast helpers to
 * announce deletions and planet state.
 */
package net.pc.planet;

import java.util.List;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.pc.PlanetcraftMod;

/**
 * Network payloads for creating, editing, deleting and teleporting to planets,
 * and for sharing planet textures.
 */
public final class PlanetNetwork {
    private PlanetNetwork() {
    }

    /**
     * Each payload type has a single handler for both directions, and the handler branches on
     * context.flow(). PlanetRegistry.register calls this.
     */
    public static void register() {
        PlanetcraftMod.addNetworkMessage(PlanetEditPayload.TYPE, PlanetEditPayload.STREAM_CODEC,
                PlanetNetwork::handle);
        PlanetcraftMod.addNetworkMessage(PlanetTexturePayload.TYPE, PlanetTexturePayload.STREAM_CODEC,
                PlanetNetwork::handleTexture);
    }

    /**
     * The texture upload is tried first. A blank texture or a missing library skips the upload
     * without stopping the create payload.
     */
    public static void sendCreate(PlanetConfig config) {
        tryUploadTexture(config);
        PacketDistributor.sendToServer(PlanetEditPayload.create(config));
    }

    public static void sendUpdate(int entityId, PlanetConfig config) {
        tryUploadTexture(config);
        PacketDistributor.sendToServer(PlanetEditPayload.update(entityId, config));
    }

    public static void sendDelete(int entityId) {
        PacketDistributor.sendToServer(PlanetEditPayload.delete(entityId));
    }

    /**
     * The server looks planets up by both this id and the config's name, so the name can find a
     * planet whose id the client has wrong.
     */
    public static void sendDelete(int entityId, PlanetConfig config) {
        PacketDistributor.sendToServer(PlanetEditPayload.delete(entityId, config));
    }

    public static void sendTeleport(int entityId) {
        PacketDistributor.sendToServer(PlanetEditPayload.teleport(entityId));
    }

    public static void sendTeleport(int entityId, PlanetConfig config) {
        PacketDistributor.sendToServer(PlanetEditPayload.teleport(entityId, config));
    }

    private static void handle(PlanetEditPayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.CLIENTBOUND) {
            handleClientbound(payload, context);
            return;
        }

        // Serverbound work is queued with enqueueWork so it runs on the server thread. Payloads
        // whose sender is not a ServerPlayer are dropped.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            if (payload.action() == PlanetEditPayload.CREATE) {
                PlanetConfig config = payload.config();
                // The config is sanitized before uniqueName so the name is cleaned before any
                // clash is resolved. The new planet is moved by placeSkyEntityForTracking before
                // addFreshEntity, so it enters the world already at its final spot.
                config.sanitize();
                config.name = PlanetServerPlanets.uniqueName(player.serverLevel(), config.name);
                PlanetEntity planet = new PlanetEntity(PlanetRegistry.PLANET.get(), player.serverLevel());
                planet.applyConfig(config);
                placeSkyEntityForTracking(planet, player, config);
                player.serverLevel().addFreshEntity(planet);
                PlanetServerPlanets.remember(planet);
                broadcastSnapshot(planet);
            } else if (payload.action() == PlanetEditPayload.UPDATE) {
                PlanetServerPlanets.LocatedPlanet located = PlanetServerPlanets.findLocatedPlanet(player.getServer(),
                        player.serverLevel(), payload.entityId(), payload.config().name);
                PlanetEntity planet = located == null ? null : located.planet();

                if (planet != null) {
                    planet.applyConfig(payload.config());
                    placeSkyEntityForTracking(planet, player, payload.config());
                    PlanetServerPlanets.remember(planet);
                    broadcastSnapshot(planet);
                } else {
                    // No loaded entity: remember the config and sync it to clients.
                    PlanetConfig config = payload.config().copy();
                    config.sanitize();
                    PlanetServerPlanets.remember(player.serverLevel(), payload.entityId(), config);
                    broadcastSnapshot(player.serverLevel(), payload.entityId(), config);
                }
            } else if (payload.action() == PlanetEditPayload.DELETE) {
                // A delete can match several planets, each with its own level. Every match is
                // removed, and each one is announced under its own entity id.
                List<PlanetServerPlanets.LocatedPlanet> planets = PlanetServerPlanets.findLocatedPlanets(player.getServer(),
                        player.serverLevel(), payload.entityId(), payload.config().name);
                if (planets.isEmpty()) {
                    PlanetConfig config = payload.config().copy();
                    config.sanitize();
                    // No loaded planet matched, but the delete is still recorded and broadcast so
                    // clients holding a copy drop it.
                    PlanetServerPlanets.forgetAndDeleteIfLoadedLater(player.serverLevel(), payload.entityId(), config.name);
                    PacketDistributor.sendToPlayersInDimension(player.serverLevel(),
                            PlanetEditPayload.delete(payload.entityId(), config));
                    PacketDistributor.sendToAllPlayers(PlanetEditPayload.delete(payload.entityId(), config));
                } else {
                    for (PlanetServerPlanets.LocatedPlanet located : planets) {
                        PlanetEntity planet = located.planet();
                        int id = planet.getId();
                        // The config is read from the entity before deletePlanet, so the delete
                        // payload carries the planet's real name and settings.
                        PlanetConfig config = PlanetConfig.fromEntity(planet);
                        PlanetServerPlanets.deletePlanet(planet);
                        PacketDistributor.sendToPlayersInDimension(located.level(),
                                PlanetEditPayload.delete(id, config));
                        PacketDistributor.sendToAllPlayers(PlanetEditPayload.delete(id, config));
                    }
                }
            } else if (payload.action() == PlanetEditPayload.TELEPORT) {
                PlanetServerPlanets.LocatedPlanet located = PlanetServerPlanets.findLocatedPlanet(player.getServer(),
                        player.serverLevel(), payload.entityId(), payload.config().name);
                if (located != null) {
                    PlanetEntity planet = located.planet();
                    PlanetConfig config = PlanetConfig.fromEntity(planet);
                    // The stored position of an orbiting planet can lag its orbit, so the live
                    // orbit position is computed instead.
                    Vec3 livePosition = PlanetOrbit.hasOrbit(config)
                            ? PlanetServerPlanets.currentPosition(located.level(), config)
                            : planet.position();
                    teleportToPlanet(player, located.level(), config, livePosition);
                } else {
                    // With no loaded entity, only a planet the server remembers is a destination,
                    // at its remembered config.
                    PlanetConfig known = PlanetServerPlanets.knownConfigs(player.serverLevel()).stream()
                            .filter(config -> config.name.equalsIgnoreCase(payload.config().name.trim())).findFirst().orElse(null);
                    teleportToPlanet(player, player.serverLevel(), known,
                            PlanetServerPlanets.currentPosition(player.serverLevel(), known));
                }
            }
        });
    }

    private static void handleTexture(PlanetTexturePayload payload, IPayloadContext context) {
        if (context.flow() == PacketFlow.CLIENTBOUND) {
            // receiveClientbound gets a callback for a texture that is ready, and the callback
            // hands it to PlanetTextureLibrary.receiveSharedTexture. A reflection failure is only
            // logged.
            context.enqueueWork(() -> PlanetTextureTransfer.receiveClientbound(payload, texture -> {
                try {
                    Class<?> handler = Class.forName("net.pc.planet.PlanetTextureLibrary");
                    handler.getMethod("receiveSharedTexture", String.class, String.class, byte[].class)
                            .invoke(null, texture.texture(), texture.name(), texture.bytes());
                } catch (ReflectiveOperationException exception) {
                    PlanetcraftMod.LOGGER.warn("Failed to apply shared planet texture {}", texture.texture(), exception);
                }
            }));
            return;
        }

        context.enqueueWork(() -> {
            // Texture data from a non-ServerPlayer sender is dropped.
            if (context.player() instanceof ServerPlayer player) {
                PlanetTextureTransfer.receiveServerbound(payload, player);
            }
        });
    }

    /**
     * A null config means no destination, and nothing happens. The player lands above the planet's
     * centre at the radius plus 24, but never less than 8. For example, radius 10 gives 34 and
     * radius -20 gives 8.
     */
    private static void teleportToPlanet(ServerPlayer player, ServerLevel level, PlanetConfig config, Vec3 position) {
        if (config == null) {
            return;
        }
        config.sanitize();
        double height = Math.max(8.0D, config.radius + 24.0D);
        // Velocity and fall distance are cleared so the player carries no momentum and takes no
        // fall damage from before the jump.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.teleportTo(level, position.x, position.y + height, position.z, player.getYRot(), player.getXRot());
    }

    /**
     * Only MODE_2D planets are moved. Other render modes keep their configured position.
     */
    private static void placeSkyEntityForTracking(PlanetEntity planet, ServerPlayer player, PlanetConfig config) {
        if (planet == null || player == null || config == null || config.renderMode != PlanetConfig.MODE_2D) {
            return;
        }
        // Sky-rendered planets are moved to the player so the entity is tracked
        // for nearby clients.
        planet.teleportTo(player.getX(), player.getY(), player.getZ());
    }

    /**
     * The delete is forgotten on the server and sent only to players in the given level.
     */
    public static void broadcastDelete(ServerLevel level, int entityId, PlanetConfig config) {
        PlanetServerPlanets.forget(level, entityId, config.name);
        PacketDistributor.sendToPlayersInDimension(level, PlanetEditPayload.delete(entityId, config));
    }

    /**
     * A delete by name alone uses entity id -1, and the sanitized name-only config identifies the
     * planet to clients.
     */
    public static void broadcastDeleteName(ServerLevel level, String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        PlanetServerPlanets.forgetNameAndDeleteIfLoadedLater(level, name);
        PlanetConfig config = new PlanetConfig();
        config.name = name;
        config.sanitize();
        // Send to the current dimension as well as to all players.
        PacketDistributor.sendToPlayersInDimension(level, PlanetEditPayload.delete(-1, config));
        PacketDistributor.sendToAllPlayers(PlanetEditPayload.delete(-1, config));
    }

    /**
     * This does nothing on a client-side level. On the server the entity is remembered, then its
     * current state is sent under its own id.
     */
    public static void broadcastSnapshot(PlanetEntity planet) {
        if (planet.level().isClientSide || !(planet.level() instanceof ServerLevel level)) {
            return;
        }
        PlanetServerPlanets.remember(planet);
        broadcastSnapshot(level, planet.getId(), PlanetConfig.fromEntity(planet));
    }

    public static void broadcastSnapshot(ServerLevel level, int entityId, PlanetConfig config) {
        // The copy is sanitized, so the caller's config is never changed. It goes out as an update
        // to players in that dimension only.
        PlanetConfig copy = config.copy();
        copy.sanitize();
        PacketDistributor.sendToPlayersInDimension(level, PlanetEditPayload.update(entityId, copy));
    }

    /**
     * The client sync handler is found by name at run time, so this class holds no direct
     * reference to it. A failure is logged and the payload is ignored.
     */
    private static void handleClientbound(PlanetEditPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> handler = Class.forName("net.pc.planet.PlanetClientSync");
                handler.getMethod("handle", PlanetEditPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                PlanetcraftMod.LOGGER.warn("Failed to apply planet client sync", exception);
            }
        });
    }

    private static void tryUploadTexture(PlanetConfig config) {
        if (config == null || config.texture == null || config.texture.isBlank()) {
            return;
        }
        // The texture library is looked up by reflection so this class does not
        // link it directly.
        try {
            Class<?> library = Class.forName("net.pc.planet.PlanetTextureLibrary");
            library.getMethod("sendTextureToServerIfNeeded", String.class).invoke(null, config.texture);
        } catch (ReflectiveOperationException ignored) {
            // Texture library not available; skip the upload.
        }
    }
}
