/*
 * Drives the Planet Editor end to end in a game opened fresh in its own temp directory for each
 * test. Key presses, clicks, slider presses, typed characters and wheel scrolls go to the current
 * screen. Results are read back two ways: from widget labels and the last frame's drawn text, and
 * from PlanetEntity objects in the server overworld. Helpers find widgets by message prefix and
 * scroll them into view, so tests never hard-code positions. Server-side edits take effect only
 * after game.tick(), which is why ticks follow creates, clicks and deletes before the server is
 * inspected.
 */
package net.pc.planet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.DrawnFrame;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.StandInGame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The Planet Editor (key P) and picking (key O), driven by keys, clicks, typing and the wheel. */
class PlanetEditorTest {
    @TempDir
    Path dir;
    StandInGame game;

    /**
     * A new game per test keeps planets and saved system files from carrying over between tests.
     */
    @BeforeEach
    void open() {
        game = StandInGame.open(dir);
    }

    @AfterEach
    void leave() {
        game.leave();
    }

    @Test
    void pOpensTheEditorAndCreateMakesServerAndClientPlanets() {
        press(GLFW.GLFW_KEY_P);
        assertInstanceOf(PlanetEditorScreen.class, screen());
        assertTrue(drawn().contains("No loaded planets. Create one near you."), drawn().toString());

        create("3D", null);
        // This compares each EditBox's whole message, whereas widget() below matches only its
        // start.
        assertTrue(screen().children().stream().noneMatch(w -> w instanceof EditBox && w.getMessage().getString().equals("Planet name")));
        game.tick();
        // The 3D planet is on the server only after the tick; renderMode 0 means 3D.
        PlanetConfig server = only(serverPlanets());
        assertEquals(0, server.renderMode);
        assertEquals(server.name, name());
        assertEquals("Mode: 3D", label("Mode: "));

        // The second planet is 2D and client-side. It becomes the selection, marked "> " in the
        // list, but the server still holds only the first planet.
        create("2D", "Client");
        assertEquals("Side: Client", label("Side: "));
        assertTrue(label(">").startsWith("> " + name().substring(0, 5)), label(">"));
        game.tick();
        assertEquals(1, serverPlanets().size());
        assertTrue(drawn().contains("Created client-only 2D planet"), drawn().toString());
    }

    @Test
    void slidersButtonsAndNameBoxEditTheServerPlanet() {
        press(GLFW.GLFW_KEY_P);
        create("3D", null);
        game.tick();
        slide("Radius", 0.5);
        slide("Red", 1.0);
        slide("Atmo Blue", 0.0);
        click("Material: Solid");
        click("Sun: Off");
        click("Warp: Off");
        type("Planet name", "Terra");
        game.tick();
        PlanetConfig planet = only(serverPlanets());
        // The radius slider spans 0.25 to 512 linearly. At half its track that is 0.25 + 511.75 *
        // 0.5 = 256.125, which the label shows as "Radius: 256.1".
        assertEquals(0.25 + (512 - 0.25) * 0.5, planet.radius, 1e-3);
        // Equality with 0xFF also requires every bit above the red byte to be zero.
        assertEquals(0xFF, planet.color >> 16);
        assertEquals(0, planet.atmosphereColor & 0xFF);
        // One click takes Material from Solid to value 1, which the label calls Luminous.
        assertEquals(1, planet.material);
        assertTrue(planet.sun && planet.warp);
        assertEquals("Terra", planet.name);
        assertEquals("Material: Luminous", label("Material: "));
        assertTrue(label("Radius").startsWith("Radius: 256.1"), label("Radius"));

        create("2D", "Client");
        slide("Radius", 0.0);
        click("Apply");
        game.tick();
        assertTrue(drawn().contains("Applied client-only planet"), drawn().toString());
        // Changing and applying the client-only planet leaves the server planet's radius where the
        // first half set it.
        assertEquals(planet.radius, only(serverPlanets()).radius, 1e-3);
    }

