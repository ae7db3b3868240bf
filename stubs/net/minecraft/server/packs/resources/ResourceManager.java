// Stand-in for the host's class net.minecraft.server.packs.resources.ResourceManager (Minecraft/NeoForge are not available here): serves assets/<namespace>/<path> from the classpath (folders and jars).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * A class that reads assets straight from the context class loader's folders and jars, where the
 * game's ResourceManager is an interface backed by a stack of resource packs, so no pack here can
 * override another's file.
 */
public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = loader().getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    // Every file below assets/<namespace>/<folder>/ in any classpath root, keyed by <namespace>:<path below assets/<namespace>/>.
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        Set<Path> jars = new HashSet<>();
        try {
            // Only file and jar roots are read; an assets root reached through any other URL
            // protocol is skipped.
            for (URL root : Collections.list(loader().getResources("assets"))) {
                if (root.getProtocol().equals("file")) {
                    listFolder(Path.of(root.toURI()), folder, filter, found);
                } else if (root.openConnection() instanceof JarURLConnection connection) {
                    jars.add(Path.of(connection.getJarFileURL().toURI()));
                }
            }
            // Jars without an assets folder entry are still found through their manifest, so each
            // jar on the classpath gets scanned.
            for (URL manifest : Collections.list(loader().getResources("META-INF/MANIFEST.MF"))) {
                if (manifest.openConnection() instanceof JarURLConnection connection) {
                    jars.add(Path.of(connection.getJarFileURL().toURI()));
                }
            }
            for (Path jar : jars) {
                listJar(jar, folder, filter, found);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return found;
    }

    private static void listFolder(Path assets, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> found) throws IOException {
        try (Stream<Path> files = Files.walk(assets)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = assets.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                add(name, folder, filter, found, file.toUri().toURL());
            }
        }
    }

    private static void listJar(Path jarPath, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> found) throws IOException {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (!entry.isDirectory() && entry.getName().startsWith("assets/")) {
                    URL url = new URL("jar:" + jarPath.toUri().toURL() + "!/" + entry.getName());
                    add(entry.getName().substring("assets/".length()), folder, filter, found, url);
                }
            }
        }
    }

    // name is "<namespace>/<path>"; names that make no valid location are skipped.
    private static void add(String name, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> found, URL url) {
        int slash = name.indexOf('/');
        if (slash < 0 || !name.startsWith(folder + "/", slash + 1)) {
            return;
        }
        ResourceLocation location = ResourceLocation.tryParse(name.substring(0, slash) + ":" + name.substring(slash + 1));
        if (location != null && filter.test(location)) {
            // The first root that yields a location keeps it, whereas the game takes the file from
            // the highest-priority pack.
            found.putIfAbsent(location, new Resource(url));
        }
    }

    private static ClassLoader loader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
