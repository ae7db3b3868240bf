// Stand-in for the host's launcher (Minecraft/NeoForge are not available here): loads the mod once, then opens a world with an
// integrated server and one player, ticks server, link and client together, and saves the entities on leaving.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class StandInGame {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    // The host's own packages share the classpath root with the mod here; they are not scanned.
    private static final List<String> HOST_PACKAGES = List.of("net.minecraft.", "com.mojang.", "net.neoforged.");
    private static final UUID PLAYER_UUID = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));

    private static boolean loaded;
    private static IEventBus modBus;
    private static final List<Object> MODS = new ArrayList<>();
    private static final Map<Class<?>, EventBusSubscriber.Bus> SUBSCRIBERS = new LinkedHashMap<>();
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();

    private final Path gameDir;
    private final MinecraftServer server;
    private final ServerPlayer serverPlayer;

    // Loading, once per JVM: the mod classes under the root holding the mods file, the mod bus, the mod instance,
    // the subscribers on their buses, then the registration events on the mod bus.
    public static synchronized void loadMod() {
        if (loaded) {
            return;
        }
        loaded = true;
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).checkTypesOnDispatch().build();
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) {
                MODS.add(construct(type, modBus));
            }
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // This host is a client with its own server, so subscribers of either side listen.
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                SUBSCRIBERS.put(type, subscriber.bus());
            }
        }
        // NeoForge fires RegisterEvent once for each registry, but this stub posts a single one.
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        KEY_MAPPINGS.addAll(modBus.post(new RegisterKeyMappingsEvent()).getMappings());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
    }

    public static IEventBus modBus() {
        return modBus;
    }

    public static List<Object> mods() {
        return Collections.unmodifiableList(MODS);
    }

    // Each @EventBusSubscriber class that was registered, with the bus it listens on.
    public static Map<Class<?>, EventBusSubscriber.Bus> subscribers() {
        return Collections.unmodifiableMap(SUBSCRIBERS);
    }

    // The key mappings the mods registered in RegisterKeyMappingsEvent.
    public static List<KeyMapping> keyMappings() {
        return Collections.unmodifiableList(KEY_MAPPINGS);
    }

    public static StandInGame open(Path gameDir) {
        loadMod();
        return new StandInGame(gameDir);
    }

    // A new server with its levels and saved entities; the player joins the overworld, then the client gets its level and player
    // and ticks once in it.
    private StandInGame(Path gameDir) {
        this.gameDir = gameDir;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gameDirectory = gameDir.toFile();
        server = new MinecraftServer();
        ServerLifecycleHooks.handleServerAboutToStart(server);
        loadEntities();

        ServerLevel overworld = server.overworld();
        serverPlayer = new ServerPlayer(server, overworld);
        serverPlayer.setUUID(PLAYER_UUID);
        serverPlayer.getAbilities().mayfly = true;
        serverPlayer.moveTo(0.0D, 64.0D, 0.0D, 0.0F, 0.0F);
        overworld.addFreshEntity(serverPlayer);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));

        ClientLevel level = new ClientLevel(overworld.dimension());
        LocalPlayer player = new LocalPlayer(level, new ClientPacketListener(new Connection(), serverPlayer));
        player.setId(serverPlayer.getId());
        player.setUUID(PLAYER_UUID);
        player.getAbilities().copyFrom(serverPlayer.getAbilities());
        player.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        level.addEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.cameraEntity = player;
        mirror();
        // The client's first tick in the new world, before the packets the login sent are handled.
        minecraft.tick();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    // One tick: the server, the packets sent since the last tick, the client's copy of the world, the client, then a frame.
    public void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Minecraft runs the integrated server on its own thread, with packets flowing between
        // ticks. Here the server, packet delivery and the client take turns on the calling thread.
        server.tickServer();
        NetworkRegistry.deliverPending();
        mirror();
        minecraft.tick();
        // This draws one frame per tick with partial tick 0, where Minecraft renders as often as
        // it can with the fraction of a tick elapsed.
        minecraft.gameRenderer.render(0.0F);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    // The player logs out, every entity but players is saved, and the client drops its screen and level.
    public void leave() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        serverPlayer.level().removeEntity(serverPlayer);
        saveEntities();
        NetworkRegistry.clearPending();
        ServerLifecycleHooks.handleServerStopped(server);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(null);
        minecraft.level = null;
        minecraft.player = null;
        minecraft.cameraEntity = null;
    }

    // The client's level shows the player's dimension: time, and a copy of each server entity made through its type with
    // the same id, synced data and position; copies of removed entities go. The local player takes the server player's
    // position and level, and the server player takes the local player's look, flying and sprinting.
    private void mirror() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ServerLevel serverLevel = serverPlayer.serverLevel();
        ClientLevel level = minecraft.level;
        if (level.dimension() != serverLevel.dimension()) {
            level.removeEntity(player);
            level = new ClientLevel(serverLevel.dimension());
            player.setLevel(level);
            level.addEntity(player);
            minecraft.level = level;
        }
        // Minecraft sends the time to the client in a packet every 20 ticks, but this stub copies
        // it on every tick.
        level.setGameTime(serverLevel.getGameTime());
        level.setDayTime(serverLevel.getDayTime());

        for (Entity entity : serverLevel.getAllEntities()) {
            if (entity instanceof Player || entity.isRemoved()) {
                continue;
            }
            Entity copy = level.getEntity(entity.getId());
            if (copy == null) {
                copy = entity.getType().create(level);
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                level.addEntity(copy);
            }
            // Each entity's full synced data and position are copied directly, where Minecraft
            // sends spawn, movement and changed-data packets over the connection.
            copy.getEntityData().copyFrom(entity.getEntityData());
            copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
        }
        for (Entity copy : level.entities()) {
            if (!(copy instanceof Player)) {
                Entity entity = serverLevel.getEntity(copy.getId());
                if (entity == null || entity.isRemoved()) {
                    copy.discard();
                }
            }
        }

        // In Minecraft the client moves its own player and reports the position to the server.
        // Here the server player's position overwrites the client's on each tick.
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        serverPlayer.setYRot(player.getYRot());
        serverPlayer.setXRot(player.getXRot());
        serverPlayer.getAbilities().flying = player.getAbilities().flying;
        serverPlayer.setSprinting(player.isSprinting());
    }

    private Path saveFile() {
        // Minecraft stores entities per chunk in region files and keeps players in their own data.
        // This stub writes all non-player entities to one compressed NBT file and saves no
        // players.
        return gameDir.resolve("saves").resolve("world").resolve("entities.dat");
    }

    private void loadEntities() {
        Path file = saveFile();
        if (!Files.exists(file)) {
            return;
        }
        try {
            ListTag entities = NbtIo.readCompressed(file, NbtAccounter.create(Long.MAX_VALUE)).getList("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < entities.size(); i++) {
                CompoundTag tag = entities.getCompound(i);
                ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
                EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
                ServerLevel level = levelNamed(tag.getString("Dimension"));
                if (type == null || level == null) {
                    System.out.println("[stand-in] skipping saved entity " + tag.getString("id") + " in " + tag.getString("Dimension"));
                    continue;
                }
                Entity entity = type.create(level);
                entity.load(tag);
                level.addFreshEntity(entity);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Reading " + file + " failed", exception);
        }
    }

    private ServerLevel levelNamed(String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    // Each entity: its type id, dimension, then its own save data (position, look, UUID and additional data).
    private void saveEntities() {
        ListTag entities = new ListTag();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                if (entity instanceof Player || entity.isRemoved() || id == null) {
                    continue;
                }
                CompoundTag tag = new CompoundTag();
                tag.putString("id", id.toString());
                tag.putString("Dimension", level.dimension().location().toString());
                entities.add(entity.saveWithoutId(tag));
            }
        }
        CompoundTag root = new CompoundTag();
        root.put("Entities", entities);
        Path file = saveFile();
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException exception) {
            throw new UncheckedIOException("Writing " + file + " failed", exception);
        }
    }

    private static Object construct(Class<?> type, IEventBus bus) {
        try {
            try {
                // Only a constructor taking just the mod bus, or one taking nothing, is tried.
                // NeoForge's loader also accepts constructors that take the mod container or the
                // Dist.
                return type.getConstructor(IEventBus.class).newInstance(bus);
            } catch (NoSuchMethodException noBusConstructor) {
                return type.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Constructing mod class " + type.getName() + " failed", exception);
        }
    }

    // The classes (not loaded yet) under the classpath root, folder or jar, that holds the mods file, by name.
    private static List<Class<?>> modClasses() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL toml = loader.getResource(MODS_TOML);
        if (toml == null) {
            throw new IllegalStateException("No " + MODS_TOML + " on the classpath");
        }
        List<String> names = new ArrayList<>();
        try {
            if (toml.getProtocol().equals("jar")) {
                Path jar = Path.of(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI());
                try (FileSystem files = FileSystems.newFileSystem(jar)) {
                    names.addAll(classNames(files.getPath("/")));
                }
            } else {
                names.addAll(classNames(Path.of(toml.toURI()).getParent().getParent()));
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("Scanning the mod at " + toml + " failed", exception);
        }
        Collections.sort(names);
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException("Loading " + name + " failed", exception);
            }
        }
        return classes;
    }

    private static List<String> classNames(Path root) throws IOException {
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String path = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                if (!path.endsWith(".class") || path.endsWith("module-info.class") || path.endsWith("package-info.class")) {
                    continue;
                }
                String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
                if (HOST_PACKAGES.stream().noneMatch(name::startsWith)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    // Loads the mod and prints what it registered, then plays 200 ticks in a world under ./run and leaves it.
    public static void main(String[] args) {
        loadMod();
        for (Object mod : MODS) {
            System.out.println("mod: " + mod.getClass().getName());
        }
        for (ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            boolean renderer = EntityRenderers.provider(BuiltInRegistries.ENTITY_TYPE.get(id)) != null;
            System.out.println("entity type: " + id + (renderer ? " (renderer registered)" : " (no renderer)"));
        }
        for (PacketFlow flow : PacketFlow.values()) {
            for (ResourceLocation id : NetworkRegistry.payloads(flow).keySet()) {
                System.out.println("payload " + flow + ": " + id);
            }
        }
        for (KeyMapping mapping : KEY_MAPPINGS) {
            System.out.println("key mapping: " + mapping.getName() + " = key " + mapping.getKeyCode());
        }
        SUBSCRIBERS.forEach((type, bus) -> System.out.println("subscriber: " + type.getName() + " on the " + bus + " bus"));

        StandInGame game = open(Path.of("run"));
        game.tick(200);
        game.leave();
        System.out.println("left the world after 200 ticks; entities saved to " + game.saveFile());
        System.exit(0);
    }
}
