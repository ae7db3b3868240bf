/*
 * Carries one planet edit request as a custom network payload: an action code, an entity id and a
 * full PlanetConfig. The static factories build the record, and STREAM_CODEC turns it into bytes
 * through write and back through the buffer constructor. Both directions hand the config to
 * writeConfig and readConfig. The bytes carry no field names, so those two methods must list every
 * field in the same order and with the same type; a new PlanetConfig field has to be added at the
 * same spot in both.
 */
package net.pc.planet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * action holds one of the four constants below and entityId names the target entity. A config
 * block is always serialized, even when a factory was called without one.
 */
public record PlanetEditPayload(int action, int entityId, PlanetConfig config) implements CustomPacketPayload {
    public static final int CREATE = 0;
    public static final int UPDATE = 1;
    public static final int DELETE = 2;
    public static final int TELEPORT = 3;

    /**
     * type() returns this TYPE, which ties the record to its namespace and path id.
     */
    public static final Type<PlanetEditPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("planetcraft", "planet_edit"));
    public static final StreamCodec<FriendlyByteBuf, PlanetEditPayload> STREAM_CODEC = CustomPacketPayload.codec(PlanetEditPayload::write, PlanetEditPayload::new);

    /**
     * Reads in the same order write uses: the action int, the entityId int, then the config block.
     */
    public PlanetEditPayload(FriendlyByteBuf buffer) {
        this(buffer.readInt(), buffer.readInt(), readConfig(buffer));
    }

    public static PlanetEditPayload create(PlanetConfig config) {
        // Create fills the id slot with -1, because every payload serializes an id.
        return new PlanetEditPayload(CREATE, -1, config);
    }

    public static PlanetEditPayload update(int entityId, PlanetConfig config) {
        return new PlanetEditPayload(UPDATE, entityId, config);
    }

    public static PlanetEditPayload delete(int entityId) {
        // Without a caller config, a default PlanetConfig is sent, since the wire format cannot
        // leave the config block out.
        return new PlanetEditPayload(DELETE, entityId, new PlanetConfig());
    }

    public static PlanetEditPayload delete(int entityId, PlanetConfig config) {
        return new PlanetEditPayload(DELETE, entityId, config);
    }

    public static PlanetEditPayload teleport(int entityId) {
        return new PlanetEditPayload(TELEPORT, entityId, new PlanetConfig());
    }

    public static PlanetEditPayload teleport(int entityId, PlanetConfig config) {
        return new PlanetEditPayload(TELEPORT, entityId, config);
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeInt(action);
        buffer.writeInt(entityId);
        writeConfig(buffer, config);
    }

    /**
     * Builds a fresh config and fills it one field at a time. Strings are capped at 32 or 128
     * characters, and FriendlyByteBuf throws on a longer string instead of truncating it.
     */
    private static PlanetConfig readConfig(FriendlyByteBuf buffer) {
        PlanetConfig config = new PlanetConfig();
        config.name = buffer.readUtf(32);
        config.renderMode = buffer.readInt();
        config.syncScope = buffer.readInt();
        config.replaceSun = buffer.readBoolean();
        config.replaceMoon = buffer.readBoolean();
        config.layerPriority = buffer.readInt();
        config.skySpin3d = buffer.readDouble();
        config.x = buffer.readDouble();
        config.y = buffer.readDouble();
        config.z = buffer.readDouble();
        config.radius = buffer.readDouble();
        config.rotationSpeed = buffer.readDouble();
        config.atmosphere = buffer.readDouble();
        config.atmosphereSize = buffer.readDouble();
        config.atmosphereColor = buffer.readInt();
        config.glow = buffer.readDouble();
        config.corona = buffer.readDouble();
        config.coronaColor = buffer.readInt();
        config.elevation = buffer.readDouble();
        config.sun = buffer.readBoolean();
        config.lightX = buffer.readDouble();
        config.lightY = buffer.readDouble();
        config.lightZ = buffer.readDouble();
        config.color = buffer.readInt();
        config.texture = buffer.readUtf(128);
        config.orbitTarget = buffer.readUtf(32);
        config.orbitRadius = buffer.readDouble();
        config.orbitSpeed = buffer.readDouble();
        config.orbitOffset = buffer.readDouble();
        config.orbitScaleX = buffer.readDouble();
        config.orbitScaleZ = buffer.readDouble();
        config.orbitTilt = buffer.readDouble();
        config.orbitRotation = buffer.readDouble();
        config.faceOrbitTarget = buffer.readBoolean();
        config.faceOrbitOffset = buffer.readDouble();
        config.rings = buffer.readBoolean();
        config.ringCount = buffer.readInt();
        config.ringColor = buffer.readInt();
        config.material = buffer.readInt();
        config.warp = buffer.readBoolean();
        config.bendStrength = buffer.readDouble();
        config.bendColor = buffer.readInt();

        // The ring list follows as a count, then eleven values per ring: three ints and eight
        // doubles. Clearing first keeps only the received rings, whatever the new config starts
        // with. A count of zero or below reads no rings.
        int rings = buffer.readInt();
        config.ringConfigs.clear();
        for (int i = 0; i < rings; i++) {
            RingConfig ring = new RingConfig();
            ring.style = buffer.readInt();
            ring.material = buffer.readInt();
            ring.color = buffer.readInt();
            ring.glow = buffer.readDouble();
            ring.radiusOffset = buffer.readDouble();
            ring.width = buffer.readDouble();
            ring.scaleX = buffer.readDouble();
            ring.scaleZ = buffer.readDouble();
            ring.tilt = buffer.readDouble();
            ring.rotation = buffer.readDouble();
            ring.speed = buffer.readDouble();
            config.ringConfigs.add(ring);
        }
        // Sanitizing after decoding applies PlanetConfig's own rules to whatever the sender wrote.
        config.sanitize();
        return config;
    }

    private static void writeConfig(FriendlyByteBuf buffer, PlanetConfig config) {
        // sanitize runs on the caller's own object, so encoding can change a config the caller
        // still holds.
        config.sanitize();
        buffer.writeUtf(config.name, 32);
        buffer.writeInt(config.renderMode);
        buffer.writeInt(config.syncScope);
        buffer.writeBoolean(config.replaceSun);
        buffer.writeBoolean(config.replaceMoon);
        buffer.writeInt(config.layerPriority);
        buffer.writeDouble(config.skySpin3d);
        buffer.writeDouble(config.x);
        buffer.writeDouble(config.y);
        buffer.writeDouble(config.z);
        buffer.writeDouble(config.radius);
        buffer.writeDouble(config.rotationSpeed);
        buffer.writeDouble(config.atmosphere);
        buffer.writeDouble(config.atmosphereSize);
        buffer.writeInt(config.atmosphereColor);
        buffer.writeDouble(config.glow);
        buffer.writeDouble(config.corona);
        buffer.writeInt(config.coronaColor);
        buffer.writeDouble(config.elevation);
        buffer.writeBoolean(config.sun);
        buffer.writeDouble(config.lightX);
        buffer.writeDouble(config.lightY);
        buffer.writeDouble(config.lightZ);
        buffer.writeInt(config.color);
        buffer.writeUtf(config.texture, 128);
        buffer.writeUtf(config.orbitTarget, 32);
        buffer.writeDouble(config.orbitRadius);
        buffer.writeDouble(config.orbitSpeed);
        buffer.writeDouble(config.orbitOffset);
        buffer.writeDouble(config.orbitScaleX);
        buffer.writeDouble(config.orbitScaleZ);
        buffer.writeDouble(config.orbitTilt);
        buffer.writeDouble(config.orbitRotation);
        buffer.writeBoolean(config.faceOrbitTarget);
        buffer.writeDouble(config.faceOrbitOffset);
        buffer.writeBoolean(config.rings);
        buffer.writeInt(config.ringCount);
        buffer.writeInt(config.ringColor);
        buffer.writeInt(config.material);
        buffer.writeBoolean(config.warp);
        buffer.writeDouble(config.bendStrength);
        buffer.writeInt(config.bendColor);
        // The size goes ahead of the loop so the reader knows how many ring blocks follow.
        buffer.writeInt(config.ringConfigs.size());
        for (RingConfig ring : config.ringConfigs) {
            // Each ring is sanitized in place just before its values are written.
            ring.sanitize();
            buffer.writeInt(ring.style);
            buffer.writeInt(ring.material);
            buffer.writeInt(ring.color);
            buffer.writeDouble(ring.glow);
            buffer.writeDouble(ring.radiusOffset);
            buffer.writeDouble(ring.width);
            buffer.writeDouble(ring.scaleX);
            buffer.writeDouble(ring.scaleZ);
            buffer.writeDouble(ring.tilt);
            buffer.writeDouble(ring.rotation);
            buffer.writeDouble(ring.speed);
        }
    }

    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
