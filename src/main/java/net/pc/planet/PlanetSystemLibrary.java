/*
 * Saves and loads named planet systems as gzip-compressed NBT files in a folder under the client
 * game directory. save turns editor targets into sanitized configs sorted by name and writes them
 * with a version tag; load reads the planet list back into configs. Both resolve the file through
 * cleanName, so any supplied name maps to a restricted file name of at most 48 characters.
 */
package net.pc.planet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public final class PlanetSystemLibrary {
    private static final String FOLDER = "planetcraft/planet_systems";
    private static final String EXTENSION = ".dat";
    /**
     * Format number written as the Version tag.
     */
    private static final int VERSION = 1;

    private PlanetSystemLibrary() {
    }

    /**
     * Null targets are skipped, and the returned count is the number of planets written. Sorting
     * ignores case, so "beta" comes after "Alpha".
     */
    public static int save(String name, List<PlanetEditorTarget> targets) throws IOException {
        List<PlanetConfig> configs = new ArrayList<>();
        for (PlanetEditorTarget target : targets) {
            if (target == null) {
                continue;
            }
            PlanetConfig config = target.config().copy();
            config.sanitize();
            configs.add(config);
        }
        configs.sort(Comparator.comparing(config -> config.name, String.CASE_INSENSITIVE_ORDER));

        CompoundTag root = new CompoundTag();
        root.putInt("Version", VERSION);
        root.putString("Name", cleanName(name));
        ListTag planets = new ListTag();
        for (PlanetConfig config : configs) {
            planets.add(PlanetConfigStorage.write(config));
        }
        root.put("Planets", planets);

        // The folder is created on demand. The file is named from the cleaned name, so "a b" and
        // "a_b" write to the same file.
        Files.createDirectories(folder());
        NbtIo.writeCompressed(root, path(name));
        return configs.size();
    }

    public static List<PlanetConfig> load(String name) throws IOException {
        Path path = path(name);
        if (!Files.isRegularFile(path)) {
            throw new IOException("No saved system named " + cleanName(name));
        }
        // Reading is capped at 16 MiB of NBT data; a missing Planets list gives an empty result.
        CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(16 * 1024 * 1024));
        ListTag planets = root.getList("Planets", Tag.TAG_COMPOUND);
        List<PlanetConfig> configs = new ArrayList<>();
        for (int i = 0; i < planets.size(); i++) {
            configs.add(PlanetConfigStorage.read(planets.getCompound(i)));
        }
        return configs;
    }

    public static Path path(String name) {
        return folder().resolve(cleanName(name) + EXTENSION);
    }

    public static String folderText() {
        return folder().toString();
    }

    /**
     * Example: " My System!.DAT " trims to "My System!.DAT" and loses the extension regardless of
     * case. Replacement then gives "My_System_", and trimming edge underscores and dots gives
     * "My_System". An empty result falls back to "system", and anything longer than 48 characters
     * is cut.
     */
    public static String cleanName(String name) {
        String value = name == null ? "" : name.trim();
        if (value.toLowerCase(Locale.ROOT).endsWith(EXTENSION)) {
            value = value.substring(0, value.length() - EXTENSION.length());
        }
        value = value.replaceAll("[^A-Za-z0-9._-]", "_");
        while (value.contains("__")) {
            value = value.replace("__", "_");
        }
        value = value.replaceAll("^[_\\.]+|[_\\.]+$", "");
        if (value.isBlank()) {
            value = "system";
        }
        return value.length() > 48 ? value.substring(0, 48) : value;
    }

    /**
     * Uses the client game directory, so these calls only work where a client Minecraft instance
     * exists.
     */
    private static Path folder() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config")
                .resolve(FOLDER);
    }
}
