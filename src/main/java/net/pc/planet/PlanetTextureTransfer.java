/*
 * Splits planet texture bytes into indexed payload chunks, sends them between client and server,
 * and reassembles them on arrival. A client upload reaches receiveServerbound, which buffers the
 * chunks for each texture key. Once every chunk is in, the server stores the result and
 * rebroadcasts it to all players, and their clients reassemble it through receiveClientbound.
 * Stored textures are replayed to each player on login. Incoming buffers and stored textures are
 * each capped at 64 keys, and the earliest inserted key is dropped when a cap is reached.
 */
package net.pc.planet;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PlanetTextureTransfer {
	private static final int MAX_STORED_TEXTURES = 64;
	/**
	 * Holds partial uploads keyed by texture; insertion order lets the oldest be evicted first.
	 */
	private static final Map<String, IncomingTexture> SERVER_INCOMING = new LinkedHashMap<>();
	private static final Map<String, IncomingTexture> CLIENT_INCOMING = new LinkedHashMap<>();
	/**
	 * Holds completed textures that the server replays to players when they log in.
	 */
	private static final Map<String, SharedTexture> SERVER_TEXTURES = new LinkedHashMap<>();

	private PlanetTextureTransfer() {
	}

	public static void sendToServer(String texture, String name, byte[] bytes) {
		sendChunks(PacketDistributor::sendToServer, texture, name, bytes);
	}

	public static void sendToPlayer(ServerPlayer player, SharedTexture texture) {
		sendChunks(payload -> PacketDistributor.sendToPlayer(player, payload), texture.texture(), texture.name(), texture.bytes());
	}

	public static void sendToAllPlayers(SharedTexture texture) {
		sendChunks(PacketDistributor::sendToAllPlayers, texture.texture(), texture.name(), texture.bytes());
	}

	public static void receiveServerbound(PlanetTexturePayload payload, ServerPlayer sender) {
		receiveChunk(SERVER_INCOMING, payload, texture -> {
			remember(texture);
			sendToAllPlayers(texture);
		});
	}

	public static void receiveClientbound(PlanetTexturePayload payload, Consumer<SharedTexture> receiver) {
		receiveChunk(CLIENT_INCOMING, payload, receiver);
	}

	private static void sendChunks(Consumer<PlanetTexturePayload> sender, String texture, String name, byte[] bytes) {
		// Null, blank, empty or oversize input sends nothing and gives no error to the caller.
		if (texture == null || texture.isBlank() || name == null || name.isBlank() || bytes == null || bytes.length <= 0 || bytes.length > PlanetTexturePayload.MAX_TEXTURE_BYTES) {
			return;
		}

		// Ceiling division: with a chunk limit of 4, 10 bytes give (10 + 3) / 4 = 3 chunks, of 4,
		// 4 and 2 bytes.
		int chunkCount = (bytes.length + PlanetTexturePayload.MAX_CHUNK_BYTES - 1) / PlanetTexturePayload.MAX_CHUNK_BYTES;

		for (int chunk = 0; chunk < chunkCount; chunk++) {
			int start = chunk * PlanetTexturePayload.MAX_CHUNK_BYTES;
			int end = Math.min(bytes.length, start + PlanetTexturePayload.MAX_CHUNK_BYTES);
			// Every chunk carries the full size and count, so the receiver can size its buffer
			// from whichever chunk arrives first.
			sender.accept(PlanetTexturePayload.chunk(texture, name, bytes.length, chunk, chunkCount, Arrays.copyOfRange(bytes, start, end)));
		}
	}

	private static void receiveChunk(Map<String, IncomingTexture> incoming, PlanetTexturePayload payload, Consumer<SharedTexture> receiver) {
		if (!payload.valid()) {
			return;
		}

		// Only a new key triggers eviction, so a texture already in progress is never dropped to
		// make room for its own chunks.
		if (!incoming.containsKey(payload.texture()) && incoming.size() >= MAX_STORED_TEXTURES) {
			String first = incoming.keySet().iterator().next();
			incoming.remove(first);
		}

		IncomingTexture texture = incoming.computeIfAbsent(
				payload.texture(),
				ignored -> new IncomingTexture(payload.texture(), payload.name(), payload.totalSize(), payload.chunkCount())
		);
		// A chunk that contradicts the buffered header, or pushes the byte total past the declared
		// size, discards the whole partial texture.
		if (!texture.accept(payload)) {
			incoming.remove(payload.texture());
			return;
		}

		if (!texture.complete()) {
			return;
		}

		// The buffer is removed before the callback, so a later upload under the same key starts a
		// fresh buffer.
		incoming.remove(payload.texture());
		receiver.accept(texture.shared());
	}

	private static void remember(SharedTexture texture) {
		// Re-putting an existing key in a LinkedHashMap keeps its original position, so an updated
		// texture does not move to the back of the eviction order.
		if (SERVER_TEXTURES.containsKey(texture.texture())) {
			SERVER_TEXTURES.put(texture.texture(), texture);
			return;
		}

		if (SERVER_TEXTURES.size() >= MAX_STORED_TEXTURES) {
			String first = SERVER_TEXTURES.keySet().iterator().next();
			SERVER_TEXTURES.remove(first);
		}

		SERVER_TEXTURES.put(texture.texture(), texture);
	}

	@EventBusSubscriber(modid = "planetcraft")
	public static final class Events {
		private Events() {
		}

		@SubscribeEvent
		public static void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
			if (event.getEntity() instanceof ServerPlayer player) {
				for (SharedTexture texture : SERVER_TEXTURES.values()) {
					sendToPlayer(player, texture);
				}
			}
		}
	}

	public record SharedTexture(String texture, String name, byte[] bytes) {
	}

	private static final class IncomingTexture {
		private final String texture;
		private final String name;
		private final int totalSize;
		private final int chunkCount;
		private final byte[][] chunks;
		private int received;
		private int receivedBytes;

		private IncomingTexture(String texture, String name, int totalSize, int chunkCount) {
			this.texture = texture;
			this.name = name;
			this.totalSize = totalSize;
			this.chunkCount = chunkCount;
			this.chunks = new byte[chunkCount][];
		}

		private boolean accept(PlanetTexturePayload payload) {
			if (!this.texture.equals(payload.texture())
					|| this.totalSize != payload.totalSize()
					|| this.chunkCount != payload.chunkCount()
					|| payload.chunkIndex() < 0
					|| payload.chunkIndex() >= this.chunkCount) {
				return false;
			}

			// A repeated chunk index is ignored and the first copy is kept, so it is not counted
			// twice.
			if (this.chunks[payload.chunkIndex()] != null) {
				return true;
			}

			this.chunks[payload.chunkIndex()] = payload.data();
			this.received++;
			this.receivedBytes += payload.data().length;
			// This only bounds the byte total; complete() decides completion by counting chunks.
			return this.receivedBytes <= this.totalSize;
		}

		private boolean complete() {
			return this.received == this.chunkCount;
		}

		/**
		 * This is called only after complete() holds, so every chunk slot is filled when it is
		 * written out.
		 */
		private SharedTexture shared() {
			ByteArrayOutputStream output = new ByteArrayOutputStream(this.totalSize);
			for (byte[] chunk : this.chunks) {
				output.writeBytes(chunk);
			}
			return new SharedTexture(this.texture, this.name, output.toByteArray());
		}
	}
}
