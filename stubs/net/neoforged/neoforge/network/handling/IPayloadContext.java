// Stand-in for the host's class net.neoforged.neoforge.network.handling.IPayloadContext (Minecraft/NeoForge are not available here): where a received payload came from and who got it.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

/**
 * Lacks NeoForge's reply and disconnect.
 */
public interface IPayloadContext {
    PacketFlow flow();

    // The sender on the server, the local player on the client.
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
