/*
 * Wires the mod into the loader. The constructor registers the planet entity types through
 * PlanetRegistry and subscribes registerPayloads on the mod event bus. Each addNetworkMessage call
 * queues one registration step. When the loader fires RegisterPayloadHandlersEvent, every queued
 * step is replayed in order against a single registrar. A payload must therefore be added before
 * that event fires to be registered by it.
 */
package net.pc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.pc.planet.PlanetRegistry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mod entry point: registers the planet entity type and the network payloads.
 */
@Mod("planetcraft")
public class PlanetcraftMod {
    public static final Logger LOGGER = LogManager.getLogger("planetcraft");
    /**
     * Each entry captures one payload's id, codec and handler. Entries run in the order they were
     * added, and all of them receive the same registrar.
     */
    private static final List<Consumer<PayloadRegistrar>> NETWORK_MESSAGES = new ArrayList<>();

    public PlanetcraftMod(IEventBus modEventBus) {
        PlanetRegistry.register(modEventBus);
        modEventBus.addListener(PlanetcraftMod::registerPayloads);
    }

    /**
     * Collects a payload; it is registered for both directions when the payload handlers are registered.
     */
    public static <T extends CustomPacketPayload> void addNetworkMessage(CustomPacketPayload.Type<T> id,
            StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        // Registration is deferred into a lambda because the registrar only exists inside the
        // event. playBidirectional registers the same codec and handler for both client-to-server
        // and server-to-client.
        NETWORK_MESSAGES.add(registrar -> registrar.playBidirectional(id, reader, handler));
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // All queued payloads go to this one registrar, so they share the network version string
        // "1".
        PayloadRegistrar registrar = event.registrar("1");
        NETWORK_MESSAGES.forEach(message -> message.accept(registrar));
    }
}
