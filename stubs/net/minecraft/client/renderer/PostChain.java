// Stand-in for the host's class net.minecraft.client.renderer.PostChain (Minecraft/NeoForge are not available here): reads a post chain JSON
// and each pass's program JSON, checking that each pass reads and writes a known target; keeps each pass's uniform values; process/resize/close are recorded.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class PostChain implements AutoCloseable {
    /** One pass: its program and the current value of each uniform the program declares. */
    public record Pass(ResourceLocation program, Map<String, Float> uniforms) {
    }

    private static PostChain latest;

    private final ResourceLocation location;
    private final List<Pass> passes = new ArrayList<>();
    private int width;
    private int height;
    private int processCount;
    private float lastProcessTime;
    private boolean closed;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget screenTarget, ResourceLocation location) throws IOException {
        this.location = location;
        this.width = screenTarget.width;
        this.height = screenTarget.height;
        JsonObject chain = readJson(resources, location);
        // The screen's own target and each target the chain declares (a name, or an object with one).
        List<String> targets = new ArrayList<>(List.of("minecraft:main"));
        if (chain.has("targets")) {
            for (JsonElement target : array(chain, "targets")) {
                targets.add(target.isJsonObject() ? string(target.getAsJsonObject(), "name") : target.getAsString());
            }
        }
        for (JsonElement element : array(chain, "passes")) {
            JsonObject pass = object(element, "pass");
            String name = string(pass, "name");
            // Auxiliary targets a pass lists are not read or checked here, unlike Minecraft, which
            // looks each one up and fails on an unknown one.
            for (String end : List.of("intarget", "outtarget")) {
                if (!targets.contains(string(pass, end))) {
                    throw new JsonParseException("Unknown " + end + " '" + pass.get(end) + "' in " + location);
                }
            }
            ResourceLocation program = name.contains(":") ? ResourceLocation.parse(name) : ResourceLocation.fromNamespaceAndPath("minecraft", name);
            JsonObject programJson = readJson(resources,
                    ResourceLocation.fromNamespaceAndPath(program.getNamespace(), "shaders/program/" + program.getPath() + ".json"));
            Map<String, Float> uniforms = new LinkedHashMap<>();
            if (programJson.has("uniforms")) {
                for (JsonElement uniform : array(programJson, "uniforms")) {
                    uniforms.put(string(object(uniform, "uniform"), "name"), firstValue(object(uniform, "uniform")));
                }
            }
            // A pass may give a declared uniform its starting value.
            if (pass.has("uniforms")) {
                for (JsonElement uniform : array(pass, "uniforms")) {
                    String uniformName = string(object(uniform, "uniform"), "name");
                    if (!uniforms.containsKey(uniformName)) {
                        throw new JsonParseException("Uniform '" + uniformName + "' does not exist in " + program);
                    }
                    uniforms.put(uniformName, firstValue(object(uniform, "uniform")));
                }
            }
            passes.add(new Pass(program, uniforms));
        }
        latest = this;
    }

    /** The chain most recently loaded without error (tests read it). */
    public static PostChain latest() {
        return latest;
    }

    public void setUniform(String name, float value) {
        for (Pass pass : passes) {
            if (pass.uniforms().containsKey(name)) {
                pass.uniforms().put(name, value);
            }
        }
    }

    /** The value of the first pass declaring the uniform, or null when no pass declares it. */
    public Float getUniform(String name) {
        for (Pass pass : passes) {
            if (pass.uniforms().containsKey(name)) {
                return pass.uniforms().get(name);
            }
        }
        return null;
    }

    public void process(float deltaTicks) {
        // No pass is drawn, unlike Minecraft, which runs each pass in turn; here the call is only
        // counted and its time kept.
        processCount++;
        lastProcessTime = deltaTicks;
    }

    public void resize(int width, int height) {
        // Only the size is stored, unlike Minecraft, which also resizes the chain's own targets.
        this.width = width;
        this.height = height;
    }

    @Override
    public void close() {
        // Only a flag is set, whereas Minecraft's PostChain frees its targets and passes here.
        closed = true;
    }

    public ResourceLocation getName() {
        return location;
    }

    public List<Pass> passes() {
        return passes;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int processCount() {
        return processCount;
    }

    public float lastProcessTime() {
        return lastProcessTime;
    }

    public boolean isClosed() {
        return closed;
    }

    private static JsonObject readJson(ResourceManager resources, ResourceLocation location) throws IOException {
        Resource resource = resources.getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return object(JsonParser.parseReader(reader), location.toString());
        }
    }

    private static float firstValue(JsonObject uniform) {
        // Only the first listed value is kept, unlike Minecraft, which sets every value, so a vec2
        // or vec4 uniform there keeps all its components.
        JsonArray values = uniform.has("values") ? array(uniform, "values") : new JsonArray();
        return values.isEmpty() ? 0.0F : values.get(0).getAsFloat();
    }

    private static JsonObject object(JsonElement element, String what) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException("Expected " + what + " to be a JSON object");
        }
        return element.getAsJsonObject();
    }

    private static JsonArray array(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || !element.isJsonArray()) {
            throw new JsonParseException("Expected '" + key + "' to be a JSON array");
        }
        return element.getAsJsonArray();
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            throw new JsonParseException("Expected '" + key + "' to be a string");
        }
        return element.getAsString();
    }
}
