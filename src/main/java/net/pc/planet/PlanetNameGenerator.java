/*
 * Picks planet names that do not clash with any name already in use, ignoring case and surrounding
 * spaces. Both public methods turn the existing names into a set of lowercase keys. Random names
 * pair a word from FIRST with one from SECOND. When random tries run out, uniqueFromBase numbers a
 * fixed base name instead. Names are held to 32 characters, the same limit PlanetEditPayload uses
 * for the name.
 */
package net.pc.planet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public final class PlanetNameGenerator {
    private static final String[] FIRST = {
            "Astra", "Nova", "Orion", "Vega", "Lyra", "Solis", "Luna", "Umbra", "Aether", "Cinder",
            "Helio", "Nebula", "Cosma", "Zenith", "Eclipse", "Aurora", "Pulsar", "Quasar", "Comet", "Meteor",
            "Celeste", "Stellar", "Void", "Radiant", "Cryo", "Ember", "Titan", "Atlas", "Nexus", "Arc",
            "Vortex", "Halo", "Iris", "Opal", "Onyx", "Sable", "Azure", "Crimson", "Silver", "Golden",
            "Velvet", "Mirage", "Drift", "Horizon", "Equinox", "Solstice", "Aurel", "Nyx", "Eos", "Hyperion"
    };
    private static final String[] SECOND = {
            "reach", "veil", "prime", "fall", "spire", "forge", "crest", "gate", "wake", "field",
            "rift", "bloom", "shade", "flare", "haven", "point", "well", "storm", "harbor", "crown",
            "deep", "frontier", "shard", "vault", "ring", "dawn", "dusk", "glade", "orbit", "sea",
            "drift", "core", "hollow", "spark", "trace", "summit", "garden", "expanse", "mirror", "cradle",
            "star", "path", "throne", "lantern", "ember", "mist", "cloud", "sanctum", "delta", "nadir"
    };

    private PlanetNameGenerator() {}

    public static String uniqueRandom(Collection<String> existingNames) {
        Set<String> used = keys(existingNames);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // There are 50 × 50 = 2500 pairs, and 512 tries bound the loop when most of them are
        // taken. add both tests the key and reserves it.
        for (int attempts = 0; attempts < 512; attempts++) {
            String name = FIRST[random.nextInt(FIRST.length)] + " " + SECOND[random.nextInt(SECOND.length)];
            if (used.add(key(name))) {
                return name;
            }
        }
        return uniqueFromBase("Unnamed World", used);
    }

    public static String uniqueOrRandom(String requested, Collection<String> existingNames) {
        Set<String> used = keys(existingNames);
        String cleaned = clean(requested);
        // A blank name, "planet" in any casing, or a name already taken is replaced by a random
        // one. Otherwise the trimmed, shortened name is kept as given.
        if (cleaned.isBlank() || "planet".equals(key(cleaned)) || used.contains(key(cleaned))) {
            return uniqueRandom(existingNames);
        }
        return cleaned;
    }

    private static Set<String> keys(Collection<String> names) {
        Set<String> keys = new HashSet<>();
        if (names == null) {
            return keys;
        }
        for (String name : names) {
            String key = key(name);
            if (!key.isBlank()) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static String uniqueFromBase(String base, Set<String> used) {
        String cleaned = clean(base);
        for (int suffix = 2; suffix < 10000; suffix++) {
            String suffixText = " " + suffix;
            // The base is cut so that base plus suffix fits in 32 characters; the suffix " 12" has
            // length 3, which leaves 29. "Unnamed World" has 13 characters and is never cut, so
            // the first free pick is "Unnamed World 2".
            int maxBase = Math.max(1, 32 - suffixText.length());
            String candidateBase = cleaned.length() > maxBase ? cleaned.substring(0, maxBase).trim() : cleaned;
            String candidate = candidateBase + suffixText;
            if (used.add(key(candidate))) {
                return candidate;
            }
        }
        return "Unnamed World";
    }

    private static String clean(String name) {
        String cleaned = name == null ? "" : name.trim();
        if (cleaned.length() > 32) {
            // Trimming again drops a space the cut may leave at the end.
            cleaned = cleaned.substring(0, 32).trim();
        }
        return cleaned;
    }

    private static String key(String name) {
        // Locale.ROOT keeps lowercasing the same under every system locale, so "Nova Reach" and "
        // nova reach" give one key.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }
}