    @Test
    void ringsAreAddedSelectedEditedAndDeleted() {
        press(GLFW.GLFW_KEY_P);
        create("3D", null);
        game.tick();
        slide("Radius", 0.5);
        click("+ Ring");
        click("+ Ring");
        // The newest ring is selected, so its label carries the "> " mark.
        assertEquals("> Ring 2", label("Ring 2"));
        click("Ring 1");
        click("Ring 2");
        slide("Ring Width", 1.0);
        game.tick();
        assertEquals(0.25 + (512 - 0.25) * 0.5, only(serverPlanets()).radius, 1e-3, "+ Ring keeps the slider's radius");
        List<RingConfig> rings = only(serverPlanets()).ringConfigs;
        assertEquals(2, rings.size());
        // A full-track Ring Width slider gives width 4.0, applied only to the selected Ring 2.
        assertEquals(4.0, rings.get(1).width, 1e-6);
        assertTrue(rings.get(0).width < 4.0);

        click("Ring 1");
        click("Delete Ring");
        game.tick();
        rings = only(serverPlanets()).ringConfigs;
        assertEquals(1, rings.size());
        // After Ring 1 is deleted, the width-4 ring is the only one left, and it is now labelled
        // and selected as Ring 1.
        assertEquals(4.0, rings.get(0).width, 1e-6);
        assertEquals("> Ring 1", label("Ring 1"));
    }

    @Test
    void orbitCyclesToAnotherPlanetAndTeleportFollowsTheOrbit() {
        press(GLFW.GLFW_KEY_P);
        create("3D", null);
        game.tick();
        // The player turns before the second create, so the two planets do not share a position.
        look(60, -10);
        create("3D", null);
        game.tick();
        String name = name();
        List<PlanetConfig> planets = serverPlanets();
        String other = planets.stream().map(p -> p.name).filter(n -> !n.equals(name)).findFirst().orElseThrow();
        // With one other planet present, a single click cycles the orbit from None to that planet.
        click("Orbit: None");
        assertEquals("Orbit: " + other, label("Orbit: "));
        click("TP To");
        game.tick();

        planets = serverPlanets();
        PlanetConfig planet = planets.stream().filter(p -> p.name.equals(name)).findFirst().orElseThrow();
        assertEquals(other, planet.orbitTarget);
        // The teleport goes to the orbit position at the current game time, radius + 24 blocks up.
        // The next assertion shows this differs from the config's own x, y, z by more than a
        // block.
        Vec3 expected = PlanetOrbit.position(planet, planets, game.server().overworld().getGameTime()).add(0, planet.radius + 24, 0);
        assertTrue(expected.distanceTo(game.serverPlayer().position()) < 1e-3, expected + " " + game.serverPlayer().position());
        assertTrue(expected.distanceTo(new Vec3(planet.x, planet.y + planet.radius + 24, planet.z)) > 1);
        // Another click wraps the cycle back to None.
        click("Orbit: ");
        assertEquals("Orbit: None", label("Orbit: "));
    }

    @Test
    void deleteAndTeleportFromTheEditor() {
        press(GLFW.GLFW_KEY_P);
        create("3D", null);
        game.tick();
        click("Delete");
        // Two ticks pass before the removal is checked.
        game.tick(2);
        assertTrue(serverPlanets().isEmpty());
        assertTrue(drawn().contains("No loaded planets. Create one near you."), drawn().toString());

        create("2D", "Client");
        click("TP To");
        game.tick();
        assertTrue(drawn().contains("Client-only planets are visual"), drawn().toString());
        // Teleporting to a client-only planet is refused, and the player stays at (0, 64, 0).
        assertEquals(new Vec3(0, 64, 0), game.serverPlayer().position());
        click("Delete");
        game.tick();
        assertTrue(drawn().contains("No loaded planets. Create one near you."), drawn().toString());
    }

