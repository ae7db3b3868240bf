// Stand-in for the host's class net.neoforged.neoforge.network.registration.NetworkRegistry (Minecraft/NeoForge are not available here): the registered payloads per direction, and the in-process link that carries them.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class NetworkRegistry {
    private static final Map<PacketFlow, Map<ResourceLocation, Registration>> PAYLOADS = new EnumMap<>(PacketFlow.class);
    private static final Queue<Delivery> PENDING = new ConcurrentLinkedQueue<>();

    static {
        PAYLOADS.put(PacketFlow.SERVERBOUND, new LinkedHashMap<>());
        PAYLOADS.put(PacketFlow.CLIENTBOUND, new LinkedHashMap<>());
    }

    static void register(PacketFlow flow, CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, String version) {
        // A repeated id replaces the earlier registration, unlike NeoForge, which rejects
        // duplicates.
        PAYLOADS.get(flow).put(type.id(), new Registration(type, codec, handler, version));
    }

    // The payloads that may travel in the given direction, by id.
    public static Map<ResourceLocation, Registration> payloads(PacketFlow flow) {
        return Collections.unmodifiableMap(PAYLOADS.get(flow));
    }

    // True when the server side takes payloads with this id.
    public static boolean hasChannel(Connection connection, ConnectionProtocol protocol, ResourceLocation id) {
        // The connection is ignored, unlike NeoForge, which checks the channels negotiated on it.
        return protocol == ConnectionProtocol.PLAY && PAYLOADS.get(PacketFlow.SERVERBOUND).containsKey(id);
    }

    // Writes the payload with its codec and reads it back, as the wire would, then queues it for the next delivery.
    // player: the sender for SERVERBOUND, the receiver for CLIENTBOUND.
    @SuppressWarnings("unchecked")
    public static void send(PacketFlow flow, ServerPlayer player, CustomPacketPayload payload) {
        Registration registration = PAYLOADS.get(flow).get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for " + flow);
        }
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) registration.codec();
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        PENDING.add(new Delivery(flow, player, codec.decode(buffer)));
    }

    // Hands each payload queued before this call to its handler; ones sent meanwhile wait for the next call.
    // A clientbound payload reaches the local player only if it was sent to the server player this client is connected as.
    @SuppressWarnings("unchecked")
    public static void deliverPending() {
        for (int count = PENDING.size(); count > 0; count--) {
            Delivery delivery = PENDING.poll();
            Player receiver = delivery.player();
            if (delivery.flow() == PacketFlow.CLIENTBOUND) {
                ClientPacketListener connection = Minecraft.getInstance().getConnection();
                if (connection == null || connection.serverPlayer() != delivery.player()) {
                    continue;
                }
                receiver = Minecraft.getInstance().player;
            }
            Registration registration = PAYLOADS.get(delivery.flow()).get(delivery.payload().type().id());
            ((IPayloadHandler<CustomPacketPayload>) registration.handler()).handle(delivery.payload(), new Context(delivery.flow(), receiver));
        }
    }

    public static void clearPending() {
        PENDING.clear();
    }

    public record Registration(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, String version) {
    }

    private record Delivery(PacketFlow flow, ServerPlayer player, CustomPacketPayload payload) {
    }

    // Work is run at once: delivery already happens on the receiving side's thread.
    private record Context(PacketFlow flow, Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
