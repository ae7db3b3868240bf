/*
 * Drives a game opened on a temporary directory through the planet editor to test the texture
 * library. It checks three things: files in config/planetcraft_planets/textures and bundled
 * textures get listed, and choosing one sets the planet entity's texture. A large import goes to
 * the server in chunks and comes back to players, including one who logs in later. Chunk sequences
 * that do not add up make no texture. The helpers press P, click widgets on the current screen by
 * their label, and poll the library's status with client ticks in between. Each test leaves the
 * game in finally, even when an assertion fails.
 */
package net.pc.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.DrawnFrame;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.StandInGame;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class PlanetTextureTest {
    @Test
    void refreshListsImportedAndBundledTexturesAndChoosingOneSetsThePlanetTexture(@TempDir Path gameDir) throws IOException {
        Path folder = Files.createDirectories(gameDir.resolve("config/planetcraft_planets/textures"));
        Files.write(folder.resolve("Red Dwarf.png"), image("png", 8, 8, 0xFFCC2200));
        Files.write(folder.resolve("ice.jpg"), image("jpg", 8, 8, 0xFFE0F0FF));
        // Text under a .png name is the one file that cannot load, hence "1 failed" in the status.
        Files.writeString(folder.resolve("broken.png"), "no image here");
        StandInGame game = StandInGame.open(gameDir);
        try {
            PlanetEntity planet = openEditorOnNewPlanet(game);
            click("Refresh Textures");
            String status = waitForTextures(game);
            List<String> labels = labels();
            // The loaded count covers the whole library, both imports plus bundled textures such
            // as test_globe, so it is read from textures() instead of being fixed.
            assertEquals("Textures: " + PlanetTextureLibrary.textures().size() + " loaded, 1 failed", status);
            // Imported files are listed by file name without extension, spaces kept; bundled ones
            // under "Base / ".
            assertTrue(labels.containsAll(List.of("Imported / Red Dwarf", "Imported / ice", "Base / test_globe")), labels.toString());

            String red = textureNamed("Imported / Red Dwarf");
            assertTrue(red.startsWith("planetcraft:dynamic_planets/imported/"), red);
            // Written as ARGB 0xFFCC2200 and read back as ABGR, red and blue trade places:
            // 0xFF0022CC.
            assertEquals(0xFF0022CC, pixels(red).getPixelRGBA(3, 3));
            // JPEG compression need not keep exact colours, so only the size is compared.
            assertEquals(8, pixels(textureNamed("Imported / ice")).getWidth());
            assertEquals(0xFFC04020, pixels("planetcraft:dynamic_planets/resource/test_globe").getPixelRGBA(0, 0));

            click("Imported / Red Dwarf");
            // The choice gets two ticks to reach the entity, whose config must then name the same
            // texture id.
            game.tick(2);
            assertEquals(red, PlanetConfig.fromEntity(planet).texture);
        } finally {
            game.leave();
        }
    }

    @Test
    void importedTextureIsUploadedInChunksKeptAndSentToPlayersWhoJoinLater(@TempDir Path gameDir) throws IOException {
        Path folder = Files.createDirectories(gameDir.resolve("config/planetcraft_planets/textures"));
        byte[] noise = image("png", 180, 180, 0);
        // 180 × 180 random pixels hardly compress, so the PNG passes 65536 bytes and the upload
        // needs more than one chunk.
        assertTrue(noise.length > 65536, "takes more than one chunk");
        Files.write(folder.resolve("nebula.png"), noise);
        // Declared outside the first session so the second can look up the same id.
        String texture;
        StandInGame game = StandInGame.open(gameDir);
        try {
            PlanetEntity planet = openEditorOnNewPlanet(game);
            click("Refresh Textures");
            waitForTextures(game);
            texture = textureNamed("Imported / nebula");
            click("Imported / nebula");
            game.tick(3);
            assertEquals(texture, PlanetConfig.fromEntity(planet).texture);
            // The server sent it back to every player, so it stays listed when the file is gone.
            Files.delete(folder.resolve("nebula.png"));
            click("Refresh Textures");
            waitForTextures(game);
            assertEquals(texture, textureNamed("Imported / nebula"));
        } finally {
            game.leave();
        }

        // The player comes back without the texture on its client; the server sends what it kept on login.
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // With the client's copy dropped, the pixels checked below can only come from what the
        // server sends at login.
        textures.release(ResourceLocation.parse(texture));
        game = StandInGame.open(gameDir);
        try {
            game.tick(2);
            NativeImage received = pixels(texture);
            NativeImage original = NativeImage.read(new ByteArrayInputStream(noise));
            // Walks the anti-diagonal from (0, 179) to (179, 0) against a fresh decode of the same
            // bytes; both go through NativeImage, so both are ABGR.
            for (int i = 0; i < 180; i++) {
                assertEquals(original.getPixelRGBA(i, 179 - i), received.getPixelRGBA(i, 179 - i));
            }
        } finally {
            game.leave();
        }
    }

    @Test
    void chunksThatDoNotFitMakeNoTexture(@TempDir Path gameDir) throws IOException {
        byte[] png = image("png", 4, 4, 0xFF00FF00);
        // Each payload below gives id, name, total length, index, count and bytes; the two halves
        // of this PNG make a valid two-part upload.
        int half = png.length / 2;
        byte[] head = Arrays.copyOf(png, half);
        byte[] tail = Arrays.copyOfRange(png, half, png.length);
        String prefix = "planetcraft:dynamic_planets/imported/chunks/";
        StandInGame game = StandInGame.open(gameDir);
        try {
            // Index 1 of a one-chunk upload is out of range.
            PacketDistributor.sendToServer(PlanetTexturePayload.chunk(prefix + "index", "Index", png.length, 1, 1, png));
            // The total length is one byte short of the bytes sent.
            PacketDistributor.sendToServer(PlanetTexturePayload.chunk(prefix + "size", "Size", png.length - 1, 0, 1, png));
            // The two halves disagree on the chunk count, 2 against 3.
            PacketDistributor.sendToServer(PlanetTexturePayload.chunk(prefix + "count", "Count", png.length, 0, 2, head));
            PacketDistributor.sendToServer(PlanetTexturePayload.chunk(prefix + "count", "Count", png.length, 1, 3, tail));
            // A received texture may not take the place of one outside the imported folder.
            PacketDistributor.sendToServer(PlanetTexturePayload.chunk("planetcraft:dynamic_planets/resource/chunks", "Base", png.length, 0, 1, png));
            PacketDistributor.sendToServer(PlanetTexturePayload.chunk(prefix + "good", "Good", png.length, 0, 2, head));
            PacketDistributor.sendToServer(PlanetTexturePayload.chunk(prefix + "good", "Good", png.length, 1, 2, tail));
            game.tick(3);

            TextureManager textures = Minecraft.getInstance().getTextureManager();
            // 0xFF00FF00 has red and blue both zero, so the ABGR swap leaves it as written.
            assertEquals(0xFF00FF00, pixels(prefix + "good").getPixelRGBA(1, 1));
            for (String dropped : List.of(prefix + "index", prefix + "size", prefix + "count", "planetcraft:dynamic_planets/resource/chunks")) {
                assertNull(textures.getTexture(ResourceLocation.parse(dropped)), dropped);
            }
        } finally {
            game.leave();
        }
    }

    private static PlanetEntity openEditorOnNewPlanet(StandInGame game) {
        // The P press only counts a click; the tick lets the mod consume it and open the editor.
        KeyMapping.click(GLFW.GLFW_KEY_P);
        game.tick();
        waitForTextures(game);
        click("Create");
        game.tick(3);
        // Keeps the last PlanetEntity found in the overworld, the one "Create" has just added.
        PlanetEntity planet = null;
        for (var entity : game.server().overworld().getAllEntities()) {
            if (entity instanceof PlanetEntity found) {
                planet = found;
            }
        }
        String name = PlanetConfig.fromEntity(planet).name;
        // Selects the new planet in the editor's list, then opens its texture picker.
        click(label -> label.contains(name));
        click(label -> label.startsWith("Texture: "));
        return planet;
    }

    // The library loads on its own thread and hands the result to the client tick; returns the editor's status line.
    private static String waitForTextures(StandInGame game) {
        // Up to 1000 rounds of 5 ms, about five seconds, until the status starts with a count and
        // "loaded"; each round ticks the client so the handed-over result gets applied.
        for (int i = 0; i < 1000 && !PlanetTextureLibrary.status().matches("\\d+ loaded.*"); i++) {
            sleep();
            game.tick();
        }
        // One more tick draws the screen with the final status, read back from the frame's texts;
        // "" if no text starts with "Textures: ".
        game.tick();
        return DrawnFrame.texts().stream().map(DrawnFrame.Text::text).filter(text -> text.startsWith("Textures: ")).findFirst().orElse("");
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException exception) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(exception);
        }
    }

    private static List<String> labels() {
        return Minecraft.getInstance().screen.children().stream().map(widget -> widget.getMessage().getString()).toList();
    }

    private static void click(String label) {
        click(label::equals);
    }

    private static void click(Predicate<String> label) {
        // Takes the first widget whose label passes; if none does, the failure lists every label
        // on the screen.
        AbstractWidget widget = Minecraft.getInstance().screen.children().stream()
                .filter(candidate -> label.test(candidate.getMessage().getString())).findFirst()
                .orElseThrow(() -> new AssertionError("no such widget in " + labels()));
        // A left click (button 0) two pixels inside the widget's top-left corner, so it lands on
        // that widget.
        Minecraft.getInstance().screen.mouseClicked(widget.getX() + 2, widget.getY() + 2, 0);
    }

    private static String textureNamed(String name) {
        // Throws NoSuchElementException if no entry has this display name.
        return PlanetTextureLibrary.textures().stream().filter(texture -> texture.name().equals(name)).findFirst().orElseThrow().texture();
    }

    private static NativeImage pixels(String texture) {
        // Fails unless a DynamicTexture is registered under the id, including when nothing is.
        return assertInstanceOf(DynamicTexture.class, Minecraft.getInstance().getTextureManager().getTexture(ResourceLocation.parse(texture))).getPixels();
    }

    // One colour, or random noise when rgb is 0.
    private static byte[] image(String format, int width, int height, int rgb) throws IOException {
        // Seeded with the width, so the noise is the same on every run; TYPE_INT_RGB drops the
        // alpha byte of each random int.
        Random random = new Random(width);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb == 0 ? random.nextInt() : rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }
}