    @Test
    void modeSideAndSkyPathButtonsPlaceA2dPlanet() {
        press(GLFW.GLFW_KEY_P);
        create("3D", null);
        game.tick();
        look(30, -40);
        click("Mode: 3D");
        game.tick();
        PlanetConfig planet = only(serverPlanets());
        assertEquals(1, planet.renderMode);
        Vec3 look = Minecraft.getInstance().player.getLookAngle().scale(1000);
        // Switching to 2D stores the sky point 1000 blocks along the current look, here yaw 30,
        // pitch -40.
        assertTrue(look.distanceTo(new Vec3(planet.x, planet.y, planet.z)) < 0.01, planet.x + " " + planet.y + " " + planet.z);

        // Toggling Side removes the planet from the server and keeps it as a client planet with
        // the same name. Toggling again restores it to the server.
        click("Side: Server");
        game.tick(2);
        assertTrue(serverPlanets().isEmpty());
        assertEquals("Side: Client", label("Side: "));
        assertEquals(planet.name, name());
        click("Side: Client");
        game.tick(2);
        assertEquals(planet.name, only(serverPlanets()).name);
        assertEquals("Side: Server", label("Side: "));

        click("Replace Sun: Off");
        game.tick();
        planet = only(serverPlanets());
        assertTrue(planet.replaceSun);
        // Replace Sun moves the sky point straight up, to y = 1000.
        assertEquals(1000.0, planet.y, 1e-6);
        // After these three clicks, neither replace flag is set, orbitOffset is 0, and Sky Dir
        // flipped to Reverse leaves orbitSpeed at -1.
        click("Sky: Moon Path");
        click("Sky: Opposite");
        click("Sky Dir: Forward");
        game.tick();
        planet = only(serverPlanets());
        assertTrue(!planet.replaceSun && !planet.replaceMoon);
        assertEquals(0.0, planet.orbitOffset, 1e-6);
        assertEquals(-1.0, planet.orbitSpeed, 1e-6);
        assertEquals("Sky Dir: Reverse", label("Sky Dir: "));
    }

    @Test
    void saveDeleteAndLoadASystemAtTheCrosshair() {
        press(GLFW.GLFW_KEY_P);
        create("3D", null);
        game.tick();
        look(90, 0);
        create("3D", null);
        game.tick();
        String moon = name();
        click("Orbit: None");
        game.tick();
        List<PlanetConfig> saved = serverPlanets();
        String sun = saved.stream().map(p -> p.name).filter(n -> !n.equals(moon)).findFirst().orElseThrow();
        // The saved distance between the two planets is compared after loading to show that
        // relative placement survives.
        double apart = distance(saved);
        type("System name", "../duo set");
        click("Save");
        // The typed "../duo set" is stored as duo_set.dat inside planet_systems: the "../" does
        // not survive and the space becomes an underscore.
        assertTrue(Files.isRegularFile(dir.resolve("config/planetcraft/planet_systems/duo_set.dat")));
        // Each Delete removes the selected planet, so two rounds with two ticks each empty the
        // server.
        click("Delete");
        game.tick(2);
        click("Delete");
        game.tick(2);
        assertTrue(serverPlanets().isEmpty());

        look(0, 0);
        click("Load");
        game.tick(2);
        List<PlanetConfig> loaded = serverPlanets();
        assertEquals(saved.stream().map(p -> p.name).sorted().toList(), loaded.stream().map(p -> p.name).sorted().toList());
        assertEquals(apart, distance(loaded), 1e-3);
        PlanetConfig anchor = loaded.stream().filter(p -> p.name.equals(sun)).findFirst().orElseThrow();
        // The load, looking straight ahead, puts the sun 12 blocks above and 32 ahead of the eyes.
        assertEquals(0, Minecraft.getInstance().player.getEyePosition().add(0, 12, 32).distanceTo(new Vec3(anchor.x, anchor.y, anchor.z)), 1e-3);

        click("Load");
        game.tick(2);
        List<PlanetConfig> all = serverPlanets();
        // Loading again while the names are taken adds both planets under " 2" names. The moon's
        // orbitTarget is rewritten to the renamed sun, giving four planets.
        assertEquals(4, all.size());
        assertTrue(all.stream().anyMatch(p -> p.name.equals(moon + " 2") && p.orbitTarget.equals(sun + " 2")), all.toString());
        assertTrue(all.stream().anyMatch(p -> p.name.equals(sun + " 2")));

        type("System name", "never");
        click("Load");
        game.tick();
        assertTrue(drawn().contains("Load failed: No saved system named never"), drawn().toString());
    }

    /**
     * Requires exactly two planets and returns the straight-line distance between their centres.
     */
    private static double distance(List<PlanetConfig> two) {
        assertEquals(2, two.size());
        return new Vec3(two.get(0).x, two.get(0).y, two.get(0).z).distanceTo(new Vec3(two.get(1).x, two.get(1).y, two.get(1).z));
    }

