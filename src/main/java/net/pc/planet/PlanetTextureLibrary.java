/*
 * Builds the client's catalogue of planet textures and registers each image with the game's
 * texture manager under a planetcraft:dynamic_planets/ location. refresh() scans bundled
 * resource-pack images, source-tree folders and the config import folder on one background thread,
 * then posts the decoded images to the client thread. There, applyRefresh releases everything
 * registered before and re-registers resource, file and received textures in that order.
 * Import-folder files keep their bytes so sendTextureToServerIfNeeded can upload each id once, and
 * receiveSharedTexture registers textures that arrive from the server. The version counter rises
 * on every change so callers can tell the list changed.
 */
package net.pc.planet;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.pc.PlanetcraftMod;

public final class PlanetTextureLibrary {
    /**
     * Resolved under the game directory's config folder; files found here are the only ones
     * scanned with sharing enabled.
     */
    private static final String IMPORT_FOLDER = "planetcraft_planets/textures";
    /**
     * Prefix passed to listResources; its length plus one for the slash is cut from each resource
     * path to get the relative name.
     */
    private static final String PLANET_TEXTURE_PATH = "textures/planet";
    /**
     * Resolved by baseFolders against several starting directories, so images can be read straight
     * from this tree on disk.
     */
    private static final String SOURCE_TEXTURE_PATH = "src/main/resources/assets/planetcraft/textures/planet";
    /**
     * A single worker thread, so queued scans run one at a time in submission order; the daemon
     * flag keeps it from holding the JVM open.
     */
    private static final ExecutorService REFRESH_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "BlockClover Planet Texture Loader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Catalogue returned to callers; replaced wholesale by applyRefresh and patched by
     * receiveSharedTexture, both on the client thread.
     */
    private static final List<ImportedTexture> TEXTURES = new ArrayList<>();
    /**
     * Every location given to the texture manager, so releaseRegistered can release them all
     * before the next refresh.
     */
    private static final List<ResourceLocation> REGISTERED = new ArrayList<>();
    /**
     * Keyed by texture id; entries whose bytes may be uploaded. Cleared on each refresh and
     * refilled from import files and received textures.
     */
    private static final Map<String, SharedTexture> SHAREABLE_TEXTURES = new HashMap<>();
    /**
     * Never cleared here, so received textures survive refreshes and are re-registered by
     * registerSharedTextures each time.
     */
    private static final Map<String, SharedTexture> RECEIVED_TEXTURES = new HashMap<>();
    /**
     * Ids already uploaded or received; never cleared here, so each id is sent at most once.
     */
    private static final Set<String> UPLOADED_TEXTURES = new HashSet<>();

    private static volatile String status = "Not scanned";
    private static volatile boolean started;
    private static volatile boolean refreshRunning;
    /**
     * Bumped when a refresh starts, when it is applied and when a texture is received.
     */
    private static volatile int version;

    private PlanetTextureLibrary() {
    }

    public static Path importFolder() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve(IMPORT_FOLDER);
    }

    /**
     * Only the first call scans; later calls return at once, so a rescan needs refresh().
     */
    public static void ensureLoaded() {
        if (started) {
            return;
        }

        started = true;
        refresh();
    }

    /**
     * Only path lookup happens on the caller's thread; file and resource reads run on
     * REFRESH_EXECUTOR, and the result is posted back with minecraft.execute so the texture
     * manager and static lists change on the client thread.
     */
    public static void refresh() {
        Minecraft minecraft = Minecraft.getInstance();
        // A call during a running scan only changes the status text; no second scan is queued.
        if (refreshRunning) {
            status = "Still loading textures...";
            return;
        }

        refreshRunning = true;
        status = "Loading textures...";
        version++;

        Path importFolder = importFolder();
        List<Path> baseFolders = baseFolders();
        REFRESH_EXECUTOR.execute(() -> {
            List<LoadedTexture> resourceTextures = scanResourcePackTextures(minecraft);
            RefreshResult result = scanFileTextures(importFolder, baseFolders, resourceTextures);
            minecraft.execute(() -> applyRefresh(minecraft, result));
        });
    }

    public static List<ImportedTexture> imported() {
        return textures();
    }

    public static List<ImportedTexture> textures() {
        // An immutable snapshot, so callers iterating it are unaffected by later refreshes.
        return List.copyOf(TEXTURES);
    }

    public static String status() {
        return status;
    }

    public static int version() {
        return version;
    }

    /**
     * An exact id match or a display-name match via matchesName returns that entry's id, the first
     * in list order winning; unknown values come back trimmed and blank input gives "". Example:
     * "mars" matches the entry named "Imported / mars" because the text after its last '/' trims
     * to "mars".
     */
    public static String resolve(String texture) {
        if (texture == null || texture.isBlank()) {
            return "";
        }

        String value = texture.trim();
        for (ImportedTexture imported : TEXTURES) {
            if (imported.texture.equals(value) || matchesName(imported.name, value)) {
                return imported.texture;
            }
        }

        return value;
    }

    /**
     * Same lookup as resolve but yields the display name; otherwise the text after the last '/' or
     * ':' is used, so "planetcraft:textures/foo.png" gives "foo.png", and a value ending in a
     * separator is returned whole.
     */
    public static String labelFor(String texture) {
        if (texture == null || texture.isBlank()) {
            return "Procedural";
        }

        String value = texture.trim();
        for (ImportedTexture imported : TEXTURES) {
            if (imported.texture.equals(value) || matchesName(imported.name, value)) {
                return imported.name;
            }
        }

        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf(':'));
        return slash >= 0 && slash + 1 < value.length() ? value.substring(slash + 1) : value;
    }

    /**
     * Only exact id matches count here, so a bare display name that resolve would accept returns
     * false.
     */
    public static boolean isLoadedTexture(String texture) {
        if (texture == null || texture.isBlank()) {
            return false;
        }

        String value = texture.trim();
        for (ImportedTexture imported : TEXTURES) {
            if (imported.texture.equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A case-insensitive string test on the value alone; TEXTURES is not consulted.
     */
    public static boolean needsDynamicTexture(String texture) {
        if (texture == null || texture.isBlank()) {
            return false;
        }

        String lower = texture.trim().toLowerCase(Locale.ROOT);
        return lower.contains("planetcraft:dynamic_planets/")
                || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg");
    }

    /**
     * If the first scan is still running, the id is not yet in SHAREABLE_TEXTURES and nothing is
     * sent; UPLOADED_TEXTURES is left untouched then, so a later call can still upload it.
     */
    public static void sendTextureToServerIfNeeded(String texture) {
        if (texture == null || texture.isBlank()) {
            return;
        }

        ensureLoaded();
        String resolved = resolve(texture);
        SharedTexture shared = SHAREABLE_TEXTURES.get(resolved);
        if (shared == null) {
            return;
        }

        if (UPLOADED_TEXTURES.add(resolved)) {
            PlanetTextureTransfer.sendToServer(shared.texture, shared.name, shared.bytes);
        }
    }

    public static void receiveSharedTexture(String texture, String name, byte[] bytes) {
        if (texture == null || texture.isBlank()
                || name == null || name.isBlank()
                || bytes == null || bytes.length == 0) {
            return;
        }

        // Only planetcraft ids under dynamic_planets/imported/ are accepted, the prefix
        // loadTexture gives import files, so received data cannot overwrite the resource/ or base/
        // locations.
        ResourceLocation location = ResourceLocation.tryParse(texture);
        if (location == null
                || !location.getNamespace().equals("planetcraft")
                || !location.getPath().startsWith("dynamic_planets/imported/")) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            try {
                NativeImage image = readTextureImage(bytes);
                // Releasing first lets a second receipt of the same id replace the image already
                // registered there.
                minecraft.getTextureManager().release(location);
                minecraft.getTextureManager().register(location, new DynamicTexture(image));
                if (!REGISTERED.contains(location)) {
                    REGISTERED.add(location);
                }

                // Storing in RECEIVED_TEXTURES makes the next applyRefresh re-register it, and
                // marking it uploaded stops this client from sending it back.
                addOrReplaceTexture(new ImportedTexture(name, texture));
                SHAREABLE_TEXTURES.put(texture, new SharedTexture(name, texture, bytes));
                RECEIVED_TEXTURES.put(texture, new SharedTexture(name, texture, bytes));
                UPLOADED_TEXTURES.add(texture);
                status = TEXTURES.size() + " loaded";
                version++;
            } catch (IOException | RuntimeException exception) {
                PlanetcraftMod.LOGGER.warn("Could not receive shared planet texture {}", texture, exception);
            }
        });
    }

    /**
     * Runs on the background thread. The name and id sets are seeded from the resource textures,
     * so a source-tree copy of a bundled image, which gets the same "Base / " name, is skipped.
     * Base folders are scanned before the import folder, so earlier folders claim duplicate names
     * first.
     */
    private static RefreshResult scanFileTextures(Path importFolder, List<Path> baseFolders, List<LoadedTexture> resourceTextures) {
        try {
            Files.createDirectories(importFolder);
        } catch (IOException exception) {
            PlanetcraftMod.LOGGER.warn("Could not create planet texture folder {}", importFolder, exception);
            // Without the import folder, the result holds only the resource textures and one
            // failure; the base folders are not scanned either.
            return new RefreshResult(resourceTextures, List.of(), 1);
        }

        Set<String> usedNames = new HashSet<>();
        Set<String> usedTextureIds = new HashSet<>();
        for (LoadedTexture texture : resourceTextures) {
            usedNames.add(texture.name.toLowerCase(Locale.ROOT));
            usedTextureIds.add(texture.location.toString());
        }
        Set<String> usedDynamicPaths = new HashSet<>();

        List<LoadedTexture> loaded = new ArrayList<>();
        // A one-element array so the stream lambdas in scanFolder and loadTexture can increment
        // the count.
        int[] failed = new int[1];

        for (Path baseFolder : baseFolders) {
            scanFolder(baseFolder, "Base", "base", false, loaded, usedNames, usedTextureIds, usedDynamicPaths, failed);
        }

        scanFolder(importFolder, "Imported", "imported", true, loaded, usedNames, usedTextureIds, usedDynamicPaths, failed);

        return new RefreshResult(resourceTextures, loaded, failed[0]);
    }

    /**
     * Runs on the client thread. releaseRegistered also empties TEXTURES and SHAREABLE_TEXTURES,
     * and registerLoadedTextures refills the shareable map as it goes. Resetting refreshRunning
     * here is what lets the next refresh start.
     */
    private static void applyRefresh(Minecraft minecraft, RefreshResult result) {
        releaseRegistered(minecraft);

        List<ImportedTexture> loaded = new ArrayList<>();
        registerLoadedTextures(minecraft, result.resourceTextures, loaded);
        registerLoadedTextures(minecraft, result.fileTextures, loaded);
        registerSharedTextures(minecraft, RECEIVED_TEXTURES.values(), loaded);

        TEXTURES.clear();
        TEXTURES.addAll(loaded);
        // Example: 12 entries and 2 file failures give "12 loaded, 2 failed"; resource-pack decode
        // failures are only logged, not counted.
        status = result.failed == 0
                ? loaded.size() + " loaded"
                : loaded.size() + " loaded, " + result.failed + " failed";
        refreshRunning = false;
        version++;
    }

    /**
     * Each image is wrapped in a new DynamicTexture; if registration throws a RuntimeException the
     * image is closed and the entry left out of the list. shareBytes is non-null only for import
     * files within the payload size cap.
     */
    private static void registerLoadedTextures(Minecraft minecraft, List<LoadedTexture> textures, List<ImportedTexture> loaded) {
        for (LoadedTexture texture : textures) {
            try {
                minecraft.getTextureManager().register(texture.location, new DynamicTexture(texture.image));
                REGISTERED.add(texture.location);

                ImportedTexture imported = new ImportedTexture(texture.name, texture.location.toString());
                loaded.add(imported);
                if (texture.shareBytes != null) {
                    SHAREABLE_TEXTURES.put(imported.texture, new SharedTexture(imported.name, imported.texture, texture.shareBytes));
                }
            } catch (RuntimeException exception) {
                texture.image.close();
                PlanetcraftMod.LOGGER.warn("Could not register planet texture {}", texture.location, exception);
            }
        }
    }

    /**
     * Only bytes are kept for received textures, so each refresh decodes them again; ids that no
     * longer parse are skipped without a log.
     */
    private static void registerSharedTextures(Minecraft minecraft, Iterable<SharedTexture> textures, List<ImportedTexture> loaded) {
        for (SharedTexture texture : textures) {
            ResourceLocation location = ResourceLocation.tryParse(texture.texture);
            if (location == null) {
                continue;
            }

            try {
                minecraft.getTextureManager().register(location, new DynamicTexture(readTextureImage(texture.bytes)));
                REGISTERED.add(location);
                ImportedTexture imported = new ImportedTexture(texture.name, texture.texture);
                // Avoids a second list entry when a local import file already produced the same
                // id.
                if (loaded.stream().noneMatch(existing -> existing.texture.equals(imported.texture))) {
                    loaded.add(imported);
                }
                SHAREABLE_TEXTURES.put(texture.texture, texture);
            } catch (IOException | RuntimeException exception) {
                PlanetcraftMod.LOGGER.warn("Could not register shared planet texture {}", texture.texture, exception);
            }
        }
    }

    /**
     * RECEIVED_TEXTURES and UPLOADED_TEXTURES are kept across this reset.
     */
    private static void releaseRegistered(Minecraft minecraft) {
        for (ResourceLocation location : REGISTERED) {
            minecraft.getTextureManager().release(location);
        }

        REGISTERED.clear();
        TEXTURES.clear();
        SHAREABLE_TEXTURES.clear();
    }

    /**
     * Candidates are the game directory's parent (reached both through "../" and getParent), the
     * game directory and the working directory. The LinkedHashSet drops duplicates after
     * normalising while keeping this order; with game directory /p/run the first and third entries
     * are both /p/src/main/resources/..., so it is listed once.
     */
    private static List<Path> baseFolders() {
        Path gameDirectory = Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath().normalize();
        Set<Path> folders = new LinkedHashSet<>();
        folders.add(gameDirectory.resolve("../" + SOURCE_TEXTURE_PATH).normalize());
        folders.add(gameDirectory.resolve(SOURCE_TEXTURE_PATH).normalize());
        if (gameDirectory.getParent() != null) {
            folders.add(gameDirectory.getParent().resolve(SOURCE_TEXTURE_PATH).normalize());
        }
        folders.add(Path.of("").toAbsolutePath().normalize().resolve(SOURCE_TEXTURE_PATH).normalize());
        return new ArrayList<>(folders);
    }

    /**
     * Lists planetcraft images under textures/planet across the loaded packs, sorts them by id for
     * a stable order and copies each to a dynamic_planets/resource/ location named "Base /
     * <relative path>". No bytes are kept, so these are never shareable.
     */
    private static List<LoadedTexture> scanResourcePackTextures(Minecraft minecraft) {
        List<LoadedTexture> loaded = new ArrayList<>();
        Set<String> usedNames = new HashSet<>();
        Set<String> usedTextureIds = new HashSet<>();
        Set<String> usedDynamicPaths = new HashSet<>();
        Map<ResourceLocation, ?> resources = minecraft.getResourceManager().listResources(PLANET_TEXTURE_PATH, location ->
                location.getNamespace().equals("planetcraft") && isImageName(location.getPath()));

        resources.keySet().stream()
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .forEach(location -> {
                    // Example: "textures/planet/moons/Io.PNG" loses its 16-character prefix to
                    // give "moons/Io.PNG", which becomes
                    // planetcraft:dynamic_planets/resource/moons/io named "Base / moons/Io".
                    Path relative = Path.of(location.getPath().substring(PLANET_TEXTURE_PATH.length() + 1));
                    String texturePath = uniqueTexturePath("resource/" + limitPath(sanitize(relative), 54), usedDynamicPaths);
                    ResourceLocation dynamicLocation = ResourceLocation.fromNamespaceAndPath("planetcraft", "dynamic_planets/" + texturePath);
                    String name = "Base / " + displayName(relative);
                    // Reserved before the resource is read, so a duplicate name or id is skipped
                    // without reading it.
                    if (!reserveEntry(usedNames, usedTextureIds, name, dynamicLocation.toString())) {
                        return;
                    }

                    minecraft.getResourceManager().getResource(location).ifPresent(resource -> {
                        try (InputStream input = resource.open()) {
                            byte[] bytes = input.readAllBytes();
                            loaded.add(new LoadedTexture(name, dynamicLocation, readTextureImage(bytes), null));
                        } catch (IOException | RuntimeException exception) {
                            PlanetcraftMod.LOGGER.warn("Could not load bundled planet texture {}", location, exception);
                        }
                    });
                });

        return loaded;
    }

    /**
     * Walks recursively, keeps regular files with an image extension and sorts by relative path
     * ignoring case, so which duplicate wins and which gets a numbered suffix stays stable between
     * scans. An exception from the walk ends that folder's scan and counts as one failure.
     */
    private static void scanFolder(
            Path folder,
            String category,
            String dynamicPrefix,
            boolean share,
            List<LoadedTexture> loaded,
            Set<String> usedNames,
            Set<String> usedTextureIds,
            Set<String> usedDynamicPaths,
            int[] failed
    ) {
        if (!Files.isDirectory(folder)) {
            return;
        }

        try (Stream<Path> paths = Files.walk(folder)) {
            paths.filter(Files::isRegularFile)
                    .filter(PlanetTextureLibrary::isImage)
                    .sorted(Comparator.comparing(path -> folder.relativize(path).toString(), String.CASE_INSENSITIVE_ORDER))
                    .forEach(path -> loadTexture(folder, path, category, dynamicPrefix, share, loaded, usedNames, usedTextureIds, usedDynamicPaths, failed));
        } catch (IOException | RuntimeException exception) {
            failed[0]++;
            PlanetcraftMod.LOGGER.warn("Could not scan planet texture folder {}", folder, exception);
        }
    }

    /**
     * Read and decode errors each add one failure; an entry rejected as a duplicate name or id is
     * skipped without counting.
     */
    private static void loadTexture(
            Path folder,
            Path path,
            String category,
            String dynamicPrefix,
            boolean share,
            List<LoadedTexture> loaded,
            Set<String> usedNames,
            Set<String> usedTextureIds,
            Set<String> usedDynamicPaths,
            int[] failed
    ) {
        Path relative = folder.relativize(path);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException exception) {
            failed[0]++;
            PlanetcraftMod.LOGGER.warn("Could not read planet texture {}", path, exception);
            return;
        }

        // Shared imports get 12 hex digits of the file's SHA-1 as a folder, giving ids like
        // imported/<hash>/mars. The 54-character limit applies only to the sanitized relative
        // part, so the full path can be longer.
        String texturePath = dynamicPrefix + "/" + (share ? shortHash(bytes) + "/" : "") + limitPath(sanitize(relative), 54);
        texturePath = uniqueTexturePath(texturePath, usedDynamicPaths);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("planetcraft", "dynamic_planets/" + texturePath);
        String name = category + " / " + displayName(relative);
        String texture = location.toString();
        if (!reserveEntry(usedNames, usedTextureIds, name, texture)) {
            return;
        }

        try {
            NativeImage image = readTextureImage(bytes);
            // Files over the payload cap still load locally but are never offered for upload.
            byte[] shareBytes = share && bytes.length <= PlanetTexturePayload.MAX_TEXTURE_BYTES ? bytes : null;
            loaded.add(new LoadedTexture(name, location, image, shareBytes));
        } catch (IOException | RuntimeException exception) {
            failed[0]++;
            PlanetcraftMod.LOGGER.warn("Could not import planet texture {}", path, exception);
        }
    }

    private static void addEntry(
            List<ImportedTexture> loaded,
            Set<String> usedNames,
            Set<String> usedTextureIds,
            String name,
            String texture
    ) {
        if (reserveEntry(usedNames, usedTextureIds, name, texture)) {
            loaded.add(new ImportedTexture(name, texture));
        }
    }

    /**
     * The name is compared ignoring case, the id exactly. If the name is new but the id is taken,
     * the name stays reserved, so later entries with that name are rejected too.
     */
    private static boolean reserveEntry(Set<String> usedNames, Set<String> usedTextureIds, String name, String texture) {
        if (!usedNames.add(name.toLowerCase(Locale.ROOT))) {
            return false;
        }

        return usedTextureIds.add(texture);
    }

    private static boolean isImage(Path path) {
        return isImageName(path.getFileName().toString());
    }

    /**
     * Case-insensitive; only .png, .jpg and .jpeg are accepted.
     */
    private static boolean isImageName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png")
                || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg");
    }

    /**
     * Tries the game's NativeImage reader first; if it throws an IOException the bytes go to
     * ImageIO, which reads JPEG among other formats. When ImageIO returns null as well, the
     * original exception is rethrown.
     */
    private static NativeImage readTextureImage(byte[] bytes) throws IOException {
        try {
            return NativeImage.read(new ByteArrayInputStream(bytes));
        } catch (IOException exception) {
            BufferedImage buffered = ImageIO.read(new ByteArrayInputStream(bytes));
            if (buffered == null) {
                throw exception;
            }
            return fromBufferedImage(buffered);
        }
    }

    /**
     * Copies pixel by pixel from getRGB's packed ARGB. The value written swaps the red and blue
     * bytes: ARGB 0x80FF2010 is passed as 0x801020FF.
     */
    private static NativeImage fromBufferedImage(BufferedImage buffered) throws IOException {
        if (buffered == null) {
            throw new IOException("Unsupported image format");
        }

        NativeImage nativeImage = new NativeImage(buffered.getWidth(), buffered.getHeight(), true);
        for (int y = 0; y < buffered.getHeight(); y++) {
            for (int x = 0; x < buffered.getWidth(); x++) {
                int argb = buffered.getRGB(x, y);
                int a = (argb >> 24) & 0xFF;
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                nativeImage.setPixelRGBA(x, y, (a << 24) | (b << 16) | (g << 8) | r);
            }
        }
        return nativeImage;
    }

    /**
     * An entry with the same id is replaced in place, keeping its position; a new one is appended
     * and the whole list re-sorted by name, ignoring case.
     */
    private static void addOrReplaceTexture(ImportedTexture texture) {
        for (int i = 0; i < TEXTURES.size(); i++) {
            if (TEXTURES.get(i).texture.equals(texture.texture)) {
                TEXTURES.set(i, texture);
                return;
            }
        }

        TEXTURES.add(texture);
        TEXTURES.sort(Comparator.comparing(ImportedTexture::name, String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Both sides lose their image extension and are lowercased; a match is the full name, the
     * name's last segment equal to the value, or both last segments equal. Example: "moons/io.png"
     * gives "moons/io" and "io", and "Imported / moons/io" has last segment "io", so it matches.
     */
    private static boolean matchesName(String displayName, String value) {
        String wanted = stripExtension(value).toLowerCase(Locale.ROOT);
        String wantedSimple = simpleName(wanted);
        String exact = stripExtension(displayName).toLowerCase(Locale.ROOT);
        String simple = simpleName(exact);
        return exact.equals(wanted) || simple.equals(wanted) || simple.equals(wantedSimple);
    }

    /**
     * Returns the trimmed text after the last '/'; a value ending in '/' is returned whole,
     * trimmed.
     */
    private static String simpleName(String value) {
        int slash = value.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < value.length()) {
            return value.substring(slash + 1).trim();
        }
        return value.trim();
    }

    /**
     * Removes only the three image extensions, matched ignoring case, and keeps the original case
     * of the rest.
     */
    private static String stripExtension(String value) {
        String trimmed = value.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpeg")) {
            return trimmed.substring(0, trimmed.length() - 5);
        }
        if (lower.endsWith(".png") || lower.endsWith(".jpg")) {
            return trimmed.substring(0, trimmed.length() - 4);
        }
        return trimmed;
    }

    private static String displayName(Path relative) {
        // Backslashes become '/' so Windows relative paths give the same names and ids as
        // elsewhere.
        String value = relative.toString().replace('\\', '/');
        return stripExtension(value);
    }

    /**
     * Lowercases, turns every character outside a-z, 0-9, '/', '_', '-' and '.' into '_', strips
     * leading slashes and collapses repeated ones; an empty result becomes "texture". Example:
     * "Gas Giants\Jupiter.png" becomes "gas_giants/jupiter".
     */
    private static String sanitize(Path relative) {
        String value = displayName(relative).toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '/'
                    || c == '_'
                    || c == '-'
                    || c == '.') {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }

        String sanitized = builder.toString();
        while (sanitized.startsWith("/")) {
            sanitized = sanitized.substring(1);
        }
        while (sanitized.contains("//")) {
            sanitized = sanitized.replace("//", "/");
        }
        return sanitized.isBlank() ? "texture" : sanitized;
    }

    /**
     * Adding to usedPaths reserves the result; clashes try path_2, path_3 and so on, so a second
     * "imported/mars" becomes "imported/mars_2".
     */
    private static String uniqueTexturePath(String path, Set<String> usedPaths) {
        String unique = path;
        int suffix = 2;
        while (!usedPaths.add(unique)) {
            unique = path + "_" + suffix;
            suffix++;
        }
        return unique;
    }

    /**
     * Shortens only the last segment when possible: "planets/" plus a 60-character name keeps 46
     * name characters for a total of 54. With a long prefix the name still keeps at least 8
     * characters, so the result can exceed maxLength; when that floor would not shorten the name,
     * the value is instead cut to maxLength, possibly inside the prefix.
     */
    private static String limitPath(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }

        int slash = value.lastIndexOf('/');
        String prefix = slash >= 0 ? value.substring(0, slash + 1) : "";
        String name = slash >= 0 ? value.substring(slash + 1) : value;
        int room = Math.max(8, maxLength - prefix.length());
        if (room >= name.length()) {
            return value.substring(0, maxLength);
        }
        return prefix + name.substring(0, room);
    }

    /**
     * The first six digest bytes give 12 lowercase hex digits; without SHA-1, the hex of
     * Arrays.hashCode is used, at most 8 digits.
     */
    private static String shortHash(byte[] bytes) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 6 && i < hash.length; i++) {
                builder.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xFF));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) {
            return Integer.toHexString(Arrays.hashCode(bytes));
        }
    }

    /**
     * Display name plus the texture id string that resolve returns.
     */
    public record ImportedTexture(String name, String texture) {
    }

    /**
     * Keeps the raw file bytes, used for uploads and to re-decode on each refresh.
     */
    private record SharedTexture(String name, String texture, byte[] bytes) {
    }

    /**
     * A decoded image waiting for registration on the client thread; shareBytes is null when the
     * texture must not be uploaded.
     */
    private record LoadedTexture(String name, ResourceLocation location, NativeImage image, byte[] shareBytes) {
    }

    /**
     * Output of one background scan; failed counts only folder-scan and file-import failures.
     */
    private record RefreshResult(List<LoadedTexture> resourceTextures, List<LoadedTexture> fileTextures, int failed) {
    }
}