    @Test
    void oSelectsThePlanetUnderTheCrosshair() {
        press(GLFW.GLFW_KEY_O);
        // O with no planets loaded reports that on the action bar and selects nothing.
        assertEquals("No planets loaded to select", actionBar());
        press(GLFW.GLFW_KEY_P);
        create("3D", null);
        game.tick();
        String name = name();
        look(0, -60);
        create("2D", "Client");
        String sky = name();
        // Escape closes the editor so the following O presses are handled in the world.
        escape();

        look(180, 0);
        press(GLFW.GLFW_KEY_O);
        assertEquals("No planet under crosshair", actionBar());
        // Pitch -atan2(12, 32), about -20.6 degrees, aims 12 up per 32 ahead, toward the planet
        // created while looking straight ahead.
        look(0, (float) -Math.toDegrees(Math.atan2(12, 32)));
        press(GLFW.GLFW_KEY_O);
        assertEquals("Selected " + name, actionBar());
        // A successful pick opens the editor with that planet selected.
        assertInstanceOf(PlanetEditorScreen.class, screen());
        assertEquals(name, name());

        escape();
        look(0, -60);
        press(GLFW.GLFW_KEY_O);
        assertEquals("Selected " + sky, actionBar());
        assertEquals(sky, name());
        escape();
        // A 7 x 7 roof at y = 70, above the eyes at 65.62, blocks the view up to the sky planet.
        // The pick therefore fails and no screen opens.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                Minecraft.getInstance().level.setBlock(x, 70, z, true);
            }
        }
        press(GLFW.GLFW_KEY_O);
        assertEquals("No planet under crosshair", actionBar());
        assertNull(screen());
    }

    @Test
    void wheelScrollsTallPanelAndPreviewToggles() {
        press(GLFW.GLFW_KEY_P);
        screen().mouseScrolled(300, 270, 0, -1);
        // The editor with no planets does not scroll, so Create stays at y = 28.
        assertEquals(28, top());
        create("3D", null);
        game.tick();
        String name = name();
        assertTrue(drawn().contains("Preview: On"));
        assertEquals(2, drawn().stream().filter(name::equals).count(), "name box and preview title");

        // The wheel at x = 700 is outside the scrolling panel, so nothing moves.
        screen().mouseScrolled(700, 270, 0, -1);
        assertEquals(28, top());
        // One notch down moves Create from 28 to 0.
        screen().mouseScrolled(300, 270, 0, -1);
        assertEquals(0, top());
        // A large scroll reaches the end. One more notch changes nothing, and the last widget ends
        // at or above height - 22.
        screen().mouseScrolled(300, 270, 0, -100);
        int end = top();
        screen().mouseScrolled(300, 270, 0, -1);
        assertEquals(end, top());
        int bottom = screen().children().stream().mapToInt(w -> w.getY() + w.getHeight()).max().orElseThrow();
        assertTrue(end < 0 && bottom <= screen().height - 22, "last widget ends at " + bottom);

        // The toggle is clicked at the position where its text was drawn.
        DrawnFrame.Text toggle = DrawnFrame.texts().stream().filter(t -> t.text().equals("Preview: On")).findFirst().orElseThrow();
        screen().mouseClicked(toggle.x(), toggle.y(), 0);
        game.tick();
        assertTrue(drawn().contains("Preview: Off"));
        // With the preview off, the name appears only in the name box.
        assertEquals(1, drawn().stream().filter(name::equals).count(), "name box only");
        // A second click turns the preview back on.
        screen().mouseClicked(toggle.x(), toggle.y(), 0);

        // With the last planet deleted the empty editor does not scroll.
        click("Delete");
        game.tick(2);
        screen().mouseScrolled(300, 270, 0, -4);
        assertEquals(28, top());
    }

    /** Where the first widget ("Create") stands now. */
    private static int top() {
        // This relies on Create being the screen's first child.
        return screen().children().get(0).getY();
    }

    private static String actionBar() {
        return Minecraft.getInstance().player.actionBar();
    }

    private static void escape() {
        screen().keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
    }

    private void press(int key) {
        KeyMapping.click(key);
        // The tick lets the game handle the key click.
        game.tick();
    }

    /** Sets the editor's new-planet mode (and side for 2D) with its buttons and presses Create. */
    private void create(String mode, String side) {
        // clickUntil cycles the button at most three times and then asserts the wanted label. The
        // side is set only for 2D planets.
        clickUntil("New: ", "New: " + mode);
        if (side != null) {
            clickUntil("New Side: ", "New Side: " + side);
        }
        click("Create");
    }

    /** The selected planet's name, from the editor's name box. */
    private static String name() {
        return ((EditBox) widget("Planet name")).getValue();
    }

    private List<PlanetConfig> serverPlanets() {
        List<PlanetConfig> planets = new ArrayList<>();
        // Only server overworld entities are read, and removed ones are skipped, so client-only
        // planets never appear here.
        for (Entity entity : game.server().overworld().getAllEntities()) {
            if (entity instanceof PlanetEntity planet && !planet.isRemoved()) {
                planets.add(PlanetConfig.fromEntity(planet));
            }
        }
        return planets;
    }

    private static PlanetConfig only(List<PlanetConfig> planets) {
        assertEquals(1, planets.size());
        return planets.get(0);
    }

    private static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** What the last frame drew as text. */
    private static List<String> drawn() {
        return DrawnFrame.texts().stream().map(DrawnFrame.Text::text).toList();
    }

    private static String label(String prefix) {
        return widget(prefix).getMessage().getString();
    }

    /** The first widget whose message starts with the prefix (a selection mark "> " is skipped unless asked for),
     *  scrolled into the visible band between header and footer with the mouse wheel. */
    private static AbstractWidget widget(String prefix) {
        // Up to 60 wheel steps bring the widget's vertical middle into the band from 34 to height
        // - 32. A middle of 20, for example, is above 34 and scrolls up with +1; one below the
        // band scrolls down with -1.
        for (int scrolls = 0; scrolls < 60; scrolls++) {
            AbstractWidget found = null;
            for (AbstractWidget widget : screen().children()) {
                String message = widget.getMessage().getString();
                // Matching takes the first child in list order whose message starts with the
                // prefix. A short prefix such as "Delete" therefore resolves to whichever matching
                // widget comes first.
                if (message.startsWith(prefix) || message.startsWith("> " + prefix)) {
                    found = widget;
                    break;
                }
            }
            assertNotNull(found, prefix);
            int middle = found.getY() + found.getHeight() / 2;
            if (middle >= 34 && middle <= screen().height - 32) {
                return found;
            }
            screen().mouseScrolled(300, 270, 0, middle < 34 ? 1 : -1);
        }
        throw new AssertionError("cannot scroll to " + prefix);
    }

    private static void click(String prefix) {
        AbstractWidget widget = widget(prefix);
        // The click lands at the widget's centre, and the test fails unless the screen reports it
        // handled.
        assertTrue(screen().mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0));
    }

    private static void clickUntil(String prefix, String wanted) {
        for (int i = 0; i < 3 && !label(prefix).equals(wanted); i++) {
            click(prefix);
        }
        assertEquals(wanted, label(prefix));
    }

    /** Clicks a slider at the fraction of its track. */
    private static void slide(String prefix, double fraction) {
        AbstractWidget widget = widget(prefix);
        // The track is inset 4 pixels on each side. For a 150-pixel-wide slider, fraction 0.5
        // clicks at x + 4 + 0.5 * 142 = x + 75, and the click is 10 pixels below its top.
        screen().mouseClicked(widget.getX() + 4 + fraction * (widget.getWidth() - 8), widget.getY() + 10, 0);
    }

    /** Clicks the box, erases its text and types the new one. */
    private static void type(String prefix, String text) {
        click(prefix);
        EditBox box = (EditBox) screen().getFocused();
        // Backspace runs until the box is empty, so the typed text replaces the old value instead
        // of appending to it.
        while (!box.getValue().isEmpty()) {
            screen().keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        }
        for (char c : text.toCharArray()) {
            screen().charTyped(c, 0);
        }
    }

    private static void look(float yaw, float pitch) {
        // This sets the client player's yaw and pitch directly; later creates, picks and loads use
        // this view.
        Minecraft.getInstance().player.setYRot(yaw);
        Minecraft.getInstance().player.setXRot(pitch);
    }
}
