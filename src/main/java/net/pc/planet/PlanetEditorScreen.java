/*
 * Provides an in-game editor for the planets known to PlanetClientPlanets. rebuildEditor throws
 * away and recreates the whole widget set from the current selection, laying widgets out in
 * scrollable content coordinates that sy turns into screen positions. Slider, toggle and text-box
 * edits flow through update or updateRing, which sanitize the edited PlanetConfig and then either
 * store it in PlanetClientLocal for client-only planets or push it to the loaded entity,
 * PlanetClientSync and PlanetNetwork for server planets. tick rebuilds when the planet signature
 * or texture version changes or a refresh countdown runs out, and render draws a 3D preview of the
 * selected planet beside or inside the panel.
 */
package net.pc.planet;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Widgets hold no state of their own past one rebuild. Each slider reads its start value from the
 * config when it is built, so any change that other widgets should reflect is followed by a
 * rebuildEditor call.
 */
public class PlanetEditorScreen extends Screen {
    /**
     * Width of the editor column. The preview gets its own area to the right only when the screen
     * is at least PANEL + 216 = 788 pixels wide.
     */
    private static final int PANEL = 572;
    private static final int PREVIEW_WIDTH = 172;
    /**
     * Fixed preview box height. inlinePreviewSpace reserves 184 pixels for it, which is this
     * height plus a gap, when the preview sits inside the editor.
     */
    private static final int PREVIEW_HEIGHT = 168;
    /**
     * These are static, so the preview toggle, the system name and the mode and side used for new
     * planets carry over when the screen is closed and opened again. The instance fields below
     * start fresh each time.
     */
    private static boolean previewEnabled = true;
    private static String systemName = "system";
    /**
     * Mode and side used by Create. init forces them to 2D client-side when the server lacks the
     * planet channel, and toggleMode and toggleScope keep 3D paired with the server side.
     */
    private static int createRenderMode = PlanetConfig.MODE_3D;
    private static int createSyncScope = PlanetConfig.SCOPE_SERVER;
    /**
     * Signature of the planet list at the last rebuild. tick compares it with the current one to
     * notice planets that appeared, vanished or changed elsewhere.
     */
    private String lastPlanetSignature = "";
    /**
     * Ticks left before tick forces a rebuild even when the signature is unchanged. It is set to 4
     * after Create or Delete and to 20 after loading a system, so the list is rebuilt again once
     * network-driven changes have had a few ticks to arrive.
     */
    private int refreshCooldown;
    /**
     * Vertical scroll in pixels, kept by clampScroll between 0 and contentHeight - height + 42.
     */
    private int scrollOffset;
    /**
     * Bottom of the laid-out content plus a 34-pixel margin, written at the end of each rebuild.
     * The value 420 only matters before the first rebuild.
     */
    private int contentHeight = 420;
    private boolean textureMenuOpen;
    private int lastTextureVersion = -1;
    private String systemMessage = "";
    /**
     * Countdown in ticks, set to 100 by setSystemMessage. While it is positive, systemStatus shows
     * systemMessage instead of the system name, and render draws it in the highlight colour.
     */
    private int systemMessageTicks;

    public PlanetEditorScreen() {
        super(Component.literal("Planet Editor"));
    }

    protected void init() {
        // Textures are loaded before the first rebuild because the texture menu and its labels
        // read from the library. The version is recorded so tick does not rebuild at once for the
        // same version.
        PlanetTextureLibrary.ensureLoaded();
        lastTextureVersion = PlanetTextureLibrary.version();
        // Without the planet channel on the connection, 3D and server-side planets cannot be
        // created, so the shared create defaults fall back to 2D client-side.
        if (!canUseServerPlanets()) {
            createRenderMode = PlanetConfig.MODE_2D;
            createSyncScope = PlanetConfig.SCOPE_CLIENT;
        }
        rebuildEditor();
    }

    /**
     * Lays out content from top to bottom: the action row, the create-default row, the planet list
     * with the selected planet's rings, then the detail columns, orbit controls and ring controls
     * for the selected planet. y tracks the list and maxContentY the lowest detail widget; the
     * final value sets contentHeight so scrolling can reach it. Positions pass through sy when
     * widgets are built, so any scroll or layout change needs a full rebuild.
     */
    private void rebuildEditor() {
        // Old widgets must be removed first, or each rebuild would stack another copy of every
        // control.
        this.clearWidgets();
        int left = 12;
        int y = 28;
        PlanetClientPlanets.selected();

        // Create uses the shared mode and side defaults. Server-side creation only sends a
        // request, so the cooldown makes tick rebuild a few ticks later to pick up the new planet.
        this.addRenderableWidget(Button.builder(Component.literal("Create"), button -> {
            createPlanet(defaultConfigForCreate());
            this.refreshCooldown = 4;
        }).bounds(left, sy(y), 76, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Delete"), button -> {
            PlanetEditorTarget target = PlanetClientPlanets.selected();
            if (target != null) {
                deleteTarget(target);
            }
            this.refreshCooldown = 4;
        }).bounds(left + 84, sy(y), 76, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Apply"), button -> {
            PlanetEditorTarget target = PlanetClientPlanets.selected();
            if (target != null) {
                applyTarget(target);
            }
        }).bounds(left + 168, sy(y), 64, 20).build());
        // Teleporting is requested from the server with the entity id and a copy of the config.
        // Client-only planets have no server entity, so they only get a message.
        this.addRenderableWidget(Button.builder(Component.literal("TP To"), button -> {
            PlanetEditorTarget target = PlanetClientPlanets.selected();
            if (target != null && isClientTarget(target)) {
                this.setSystemMessage("Client-only planets are visual");
            } else if (target != null)
                PlanetNetwork.sendTeleport(target.entityId(), target.config().copy());
        }).bounds(left + 240, sy(y), 64, 20).build());

        // Every keystroke writes the static systemName, which Save and Load read.
        // PlanetSystemLibrary.cleanName is applied to it only after a save or load succeeds.
        EditBox systemBox = new EditBox(this.font, left + 312, sy(y), 104, 20, Component.literal("System name"));
        systemBox.setMaxLength(48);
        systemBox.setValue(systemName);
        systemBox.setResponder(value -> systemName = value);
        this.addRenderableWidget(systemBox);
        this.addRenderableWidget(Button.builder(Component.literal("Save"), button -> saveSystem())
                .bounds(left + 424, sy(y), 56, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Load"), button -> loadSystem())
                .bounds(left + 488, sy(y), 60, 20).build());
        y += 26;

        // This second row edits the defaults for Create, not the selected planet. 3D always means
        // server side, so the side label shows Server for 3D whatever createSyncScope holds, and
        // the side button is disabled.
        int activeMode = createRenderMode;
        int activeScope = createRenderMode == PlanetConfig.MODE_3D ? PlanetConfig.SCOPE_SERVER : createSyncScope;
        this.addRenderableWidget(Button.builder(Component.literal("New: " + modeName(activeMode)), button -> {
            toggleMode(null);
            this.rebuildEditor();
        }).bounds(left, sy(y), 112, 20).build());
        var sideButton = Button.builder(Component.literal("New Side: " + scopeName(activeScope)), button -> {
            toggleScope(null);
            this.rebuildEditor();
        }).bounds(left + 120, sy(y), 118, 20).build();
        sideButton.active = activeMode == PlanetConfig.MODE_2D;
        this.addRenderableWidget(sideButton);
        // When the preview is drawn inline, 184 pixels are reserved under these rows. This pushes
        // both the planet list and the detail area down, so detailTop goes from 84 to 268.
        int inlinePreviewSpace = inlinePreviewSpace();
        int detailTop = 84 + inlinePreviewSpace;
        y += 30 + inlinePreviewSpace;

        // Each list button captures the entity id rather than the target, so selection still works
        // after the list is fetched again on the next rebuild. The selected entry is marked with
        // "> " and a mode/side badge, and is trimmed to 20 characters.
        List<PlanetEditorTarget> planets = PlanetClientPlanets.targets();
        for (PlanetEditorTarget target : planets) {
            int id = target.entityId();
            this.addRenderableWidget(Button.builder(Component.literal(shorten((id == PlanetClientPlanets.selectedId() ? "> " : "") + target.name() + targetBadge(target), 20)), button -> {
                PlanetClientPlanets.select(id);
                this.rebuildEditor();
            }).bounds(left, sy(y), 128, 20).build());
            y += 22;
            // Only the selected planet expands, showing "+ Ring" and one button per ring.
            // PlanetClientPlanets keeps the selected ring index.
            if (id == PlanetClientPlanets.selectedId()) {
                PlanetConfig config = target.config();
                this.addRenderableWidget(Button.builder(Component.literal("+ Ring"), button -> {
                    addRing(PlanetClientPlanets.selected());
                    this.rebuildEditor();
                }).bounds(left + 12, sy(y), 90, 18).build());
                y += 20;
                for (int ring = 0; ring < config.ringConfigs.size(); ++ring) {
                    int ringIndex = ring;
                    this.addRenderableWidget(Button.builder(Component.literal((ringIndex == PlanetClientPlanets.selectedRingIndex() ? "> " : "") + "Ring " + (ring + 1)), button -> {
                        PlanetClientPlanets.selectRing(ringIndex);
                        this.rebuildEditor();
                    }).bounds(left + 18, sy(y), 96, 18).build());
                    y += 20;
                    // Ring buttons more than 120 pixels below the visible area are not built.
                    // Scrolling rebuilds and lays out further entries.
                    if ((y - this.scrollOffset) > this.height + 120) {
                        break;
                    }
                }
            }
            // The same cutoff stops the outer planet loop, so a long list only creates buttons
            // near the viewport.
            if ((y - this.scrollOffset) > this.height + 120) {
                break;
            }
        }
        // The signature is recorded here, after the list has been built from it, so tick does not
        // rebuild again for the same state.
        this.lastPlanetSignature = PlanetClientPlanets.signature();

        PlanetEditorTarget target = PlanetClientPlanets.selected();
        // With nothing selected only the list is shown, and its bottom plus the margin decides how
        // far the view can scroll.
        if (target == null) {
            this.contentHeight = y + 34;
            clampScroll();
            return;
        }
        PlanetConfig planet = target.config();
        // The selected ring index may point past the end after rings were removed elsewhere.
        // Clamping here keeps the ring section's get call in bounds.
        PlanetClientPlanets.clampSelectedRing(planet);

        // The name box sits at the top of column A, beside the list. Each keystroke calls update,
        // so a server planet gets one network update per character typed.
        EditBox nameBox = new EditBox(this.font, left + 140, sy(detailTop), 156, 20, Component.literal("Planet name"));
        nameBox.setMaxLength(32);
        nameBox.setValue(planet.name);
        nameBox.setResponder(value -> update(target, config -> config.name = value));
        this.addRenderableWidget(nameBox);
        // textureMenuBottom starts just below the Refresh button and moves down when the menu is
        // open. This way the slider columns below always start clear of the menu.
        int textureMenuBottom = detailTop + 24;
        this.addRenderableWidget(Button.builder(Component.literal(textureMenuLabel(planet.texture)), button -> {
            this.textureMenuOpen = !this.textureMenuOpen;
            this.rebuildEditor();
        }).bounds(left + 304, sy(detailTop), 244, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Refresh Textures"), button -> {
            PlanetTextureLibrary.refresh();
            this.textureMenuOpen = true;
            this.rebuildEditor();
        }).bounds(left + 304, sy(detailTop + 24), 244, 20).build());
        if (this.textureMenuOpen) {
            // The menu lists a Procedural choice with an empty texture id first, then each
            // imported texture, 20 pixels apart.
            int textureY = detailTop + 50;
            addTextureChoice(target, left + 304, textureY, "Procedural", "", planet.texture);
            textureY += 20;
            for (PlanetTextureLibrary.ImportedTexture imported : PlanetTextureLibrary.textures()) {
                addTextureChoice(target, left + 304, textureY, imported.name(), imported.texture(), planet.texture);
                textureY += 20;
            }
            textureMenuBottom = textureY;
        }

        // Columns A, B and C start at x = 152, 292 and 432, each 140 pixels wide for its 132-pixel
        // widgets.
        int colA = left + 140;
        int colB = colA + 140;
        int colC = colB + 140;
        int maxContentY = y;
        // Sliders start 54 pixels below detailTop, or 10 pixels below an open texture menu if that
        // ends lower. With the menu open and three imported textures, textureMenuBottom is
        // detailTop + 50 + 4 × 20 = detailTop + 130, so the sliders start at detailTop + 140.
        int sliderStart = Math.max(detailTop + 54, textureMenuBottom + 10);
        int sliderY = sliderStart;
        // Getters read the config captured as planet when the slider is built. Setters go through
        // update, so each drag step sanitizes and publishes the whole config.
        addSlider(colA, sliderY, "Global X", -PlanetConfig.POSITION_LIMIT, PlanetConfig.POSITION_LIMIT, () -> planet.x, value -> update(target, config -> config.x = value));
        sliderY += 24;
        addSlider(colA, sliderY, "Global Y", -4096, 4096, () -> planet.y, value -> update(target, config -> config.y = value));
        sliderY += 24;
        addSlider(colA, sliderY, "Global Z", -PlanetConfig.POSITION_LIMIT, PlanetConfig.POSITION_LIMIT, () -> planet.z, value -> update(target, config -> config.z = value));
        sliderY += 24;
        addSlider(colA, sliderY, "Radius", PlanetConfig.MIN_RADIUS, PlanetConfig.MAX_RADIUS, () -> planet.radius, value -> update(target, config -> config.radius = value));
        sliderY += 24;
        // Spin uses the cubic power slider, which gives finer steps near zero. The middle of the
        // track is 0, and at three quarters of the track the value is 0.5³ × 2 = 0.25.
        addPowerSlider(colA, sliderY, "Spin", -2, 2, true, () -> planet.rotationSpeed,
                value -> update(target, config -> config.rotationSpeed = value));
        this.addRenderableWidget(Button.builder(Component.literal("Material: " + materialName(planet.material)), button -> {
            // Material cycles through 0, 1, 2 and back to 0. materialName shows any value other
            // than the luminous and ghost constants as Solid.
            update(target, config -> config.material = (config.material + 1) % 3);
            this.rebuildEditor();
        }).bounds(colA, sy(sliderY + 24), 132, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Sun: " + onOff(planet.sun)), button -> {
            update(target, config -> config.sun = !config.sun);
            this.rebuildEditor();
        }).bounds(colA, sy(sliderY + 48), 132, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Warp: " + onOff(planet.warp)), button -> {
            update(target, config -> config.warp = !config.warp);
            this.rebuildEditor();
        }).bounds(colA, sy(sliderY + 72), 132, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Mode: " + modeName(planet.renderMode)), button -> {
            toggleMode(target);
            this.rebuildEditor();
        }).bounds(colA, sy(sliderY + 96), 132, 20).build());
        // Side and sun/moon replacement are offered only for 2D planets. For 3D, toggleMode and
        // toggleScope keep the side on the server.
        if (planet.renderMode == PlanetConfig.MODE_2D) {
            this.addRenderableWidget(Button.builder(Component.literal("Side: " + scopeName(planet.syncScope)), button -> {
                toggleScope(target);
                this.rebuildEditor();
            }).bounds(colA, sy(sliderY + 120), 132, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal("Replace Sun: " + onOff(planet.replaceSun)), button -> {
                update(target, config -> {
                    config.replaceSun = !config.replaceSun;
                    // Replacing the sun and replacing the moon exclude each other. Switching one
                    // on clears the other and resets the path with lockToCelestialReplacement;
                    // switching it off leaves the path as it is.
                    if (config.replaceSun) {
                        config.replaceMoon = false;
                        lockToCelestialReplacement(config);
                    }
                });
                this.rebuildEditor();
            }).bounds(colA, sy(sliderY + 144), 132, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal("Replace Moon: " + onOff(planet.replaceMoon)), button -> {
                update(target, config -> {
                    config.replaceMoon = !config.replaceMoon;
                    if (config.replaceMoon) {
                        config.replaceSun = false;
                        lockToCelestialReplacement(config);
                    }
                });
                this.rebuildEditor();
            }).bounds(colA, sy(sliderY + 168), 132, 20).build());
        }
        // Column A ends with its buttons below Spin. The last of the seven 2D buttons starts at
        // sliderY + 168 and the last of the four 3D buttons at sliderY + 96; each is 20 tall, and
        // an 8-pixel gap is added.
        maxContentY = Math.max(maxContentY, sliderY + (planet.renderMode == PlanetConfig.MODE_2D ? 196 : 124));

        sliderY = sliderStart;
        // Local sliders show the offset from the player and add the player position back when
        // written, so dragging Local X to 10 sets x to playerX() + 10. A planet farther than 100
        // blocks away starts with its slider pinned at the end of the track.
        addSlider(colB, sliderY, "Local X", -100, 100, () -> localX(planet), value -> update(target, config -> config.x = playerX() + value));
        sliderY += 24;
        addSlider(colB, sliderY, "Local Y", -100, 100, () -> localY(planet), value -> update(target, config -> config.y = playerY() + value));
        sliderY += 24;
        addSlider(colB, sliderY, "Local Z", -100, 100, () -> localZ(planet), value -> update(target, config -> config.z = playerZ() + value));
        sliderY += 24;
        addSlider(colB, sliderY, "Atmosphere", 0, 1, () -> planet.atmosphere, value -> update(target, config -> config.atmosphere = value));
        sliderY += 24;
        addSlider(colB, sliderY, "Atmo Size", 0.01, 1, () -> planet.atmosphereSize, value -> update(target, config -> config.atmosphereSize = value));
        sliderY += 24;
        addSlider(colB, sliderY, "Atmo Glow", 0, 5, () -> planet.glow, value -> update(target, config -> config.glow = value));
        sliderY += 24;
        addSlider(colB, sliderY, "Corona", 0, 1, () -> planet.corona, value -> update(target, config -> config.corona = value));
        sliderY += 24;
        addPowerSlider(colB, sliderY, "Elevation", 0, 0.5, false, () -> planet.elevation,
                value -> update(target, config -> config.elevation = value));
        sliderY += 24;
        addPowerSlider(colB, sliderY, "Warp Power", 0, 20, false, () -> planet.bendStrength,
                value -> update(target, config -> config.bendStrength = value));
        maxContentY = Math.max(maxContentY, sliderY + 28);

        sliderY = sliderStart;
        // Each colour slider edits one 8-bit channel through the with* helpers. The slider value
        // is rounded and clamped to 0..255 before it is packed.
        addSlider(colC, sliderY, "Red", 0, 255, () -> red(planet.color), value -> update(target, config -> config.color = withRed(config.color, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Green", 0, 255, () -> green(planet.color), value -> update(target, config -> config.color = withGreen(config.color, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Blue", 0, 255, () -> blue(planet.color), value -> update(target, config -> config.color = withBlue(config.color, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Light X", -1, 1, () -> planet.lightX, value -> update(target, config -> config.lightX = value));
        sliderY += 24;
        addSlider(colC, sliderY, "Light Y", -1, 1, () -> planet.lightY, value -> update(target, config -> config.lightY = value));
        sliderY += 24;
        addSlider(colC, sliderY, "Light Z", -1, 1, () -> planet.lightZ, value -> update(target, config -> config.lightZ = value));
        sliderY += 24;
        addSlider(colC, sliderY, "Atmo Red", 0, 255, () -> red(planet.atmosphereColor),
                value -> update(target, config -> config.atmosphereColor = withRed(config.atmosphereColor, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Atmo Green", 0, 255, () -> green(planet.atmosphereColor),
                value -> update(target, config -> config.atmosphereColor = withGreen(config.atmosphereColor, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Atmo Blue", 0, 255, () -> blue(planet.atmosphereColor),
                value -> update(target, config -> config.atmosphereColor = withBlue(config.atmosphereColor, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Corona Red", 0, 255, () -> red(planet.coronaColor),
                value -> update(target, config -> config.coronaColor = withRed(config.coronaColor, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Corona Green", 0, 255, () -> green(planet.coronaColor),
                value -> update(target, config -> config.coronaColor = withGreen(config.coronaColor, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Corona Blue", 0, 255, () -> blue(planet.coronaColor),
                value -> update(target, config -> config.coronaColor = withBlue(config.coronaColor, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Warp Red", 0, 255, () -> red(planet.bendColor),
                value -> update(target, config -> config.bendColor = withRed(config.bendColor, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Warp Green", 0, 255, () -> green(planet.bendColor),
                value -> update(target, config -> config.bendColor = withGreen(config.bendColor, value)));
        sliderY += 24;
        addSlider(colC, sliderY, "Warp Blue", 0, 255, () -> blue(planet.bendColor),
                value -> update(target, config -> config.bendColor = withBlue(config.bendColor, value)));
        maxContentY = Math.max(maxContentY, sliderY + 28);

        // Orbit controls start at y = 352 or 20 pixels below the deepest column, whichever is
        // lower, so they never overlap the columns above.
        int orbitY = Math.max(352, maxContentY + 20);
        if (planet.renderMode == PlanetConfig.MODE_2D) {
            // The three sky buttons apply preset edits defined further down. The rebuild then
            // refreshes the sliders those presets moved.
            this.addRenderableWidget(Button.builder(Component.literal("Sky: Moon Path"), button -> {
                update(target, PlanetEditorScreen::setMoonSkyPath);
                this.rebuildEditor();
            }).bounds(colA, sy(orbitY), 132, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal("Sky: Opposite"), button -> {
                update(target, PlanetEditorScreen::setOppositeSkyPath);
                this.rebuildEditor();
            }).bounds(colB, sy(orbitY), 132, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal("Sky Dir: " + skyDirectionName(planet)), button -> {
                update(target, PlanetEditorScreen::reverseSkyDirection);
                this.rebuildEditor();
            }).bounds(colC, sy(orbitY), 132, 20).build());
            addPowerSlider(colA, orbitY + 28, "Sky Speed", -64, 64, true, () -> planet.orbitSpeed,
                    value -> update(target, config -> config.orbitSpeed = value));
            addSlider(colA, orbitY + 52, "Sky Offset", -Math.PI * 2, Math.PI * 2, () -> planet.orbitOffset,
                    value -> update(target, config -> config.orbitOffset = value));
            addSlider(colB, orbitY + 28, "Sky Tilt", -Math.PI, Math.PI, () -> planet.orbitTilt,
                    value -> update(target, config -> config.orbitTilt = value));
            addSlider(colB, orbitY + 52, "Sky Rotate", -Math.PI, Math.PI, () -> planet.orbitRotation,
                    value -> update(target, config -> config.orbitRotation = value));
            addPowerSlider(colB, orbitY + 76, "Sky 3D Spin", -2, 2, true, () -> planet.skySpin3d,
                    value -> update(target, config -> config.skySpin3d = value));
            addSlider(colC, orbitY + 28, "Sky X Scale", 0.05, 8, () -> planet.orbitScaleX,
                    value -> update(target, config -> config.orbitScaleX = value));
            addSlider(colC, orbitY + 52, "Sky Z Scale", 0.05, 8, () -> planet.orbitScaleZ,
                    value -> update(target, config -> config.orbitScaleZ = value));
            // Layer is stored as an int, so the slider value is rounded; for example, 12.6 becomes
            // 13.
            addSlider(colC, orbitY + 76, "Layer", -100, 100, () -> planet.layerPriority,
                    value -> update(target, config -> config.layerPriority = (int) Math.round(value)));
            maxContentY = Math.max(maxContentY, orbitY + 104);
        } else {
            this.addRenderableWidget(Button.builder(Component.literal("Orbit: " + orbitLabel(planet)), button -> {
                // Each press steps to the next planet name from nextOrbitTarget, cycling back to
                // "" for no target.
                update(target, config -> config.orbitTarget = nextOrbitTarget(target, config.orbitTarget));
                this.rebuildEditor();
            }).bounds(colA, sy(orbitY), 132, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal("Face Orbit: " + onOff(planet.faceOrbitTarget)), button -> {
                update(target, config -> config.faceOrbitTarget = !config.faceOrbitTarget);
                this.rebuildEditor();
            }).bounds(colB, sy(orbitY), 132, 20).build());
            // Orbit Radius uses the unsigned cubic slider, so half the track gives an eighth of
            // POSITION_LIMIT.
            addPowerSlider(colA, orbitY + 28, "Orbit Radius", 0, PlanetConfig.POSITION_LIMIT, false, () -> planet.orbitRadius,
                    value -> update(target, config -> config.orbitRadius = value));
            addSlider(colA, orbitY + 52, "Orbit Scale X", 0.05, 8, () -> planet.orbitScaleX,
                    value -> update(target, config -> config.orbitScaleX = value));
            addPowerSlider(colB, orbitY + 28, "Orbit Speed", -1, 1, true, () -> planet.orbitSpeed,
                    value -> update(target, config -> config.orbitSpeed = value));
            addSlider(colB, orbitY + 52, "Orbit Scale Z", 0.05, 8, () -> planet.orbitScaleZ,
                    value -> update(target, config -> config.orbitScaleZ = value));
            addSlider(colB, orbitY + 76, "Face Side", -Math.PI * 2, Math.PI * 2, () -> planet.faceOrbitOffset,
                    value -> update(target, config -> config.faceOrbitOffset = value));
            addSlider(colC, orbitY + 28, "Orbit Offset", -Math.PI * 2, Math.PI * 2, () -> planet.orbitOffset,
                    value -> update(target, config -> config.orbitOffset = value));
            addSlider(colC, orbitY + 52, "Orbit Tilt", -Math.PI, Math.PI, () -> planet.orbitTilt,
                    value -> update(target, config -> config.orbitTilt = value));
            addSlider(colC, orbitY + 76, "Orbit Rotate", -Math.PI, Math.PI, () -> planet.orbitRotation,
                    value -> update(target, config -> config.orbitRotation = value));
            maxContentY = Math.max(maxContentY, orbitY + 104);
        }

        // Ring controls appear only when the selected planet has rings. They always edit the ring
        // at the selected index, which was clamped above.
        if (!planet.ringConfigs.isEmpty()) {
            RingConfig ring = planet.ringConfigs.get(PlanetClientPlanets.selectedRingIndex());
            int ringY = Math.max(352, maxContentY + 20);
            this.addRenderableWidget(Button.builder(Component.literal("Ring Style: " + ringStyleName(ring.style)), button -> {
                // Style and material cycle through 0..2 like the planet material. updateRing
                // clamps the index again before editing.
                updateRing(target, ringConfig -> ringConfig.style = (ringConfig.style + 1) % 3);
                this.rebuildEditor();
            }).bounds(colA, sy(ringY), 132, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal("Ring Material: " + materialName(ring.material)), button -> {
                updateRing(target, ringConfig -> ringConfig.material = (ringConfig.material + 1) % 3);
                this.rebuildEditor();
            }).bounds(colB, sy(ringY), 132, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal("Delete Ring"), button -> {
                deleteRing(target);
                this.rebuildEditor();
            }).bounds(colC, sy(ringY), 132, 20).build());
            ringY += 28;
            addSlider(colA, ringY, "Ring Offset", -0.95, 12.0, () -> ring.radiusOffset, value -> updateRing(target, ringConfig -> ringConfig.radiusOffset = value));
            ringY += 24;
            addSlider(colA, ringY, "Ring Width", 0.01, 4.0, () -> ring.width, value -> updateRing(target, ringConfig -> ringConfig.width = value));
            ringY += 24;
            addSlider(colA, ringY, "Ring Speed", -0.25, 0.25, () -> ring.speed, value -> updateRing(target, ringConfig -> ringConfig.speed = value));
            ringY += 24;
            addSlider(colA, ringY, "Ring Tilt", -2, 2, () -> ring.tilt, value -> updateRing(target, ringConfig -> ringConfig.tilt = value));
            ringY += 24;
            addSlider(colA, ringY, "Ring Rotate", -Math.PI, Math.PI, () -> ring.rotation, value -> updateRing(target, ringConfig -> ringConfig.rotation = value));
            // Columns B and C start level with column A's first ring slider: max(380, maxContentY
            // + 48) is the same as the earlier ringY + 28.
            ringY = Math.max(380, maxContentY + 48);
            addSlider(colB, ringY, "Scale X", 0.1, 4.0, () -> ring.scaleX, value -> updateRing(target, ringConfig -> ringConfig.scaleX = value));
            ringY += 24;
            addSlider(colB, ringY, "Scale Z", 0.1, 4.0, () -> ring.scaleZ, value -> updateRing(target, ringConfig -> ringConfig.scaleZ = value));
            ringY += 24;
            addSlider(colB, ringY, "Ring Glow", 0.0, 1.0, () -> ring.glow, value -> updateRing(target, ringConfig -> ringConfig.glow = value));
            ringY = Math.max(380, maxContentY + 48);
            addSlider(colC, ringY, "Ring Red", 0, 255, () -> red(ring.color), value -> updateRing(target, ringConfig -> ringConfig.color = withRed(ringConfig.color, value)));
            ringY += 24;
            addSlider(colC, ringY, "Ring Green", 0, 255, () -> green(ring.color), value -> updateRing(target, ringConfig -> ringConfig.color = withGreen(ringConfig.color, value)));
            ringY += 24;
            addSlider(colC, ringY, "Ring Blue", 0, 255, () -> blue(ring.color), value -> updateRing(target, ringConfig -> ringConfig.color = withBlue(ringConfig.color, value)));
            maxContentY = Math.max(maxContentY, ringY + 32);
        }
        // clampScroll follows so that a shorter layout, for example after closing the texture
        // menu, does not leave the view scrolled past the end.
        this.contentHeight = maxContentY + 34;
        clampScroll();
    }

    /**
     * Both slider helpers take a content y and convert it with sy. Every slider is 132 × 20.
     */
    private void addSlider(int x, int y, String label, double min, double max, DoubleSupplier getter, DoubleConsumer setter) {
        this.addRenderableWidget(new ValueSlider(x, sy(y), 132, 20, label, min, max, getter, setter));
    }

    private void addPowerSlider(int x, int y, String label, double min, double max, boolean signed,
                                DoubleSupplier getter, DoubleConsumer setter) {
        this.addRenderableWidget(new PowerSlider(x, sy(y), 132, 20, label, min, max, signed, getter, setter));
    }

    /**
     * An empty texture id stands for the procedural look. It counts as selected when the current
     * texture is null or blank; otherwise ids must match exactly. Choosing an entry closes the
     * menu.
     */
    private void addTextureChoice(PlanetEditorTarget target, int x, int y, String label, String texture, String currentTexture) {
        boolean selected = texture.isBlank() ? currentTexture == null || currentTexture.isBlank() : texture.equals(currentTexture);
        this.addRenderableWidget(Button.builder(Component.literal((selected ? "> " : "") + shorten(label, 30)), button -> {
            update(target, config -> config.texture = texture);
            this.textureMenuOpen = false;
            this.rebuildEditor();
        }).bounds(x, sy(y), 244, 18).build());
    }

    public void removed() {
    }

    /**
     * Runs once per client tick. The message countdown drops first. A rebuild then happens when
     * the planet signature or texture version differs from the last rebuild, or when
     * refreshCooldown has just reached zero. With a cooldown of 4 and nothing else changing, the
     * ticks take it to 3, 2, 1, 0, and only the fourth tick rebuilds.
     */
    public void tick() {
        if (this.systemMessageTicks > 0) {
            --this.systemMessageTicks;
        }
        String signature = PlanetClientPlanets.signature();
        int textureVersion = PlanetTextureLibrary.version();
        if (!signature.equals(this.lastPlanetSignature) || this.refreshCooldown > 0 || textureVersion != this.lastTextureVersion) {
            if (this.refreshCooldown > 0) {
                --this.refreshCooldown;
            }
            if (this.refreshCooldown == 0 || !signature.equals(this.lastPlanetSignature) || textureVersion != this.lastTextureVersion) {
                // The texture version is recorded here rather than in rebuildEditor. That way, a
                // rebuild from another cause does not hide a newer version from this check.
                this.lastTextureVersion = textureVersion;
                this.rebuildEditor();
            }
        }
    }

    /**
     * Returning false keeps the game running while the editor is open, so the game-time-driven
     * preview keeps moving.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Scrolling only applies over the 596-pixel editor band. Each wheel step moves 28 pixels
     * (scrollY 1 lowers the offset by 28) and needs a full rebuild, because widget positions are
     * fixed when they are built.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= 0 && mouseX <= 596) {
            this.scrollOffset -= (int) Math.round(scrollY * 28);
            clampScroll();
            rebuildEditor();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The preview toggle is drawn by hand rather than being a widget, so its clicks are caught
     * here before the widgets see them. Toggling rebuilds because the inline layout reserves space
     * for the preview.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (isPreviewToggle(mouseX, mouseY)) {
            previewEnabled = !previewEnabled;
            rebuildEditor();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * The panel background is filled first. Widgets are then drawn under a scissor covering y 24
     * to height - 22, so scrolled widgets do not spill over the title row or status line. The
     * texts, scrollbar, preview toggle and preview are drawn afterwards.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, 596, this.height, 0xAA101014);
        graphics.enableScissor(0, 24, 596, this.height - 22);
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();
        drawScrollbar(graphics);
        graphics.drawString(this.font, "Planet Editor", 12, 12, 0xFFFFFFFF);
        PlanetEditorTarget target = PlanetClientPlanets.selected();
        if (target != null) {
            graphics.drawString(this.font, shorten("Selected: " + target.name() + targetBadge(target), 38), 320, 12, 0xFFE8E8E8);
            graphics.drawString(this.font, "Textures: " + PlanetTextureLibrary.status(), 12, this.height - 18, 0xFFBFC7D5);
            graphics.drawString(this.font, shorten(systemStatus(), 44), 268, this.height - 18,
                    this.systemMessageTicks > 0 ? 0xFFE6D17E : 0xFFBFC7D5);
            renderPreviewToggle(graphics, mouseX, mouseY);
            if (previewEnabled) {
                renderPlanetPreview(graphics, target.config(), partialTick);
            }
        } else {
            graphics.drawString(this.font, "No loaded planets. Create one near you.", 12, this.height - 18, 0xFFBFC7D5);
            graphics.drawString(this.font, shorten(systemStatus(), 44), 268, this.height - 18,
                    this.systemMessageTicks > 0 ? 0xFFE6D17E : 0xFFBFC7D5);
            renderPreviewToggle(graphics, mouseX, mouseY);
        }
    }

    /**
     * Converts a content y into a screen y. With scrollOffset 100, content y 352 is drawn at 252.
     */
    private int sy(int y) {
        return y - this.scrollOffset;
    }

    /**
     * Limits scrolling so the content bottom can rise to 42 pixels above the screen bottom. For
     * contentHeight 700 on a 480-pixel screen, the offset stays within 0..262; content shorter
     * than the screen leaves only 0.
     */
    private void clampScroll() {
        int maxScroll = Math.max(0, this.contentHeight - this.height + 42);
        this.scrollOffset = Mth.clamp(this.scrollOffset, 0, maxScroll);
    }

    /**
     * Thumb height follows the visible share of the track, with a minimum of 18 pixels, and its
     * position is the scroll fraction of the free track. With height 480 the track is 28..452 (424
     * pixels). contentHeight 700 then gives a 256-pixel thumb, and scrollOffset 131 of 262 puts it
     * at 28 + 168 × 131 / 262 = 112.
     */
    private void drawScrollbar(GuiGraphics graphics) {
        int maxScroll = Math.max(0, this.contentHeight - this.height + 42);
        if (maxScroll <= 0) {
            return;
        }
        int x = 584;
        int trackTop = 28;
        int trackBottom = this.height - 28;
        int trackHeight = Math.max(1, trackBottom - trackTop);
        int thumbHeight = Math.max(18, trackHeight * trackHeight / Math.max(trackHeight, this.contentHeight));
        int thumbY = trackTop + (trackHeight - thumbHeight) * this.scrollOffset / maxScroll;
        graphics.fill(x, trackTop, x + 4, trackBottom, 0x663A3A44);
        graphics.fill(x, thumbY, x + 4, thumbY + thumbHeight, 0xCCBFC7D5);
    }

    /**
     * Hover is tested with the same bounds as isPreviewToggle, so the highlight matches the
     * clickable area. The outline is gold while the preview is on.
     */
    private void renderPreviewToggle(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = previewToggleX();
        int y = previewToggleY();
        boolean hovered = isPreviewToggle(mouseX, mouseY);
        graphics.fill(x, y, x + 104, y + 20, hovered ? 0xD03A4356 : 0xAA202632);
        graphics.renderOutline(x, y, 104, 20, previewEnabled ? 0xFFE6D17E : 0xFF8D96A6);
        graphics.drawString(this.font, "Preview: " + onOff(previewEnabled), x + 7, y + 6, 0xFFE8E8E8);
    }

    private boolean isPreviewToggle(double mouseX, double mouseY) {
        int x = previewToggleX();
        int y = previewToggleY();
        return mouseX >= x && mouseX < x + 104 && mouseY >= y && mouseY < y + 20;
    }

    /**
     * Skips drawing when an inline preview has scrolled entirely above y 24 or below height - 22.
     * When inline, the preview is clipped to the editor band with the same scissor as the widgets;
     * outside the editor it is drawn unclipped.
     */
    private void renderPlanetPreview(GuiGraphics graphics, PlanetConfig planet, float partialTick) {
        int x = previewX();
        int y = previewY();
        int width = Math.min(PREVIEW_WIDTH, Math.max(128, this.width - x - 8));
        if (width < 128
                || y + PREVIEW_HEIGHT < 24
                || y > this.height - 22) {
            return;
        }
        if (!previewFitsOutsideEditor()) {
            graphics.enableScissor(0, 24, 596, this.height - 22);
        }
        graphics.fill(x, y, x + width, y + PREVIEW_HEIGHT, 0xCC101014);
        graphics.renderOutline(x, y, width, PREVIEW_HEIGHT, 0xCCBFC7D5);
        graphics.drawString(this.font, shorten(planet.name, 20), x + 8, y + 8, 0xFFFFFFFF);
        graphics.drawString(this.font, materialName(planet.material), x + 8, y + 20, 0xFFBFC7D5);
        // The 3D view gets the inner box below the two text lines, 114 pixels tall.
        renderPlanetPreview3d(graphics, planet, x + 6, y + 34, width - 12, 114, partialTick);
        if (!planet.texture.isBlank()) {
            graphics.drawString(this.font, shorten(PlanetTextureLibrary.labelFor(planet.texture), 22), x + 8,
                    y + PREVIEW_HEIGHT - 16, 0xFFBFC7D5);
        }
        if (!previewFitsOutsideEditor()) {
            graphics.disableScissor();
        }
    }

    /**
     * Draws the planet into a scissored box using PlanetVisualRenderer's geometry. The scale maps
     * the planet's largest extent to 46% of the box's smaller side, with a minimum of 18 pixels. A
     * 160 × 114 box gives 52.44 pixels, so a bound radius of 19.56 gives about 2.68 pixels per
     * unit. The view is tilted 62° about X and turns 0.45° per tick about Y.
     */
    private void renderPlanetPreview3d(GuiGraphics graphics, PlanetConfig planet,
                                       int x, int y, int width, int height, float partialTick) {
        int centerX = x + width / 2;
        int centerY = y + height / 2 + 4;
        float fit = Math.max(18.0F, Math.min(width, height) * 0.46F);
        float scale = fit / previewBoundRadius(planet);
        float time = previewTime(partialTick);
        PoseStack poseStack = graphics.pose();
        MultiBufferSource.BufferSource buffer = graphics.bufferSource();
        // Pending GUI drawing is flushed before the preview scissor is set, so it is not clipped
        // to the preview box.
        graphics.flush();
        graphics.enableScissor(x, y, x + width, y + height);
        poseStack.pushPose();
        poseStack.translate(centerX, centerY, 80.0D);
        // Y is negated because GUI y grows downward while the planet geometry treats y as up. The
        // z translation of 80 lifts the model in front of the panel fill.
        poseStack.scale(scale, -scale, scale);
        poseStack.mulPose(Axis.XP.rotationDegrees(62.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(time * 0.45F + 25.0F));
        // Entity-in-inventory lighting is used while drawing. Each batch is flushed before the
        // next step, so the body and rings are drawn while the scissor and this lighting are still
        // in place. setupFor3DItems afterwards switches to the lighting used for GUI items.
        Lighting.setupForEntityInInventory();
        PlanetVisualRenderer.renderBody(poseStack, buffer, planet, time);
        graphics.flush();
        PlanetVisualRenderer.renderRings(poseStack, buffer, planet, time);
        graphics.flush();
        Lighting.setupFor3DItems();
        poseStack.popPose();
        graphics.disableScissor();
    }

    /**
     * Outside the editor, the preview is fixed at x 608, y 54, with the toggle above its top left
     * corner. Inline, it sits at x 380 and scrolls with the content at content y 58, while the
     * toggle stays in the title row at (124, 8).
     */
    private int previewX() {
        return previewFitsOutsideEditor() ? PANEL + 36 : 380;
    }

    private int previewY() {
        return previewFitsOutsideEditor() ? 54 : sy(58);
    }

    private int previewToggleX() {
        return previewFitsOutsideEditor() ? previewX() : 124;
    }

    private int previewToggleY() {
        return previewFitsOutsideEditor() ? 28 : 8;
    }

    private boolean previewFitsOutsideEditor() {
        return this.width >= PANEL + 216;
    }

    /**
     * The 184 pixels hold the 168-pixel preview plus a gap. They are reserved only when the
     * preview is on and drawn inline.
     */
    private int inlinePreviewSpace() {
        return previewEnabled && !previewFitsOutsideEditor() ? 184 : 0;
    }

    /**
     * Returns the largest extent of the body, atmosphere, corona and rings, in planet units, and
     * never less than 0.25, so the preview scale stays finite. For radius 16, atmosphereSize 0.05
     * and glow 0.15, the atmosphere reaches 16 × (1 + 0.05 × 4.45) = 19.56. A ring with offset
     * 0.35, width 0.5 and scales of 1 reaches 16 × 1.85 = 29.6 and sets the bound.
     */
    private static float previewBoundRadius(PlanetConfig planet) {
        double largest = Math.max(PlanetConfig.MIN_RADIUS, planet.radius);
        double atmosphere = planet.radius * (1.0D + planet.atmosphereSize
                * (planet.glow > 0.01D ? 4.45D : 1.0D));
        largest = Math.max(largest, atmosphere);
        if (planet.corona > 0.01D) {
            largest = Math.max(largest, planet.radius * (1.006D + planet.corona * 0.018D));
        }
        for (RingConfig ring : planet.ringConfigs) {
            double outer = planet.radius * (1.0D + ring.radiusOffset + ring.width)
                    * Math.max(ring.scaleX, ring.scaleZ);
            largest = Math.max(largest, outer);
        }
        return (float) Math.max(0.25D, largest);
    }

    /**
     * Uses world game time plus the partial tick, so the preview spins in step with the world.
     * Without a level it counts 20 units per second of wall-clock time, taking milliseconds modulo
     * 1,000,000 to keep the float precise.
     */
    private static float previewTime(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            return minecraft.level.getGameTime() + partialTick;
        }
        return System.currentTimeMillis() % 1_000_000L / 50.0F;
    }

    /**
     * save returns how many planets were written. The cleaned name is stored back only after
     * success, so a failure leaves the typed name as it was.
     */
    private void saveSystem() {
        try {
            int count = PlanetSystemLibrary.save(systemName, PlanetClientPlanets.targets());
            systemName = PlanetSystemLibrary.cleanName(systemName);
            setSystemMessage("Saved " + count + " planets to " + systemName);
        } catch (IOException exception) {
            PlanetClientBootstrap.LOGGER.warn("Failed to save planet system {}", systemName, exception);
            setSystemMessage("Save failed: " + shortError(exception));
        }
    }

    /**
     * Each prepared config is created as a new planet, client-only or through the server according
     * to its side. The 20-tick cooldown gives server-created planets time to appear before a
     * forced rebuild.
     */
    private void loadSystem() {
        try {
            List<PlanetConfig> configs = prepareLoadedSystem(PlanetSystemLibrary.load(systemName));
            systemName = PlanetSystemLibrary.cleanName(systemName);
            for (PlanetConfig config : configs) {
                createPlanet(config.copy());
            }
            this.refreshCooldown = 20;
            setSystemMessage("Loaded " + configs.size() + " planets at crosshair");
        } catch (IOException exception) {
            PlanetClientBootstrap.LOGGER.warn("Failed to load planet system {}", systemName, exception);
            setSystemMessage("Load failed: " + shortError(exception));
        }
    }

    /**
     * Messages stay for 100 ticks, which is five seconds at the usual 20 ticks per second.
     */
    private void setSystemMessage(String message) {
        this.systemMessage = message;
        this.systemMessageTicks = 100;
    }

    /**
     * Once the message has expired or is blank, the footer falls back to the cleaned system name.
     */
    private String systemStatus() {
        return this.systemMessageTicks > 0 && !this.systemMessage.isBlank()
                ? this.systemMessage
                : "System: " + PlanetSystemLibrary.cleanName(systemName);
    }

    /**
     * Falls back to the exception's simple class name when it carries no message.
     */
    private static String shortError(IOException exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }

    /**
     * Works on sanitized copies of the saved configs and tries to rename them when names clash. It
     * then moves the whole system as one block: the anchor planet lands on the target and every
     * other planet keeps its offset from it. Anchor (100, 64, 0) and target (10, 70, 5) give delta
     * (-90, 6, 5), so a planet at (120, 64, 0) moves to (30, 70, 5).
     */
    private static List<PlanetConfig> prepareLoadedSystem(List<PlanetConfig> saved) {
        List<PlanetConfig> configs = new ArrayList<>();
        for (PlanetConfig config : saved) {
            PlanetConfig copy = config.copy();
            copy.sanitize();
            configs.add(copy);
        }
        renameLoadedCopiesIfNeeded(configs);

        // If any planet is 2D, the target is the sky point 1000 units along the look direction.
        // Otherwise it is the spot PlanetEntity.defaultNear picks near the player.
        Vec3 target = configs.stream().anyMatch(config -> config.renderMode == PlanetConfig.MODE_2D)
                ? lookedSkyPosition()
                : lookedLoadPosition();
        // An empty list makes the anchor equal to the target, so delta is zero and nothing moves.
        Vec3 anchor = loadAnchor(configs, target);
        Vec3 delta = target.subtract(anchor);
        for (PlanetConfig config : configs) {
            config.x += delta.x;
            config.y += delta.y;
            config.z += delta.z;
            config.sanitize();
        }
        return configs;
    }

    /**
     * Without a player, this returns the origin.
     */
    private static Vec3 lookedLoadPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = minecraft.player;
        if (entity == null) {
            return Vec3.ZERO;
        }
        PlanetConfig spawn = PlanetEntity.defaultNear(entity);
        return new Vec3(spawn.x, spawn.y, spawn.z);
    }

    /**
     * Prefers the first planet for which PlanetOrbit.hasOrbit is false. Otherwise it uses the
     * first planet, and with an empty list the given fallback point.
     */
    private static Vec3 loadAnchor(List<PlanetConfig> configs, Vec3 fallback) {
        for (PlanetConfig config : configs) {
            if (!PlanetOrbit.hasOrbit(config)) {
                return new Vec3(config.x, config.y, config.z);
            }
        }
        if (!configs.isEmpty()) {
            PlanetConfig config = configs.get(0);
            return new Vec3(config.x, config.y, config.z);
        }
        return fallback;
    }

    /**
     * Leaves names alone when none clash. Otherwise it tries suffixes 2, 3 and so on, below
     * 10,000, appending the same number to every loaded name. It accepts the first suffix whose
     * names are all non-blank and unused, both among existing planets and among the new names.
     * orbitTarget references are remapped with the same table: loading Sun and Earth (orbiting
     * Sun) while Sun exists gives Sun 2 and Earth 2 orbiting Sun 2, or suffix 3 if Earth 2 is
     * taken.
     */
    private static void renameLoadedCopiesIfNeeded(List<PlanetConfig> configs) {
        Set<String> existing = new HashSet<>();
        for (PlanetEditorTarget target : PlanetClientPlanets.targets()) {
            existing.add(nameKey(target.name()));
        }
        if (!needsLoadedCopyNames(configs, existing)) {
            return;
        }
        for (int suffix = 2; suffix < 10_000; ++suffix) {
            // used starts from the existing names in each round, so a failed suffix leaves nothing
            // behind for the next one.
            Set<String> used = new HashSet<>(existing);
            Map<String, String> remap = new HashMap<>();
            boolean valid = true;
            for (PlanetConfig config : configs) {
                String candidate = copyName(config.name, suffix);
                String key = nameKey(candidate);
                if (key.isBlank() || !used.add(key)) {
                    valid = false;
                    break;
                }
                remap.put(nameKey(config.name), candidate);
            }
            if (valid) {
                for (PlanetConfig config : configs) {
                    config.name = remap.getOrDefault(nameKey(config.name), config.name);
                    String orbitTarget = remap.get(nameKey(config.orbitTarget));
                    if (orbitTarget != null) {
                        config.orbitTarget = orbitTarget;
                    }
                    config.sanitize();
                }
                return;
            }
        }
    }

    /**
     * Returns true as soon as a non-blank name, compared trimmed and case-insensitively, matches
     * an existing planet or appears twice in the loaded list. Blank names are ignored.
     */
    private static boolean needsLoadedCopyNames(List<PlanetConfig> configs, Set<String> existing) {
        Set<String> seen = new HashSet<>();
        for (PlanetConfig config : configs) {
            String key = nameKey(config.name);
            if (!key.isBlank() && (existing.contains(key) || !seen.add(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the result within 32 characters, the name box limit, by trimming the base. With suffix
     * 12 the suffix text " 12" is 3 long, so the base is cut to 29 characters. Null or blank
     * names, and bases that become blank after trimming, become "Planet".
     */
    private static String copyName(String name, int suffix) {
        String suffixText = " " + suffix;
        String base = name == null || name.isBlank() ? "Planet" : name.trim();
        int maxBase = Math.max(1, 32 - suffixText.length());
        if (base.length() > maxBase) {
            base = base.substring(0, maxBase).trim();
        }
        if (base.isBlank()) {
            base = "Planet";
        }
        return base + suffixText;
    }

    /**
     * Names are compared trimmed and in root-locale lower case, so " Sun" and "sun" collide. Null
     * becomes the empty key.
     */
    private static String nameKey(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Falls back to a plain PlanetConfig when no player exists.
     */
    private static PlanetConfig defaultConfigNearPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = minecraft.player;
        if (entity != null) {
            return PlanetEntity.defaultNear(entity);
        }
        return new PlanetConfig();
    }

    /**
     * 2D planets start in the sky along the look direction, and 3D planets start near the player.
     * A blank name or the generic "Planet" is replaced by a generated name that no listed planet
     * uses.
     */
    private static PlanetConfig defaultConfigForCreate() {
        PlanetConfig config = createRenderMode == PlanetConfig.MODE_2D
                ? defaultSkyConfig()
                : defaultConfigNearPlayer();
        config.renderMode = createRenderMode;
        config.syncScope = config.renderMode == PlanetConfig.MODE_3D
                ? PlanetConfig.SCOPE_SERVER
                : createSyncScope;
        if (config.name == null || config.name.isBlank() || "Planet".equals(config.name)) {
            config.name = nextClientName();
        }
        config.sanitize();
        return config;
    }

    /**
     * Sky defaults are 1000 units out along the look direction, radius 16, a thin glowing
     * atmosphere, sky speed 1 and an offset taken from the current time of day.
     */
    private static PlanetConfig defaultSkyConfig() {
        PlanetConfig config = new PlanetConfig();
        Vec3 position = lookedSkyPosition();
        config.x = position.x;
        config.y = position.y;
        config.z = position.z;
        config.radius = 16.0D;
        config.atmosphere = 0.2D;
        config.atmosphereSize = 0.05D;
        config.glow = 0.15D;
        config.orbitSpeed = 1.0D;
        config.orbitOffset = currentDayCycleOffset();
        config.orbitRadius = 1000.0D;
        return config;
    }

    /**
     * The result is the look direction scaled to length 1000, not added to the player's position.
     * A zero-length look vector is replaced by (0, 0.25, 1) before normalizing, and with no player
     * the fixed point (0, 240, 960) is used.
     */
    private static Vec3 lookedSkyPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        Entity entity = minecraft.player;
        if (entity == null) {
            return new Vec3(0.0D, 240.0D, 960.0D);
        }
        Vec3 look = entity.getLookAngle();
        if (look.lengthSqr() < 0.000001D) {
            look = new Vec3(0.0D, 0.25D, 1.0D);
        }
        return look.normalize().scale(1000.0D);
    }

    /**
     * A server-side request without the planet channel is refused for 3D and turned into a
     * client-only planet for 2D, with a message in both cases. Client-only names pass through
     * PlanetNameGenerator.uniqueOrRandom against the listed names; the planet is created locally,
     * selected and shown at once. Server planets are only requested here and appear through a
     * later rebuild.
     */
    private void createPlanet(PlanetConfig config) {
        config.sanitize();
        if (config.syncScope == PlanetConfig.SCOPE_SERVER && !canUseServerPlanets()) {
            if (config.renderMode == PlanetConfig.MODE_3D) {
                setSystemMessage("3D planets need the server mod");
                return;
            }
            config.syncScope = PlanetConfig.SCOPE_CLIENT;
            config.sanitize();
            setSystemMessage("Server has no planet channel; created client-only");
        }
        if (config.syncScope == PlanetConfig.SCOPE_CLIENT) {
            config.name = PlanetNameGenerator.uniqueOrRandom(config.name, existingPlanetNames());
        }
        if (config.syncScope == PlanetConfig.SCOPE_CLIENT) {
            int id = PlanetClientLocal.create(config);
            PlanetClientPlanets.select(id);
            setSystemMessage("Created client-only " + modeName(config.renderMode) + " planet");
            rebuildEditor();
        } else {
            PlanetNetwork.sendCreate(config);
        }
    }

    /**
     * Server planets are dropped from PlanetClientSync right after the delete request, so the list
     * stops showing them without waiting for the server. The selection is cleared in both cases.
     */
    private void deleteTarget(PlanetEditorTarget target) {
        if (isClientTarget(target)) {
            PlanetClientLocal.remove(target.entityId());
        } else {
            PlanetNetwork.sendDelete(target.entityId(), target.config().copy());
            PlanetClientSync.remove(target.entityId(), target.name());
        }
        PlanetClientPlanets.clearSelection();
        this.rebuildEditor();
    }

    /**
     * Client-only planets are stored locally again. Server planets send an update with the current
     * config.
     */
    private void applyTarget(PlanetEditorTarget target) {
        if (isClientTarget(target)) {
            PlanetClientLocal.put(target.entityId(), target.config().copy());
            setSystemMessage("Applied client-only planet");
        } else {
            PlanetNetwork.sendUpdate(target.entityId(), target.config());
        }
    }

    /**
     * With a null target, this flips the defaults for Create. Choosing 3D without the planet
     * channel falls back to 2D client-side with a message; 3D otherwise forces the server side;
     * and 2D without the channel forces the client side. With a target, switching a client-only
     * planet to 3D moves it: a server copy is requested, and the local planet is removed and
     * deselected. Any other switch edits the planet in place.
     */
    private void toggleMode(PlanetEditorTarget target) {
        if (target == null) {
            int next = toggleModeValue(createRenderMode);
            createRenderMode = next;
            if (next == PlanetConfig.MODE_3D && !canUseServerPlanets()) {
                createRenderMode = PlanetConfig.MODE_2D;
                createSyncScope = PlanetConfig.SCOPE_CLIENT;
                setSystemMessage("3D planets need the server mod");
            } else if (next == PlanetConfig.MODE_3D) {
                createSyncScope = PlanetConfig.SCOPE_SERVER;
            } else if (!canUseServerPlanets()) {
                createSyncScope = PlanetConfig.SCOPE_CLIENT;
            }
            return;
        }
        int next = toggleModeValue(target.config().renderMode);
        if (next == PlanetConfig.MODE_3D && isClientTarget(target)) {
            if (!canUseServerPlanets()) {
                setSystemMessage("3D planets need the server mod");
                return;
            }
            PlanetConfig copy = target.config().copy();
            copy.renderMode = PlanetConfig.MODE_3D;
            copy.syncScope = PlanetConfig.SCOPE_SERVER;
            copy.sanitize();
            PlanetClientLocal.remove(target.entityId());
            PlanetClientPlanets.clearSelection();
            PlanetNetwork.sendCreate(copy);
            setSystemMessage("Moved planet to 3D server side");
            return;
        }
        // Entering 2D from 3D moves the planet into the sky along the look direction, with sky
        // speed 1 and the time-of-day offset. A server planet switched to 2D keeps its server
        // side; only the switch to 3D touches syncScope.
        update(target, config -> {
            if (config.renderMode != PlanetConfig.MODE_2D && next == PlanetConfig.MODE_2D) {
                Vec3 sky = lookedSkyPosition();
                config.x = sky.x;
                config.y = sky.y;
                config.z = sky.z;
                config.orbitSpeed = 1.0D;
                config.orbitOffset = currentDayCycleOffset();
            }
            config.renderMode = next;
            if (next == PlanetConfig.MODE_3D) {
                config.syncScope = PlanetConfig.SCOPE_SERVER;
            }
        });
    }

    /**
     * For the defaults, 3D stays server side and 2D flips. For a target, 3D planets are refused. A
     * client-only 2D planet moves to the server only when the channel exists: a server copy is
     * requested and the local one removed. A server 2D planet moves the other way: a local copy is
     * created and selected, the server is asked to delete the original, and PlanetClientSync drops
     * it at once.
     */
    private void toggleScope(PlanetEditorTarget target) {
        if (target == null) {
            if (createRenderMode == PlanetConfig.MODE_3D) {
                createSyncScope = PlanetConfig.SCOPE_SERVER;
                setSystemMessage("3D is always server side");
                return;
            }
            createSyncScope = toggleScopeValue(createSyncScope);
            return;
        }
        PlanetConfig copy = target.config().copy();
        if (copy.renderMode == PlanetConfig.MODE_3D) {
            setSystemMessage("3D is always server side");
            return;
        }
        if (isClientTarget(target)) {
            if (!canUseServerPlanets()) {
                setSystemMessage("This server does not have planet support");
                return;
            }
            copy.syncScope = PlanetConfig.SCOPE_SERVER;
            copy.sanitize();
            PlanetClientLocal.remove(target.entityId());
            PlanetClientPlanets.clearSelection();
            PlanetNetwork.sendCreate(copy);
            setSystemMessage("Moved planet to server side");
        } else {
            copy.syncScope = PlanetConfig.SCOPE_CLIENT;
            copy.sanitize();
            int id = PlanetClientLocal.create(copy);
            PlanetNetwork.sendDelete(target.entityId(), target.config().copy());
            PlanetClientSync.remove(target.entityId(), target.name());
            PlanetClientPlanets.select(id);
            setSystemMessage("Moved planet to client side");
        }
    }

    /**
     * Central edit path for sliders, toggles, presets and the name box. The edit runs on the
     * config held by the target, then sanitize runs, so the values stored and sent are the
     * sanitized ones, passed as copies. Client-only planets are only stored in PlanetClientLocal.
     * Server planets are applied to their entity when it is loaded, written to PlanetClientSync
     * and sent as an update, so each slider step sends one network update.
     */
    private static void update(PlanetEditorTarget target, ConfigEdit edit) {
        PlanetConfig config = target.config();
        edit.apply(config);
        config.sanitize();
        if (isClientTarget(target)) {
            PlanetClientLocal.put(target.entityId(), config.copy());
            return;
        }
        if (target.entity() != null) {
            target.entity().applyConfig(config.copy());
        }
        PlanetClientSync.put(target.entityId(), config.copy());
        PlanetNetwork.sendUpdate(target.entityId(), config.copy());
    }

    /**
     * New rings spread out by index: the third ring (index 2) starts with radiusOffset 0.35 + 2 ×
     * 0.22 = 0.79 and speed 0.01 + 2 × 0.004 = 0.018. The new ring becomes the selected one.
     */
    private static void addRing(PlanetEditorTarget target) {
        update(target, config -> {
            RingConfig ring = new RingConfig();
            int index = config.ringConfigs.size();
            ring.radiusOffset = 0.35D + index * 0.22D;
            ring.speed = 0.01D + index * 0.004D;
            config.ringConfigs.add(ring);
            PlanetClientPlanets.selectRing(index);
        });
    }

    /**
     * Removes the selected ring, sets ringCount and the rings flag to match the list, then clamps
     * the selection to the shorter list.
     */
    private static void deleteRing(PlanetEditorTarget target) {
        update(target, config -> {
            if (!config.ringConfigs.isEmpty()) {
                config.ringConfigs.remove(PlanetClientPlanets.selectedRingIndex());
            }
            config.ringCount = config.ringConfigs.size();
            config.rings = !config.ringConfigs.isEmpty();
            PlanetClientPlanets.clampSelectedRing(config);
        });
    }

    /**
     * The index is clamped inside the edit because the ring list may have changed since the
     * widgets were built. With no rings, the edit is skipped.
     */
    private static void updateRing(PlanetEditorTarget target, RingEdit edit) {
        update(target, config -> {
            PlanetClientPlanets.clampSelectedRing(config);
            if (!config.ringConfigs.isEmpty()) {
                edit.apply(config.ringConfigs.get(PlanetClientPlanets.selectedRingIndex()));
            }
        });
    }

    /**
     * Player coordinates read as 0 when no player exists, so the local sliders then show global
     * values.
     */
    private static double playerX() {
        return Minecraft.getInstance().player == null ? 0.0D : Minecraft.getInstance().player.getX();
    }

    private static double playerY() {
        return Minecraft.getInstance().player == null ? 0.0D : Minecraft.getInstance().player.getY();
    }

    private static double playerZ() {
        return Minecraft.getInstance().player == null ? 0.0D : Minecraft.getInstance().player.getZ();
    }

    /**
     * Turns the time-of-day fraction into a negative angle; a fraction of 0.25 gives -π/2. Without
     * a level the result is 0.
     */
    private static double currentDayCycleOffset() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return 0.0D;
        }
        return -minecraft.level.getTimeOfDay(0.0F) * Math.PI * 2.0D;
    }

    /**
     * Puts the planet on a plain sky path: no orbit target, placed at (0, 1000, 0), unit speed and
     * scales, and zero offset, tilt and rotation.
     */
    private static void lockToCelestialReplacement(PlanetConfig config) {
        config.orbitTarget = "";
        config.x = 0.0D;
        config.y = 1000.0D;
        config.z = 0.0D;
        config.orbitSpeed = 1.0D;
        config.orbitOffset = 0.0D;
        config.orbitScaleX = 1.0D;
        config.orbitScaleZ = 1.0D;
        config.orbitTilt = 0.0D;
        config.orbitRotation = 0.0D;
    }

    /**
     * Works like the celestial lock but with offset π, half a turn from offset 0, and clears both
     * replacement flags. The speed keeps its magnitude but is made positive, so -0.5 becomes 0.5;
     * a speed below 0.0001 becomes 1.
     */
    private static void setMoonSkyPath(PlanetConfig config) {
        config.replaceSun = false;
        config.replaceMoon = false;
        config.orbitTarget = "";
        config.x = 0.0D;
        config.y = 1000.0D;
        config.z = 0.0D;
        config.orbitSpeed = Math.abs(config.orbitSpeed) < 0.0001D ? 1.0D : Math.abs(config.orbitSpeed);
        config.orbitOffset = Math.PI;
        config.orbitScaleX = 1.0D;
        config.orbitScaleZ = 1.0D;
        config.orbitTilt = 0.0D;
        config.orbitRotation = 0.0D;
    }

    /**
     * Shifts the path by half a turn and wraps it. An offset of 2.5 becomes 2.5 + π ≈ 5.64, which
     * wraps to about -0.64.
     */
    private static void setOppositeSkyPath(PlanetConfig config) {
        config.replaceSun = false;
        config.replaceMoon = false;
        config.orbitTarget = "";
        config.orbitOffset = wrapRadians(config.orbitOffset + Math.PI);
    }

    /**
     * Negates the speed. A near-zero speed becomes -1, so the result does run in reverse.
     */
    private static void reverseSkyDirection(PlanetConfig config) {
        config.replaceSun = false;
        config.replaceMoon = false;
        config.orbitTarget = "";
        config.orbitSpeed = Math.abs(config.orbitSpeed) < 0.0001D ? -1.0D : -config.orbitSpeed;
    }

    /**
     * Wraps the value into about -π..π. Java's % keeps the sign of the dividend, so both ends need
     * a correction; for example, -7 % 2π ≈ -0.72 is already in range.
     */
    private static double wrapRadians(double value) {
        double twoPi = Math.PI * 2.0D;
        value %= twoPi;
        if (value > Math.PI) {
            value -= twoPi;
        }
        if (value < -Math.PI) {
            value += twoPi;
        }
        return value;
    }

    /**
     * Offset from the player, the inverse of the Local sliders' setters.
     */
    private static double localX(PlanetConfig planet) {
        return planet.x - playerX();
    }

    private static double localY(PlanetConfig planet) {
        return planet.y - playerY();
    }

    private static double localZ(PlanetConfig planet) {
        return planet.z - playerZ();
    }

    /**
     * Colours are packed as 0xRRGGBB, and red is bits 16–23.
     */
    private static int red(int color) {
        return color >> 16 & 0xFF;
    }

    private static int green(int color) {
        return color >> 8 & 0xFF;
    }

    private static int blue(int color) {
        return color & 0xFF;
    }

    /**
     * Each with* helper replaces one channel after rounding and clamping to 0..255, keeping the
     * other two; withRed(0x336699, 200.4) gives 0xC86699. None of the three keeps bits above the
     * red byte.
     */
    private static int withRed(int color, double red) {
        return Mth.clamp((int) Math.round(red), 0, 255) << 16 | color & 0x00FFFF;
    }

    private static int withGreen(int color, double green) {
        return color & 0xFF00FF | Mth.clamp((int) Math.round(green), 0, 255) << 8;
    }

    private static int withBlue(int color, double blue) {
        return color & 0xFFFF00 | Mth.clamp((int) Math.round(blue), 0, 255);
    }

    private static String textureMenuLabel(String texture) {
        return "Texture: " + shorten(PlanetTextureLibrary.labelFor(texture), 24);
    }

    /**
     * Blank or missing targets show as None, and names are cut to 16 characters.
     */
    private static String orbitLabel(PlanetConfig planet) {
        return planet.orbitTarget == null || planet.orbitTarget.isBlank() ? "None" : shorten(planet.orbitTarget, 16);
    }

    private static String onOff(boolean value) {
        return value ? "On" : "Off";
    }

    private static String modeName(int mode) {
        return mode == PlanetConfig.MODE_2D ? "2D" : "3D";
    }

    private static String scopeName(int scope) {
        return scope == PlanetConfig.SCOPE_CLIENT ? "Client" : "Server";
    }

    private static String skyDirectionName(PlanetConfig planet) {
        return planet.orbitSpeed < 0.0D ? "Reverse" : "Forward";
    }

    /**
     * Produces a suffix such as " [2D/Client]" to follow a planet name.
     */
    private static String targetBadge(PlanetEditorTarget target) {
        return " [" + modeName(target.config().renderMode) + "/"
                + scopeName(target.config().syncScope) + "]";
    }

    /**
     * A target counts as client-only if it is local, or if its config is set to the client side
     * even though it is not stored locally.
     */
    private static boolean isClientTarget(PlanetEditorTarget target) {
        return target != null && (target.isLocal() || target.config().syncScope == PlanetConfig.SCOPE_CLIENT);
    }

    /**
     * Server planets need the planet payload's channel registered on the current play connection.
     * With no connection the answer is false.
     */
    private static boolean canUseServerPlanets() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() == null) {
            return false;
        }
        return NetworkRegistry.hasChannel(minecraft.getConnection().getConnection(),
                ConnectionProtocol.PLAY, PlanetEditPayload.TYPE.id());
    }

    private static int toggleModeValue(int mode) {
        return mode == PlanetConfig.MODE_2D ? PlanetConfig.MODE_3D : PlanetConfig.MODE_2D;
    }

    private static int toggleScopeValue(int scope) {
        return scope == PlanetConfig.SCOPE_CLIENT ? PlanetConfig.SCOPE_SERVER : PlanetConfig.SCOPE_CLIENT;
    }

    private static String nextClientName() {
        return PlanetNameGenerator.uniqueRandom(existingPlanetNames());
    }

    private static List<String> existingPlanetNames() {
        List<String> names = new ArrayList<>();
        for (PlanetEditorTarget target : PlanetClientPlanets.targets()) {
            names.add(target.name());
        }
        return names;
    }

    /**
     * Builds the cycle: "" (none) first, then each other planet's name once, compared
     * case-insensitively, skipping blank names and the planet itself. The current target moves to
     * the next entry, wrapping to "", and a target not in the list jumps to the first planet. With
     * options "", Sun, Moon and current "moon", the result is "". With no other planets the result
     * is always "".
     */
    private static String nextOrbitTarget(PlanetEditorTarget current, String currentTarget) {
        List<String> options = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        options.add("");
        for (PlanetEditorTarget target : PlanetClientPlanets.targets()) {
            if (target.entityId() == current.entityId() || target.name() == null || target.name().isBlank()) {
                continue;
            }
            String key = target.name().toLowerCase(Locale.ROOT);
            if (seen.add(key)) {
                options.add(target.name());
            }
        }
        if (options.size() <= 1) {
            return "";
        }
        String target = currentTarget == null ? "" : currentTarget;
        for (int i = 0; i < options.size(); ++i) {
            if (options.get(i).equalsIgnoreCase(target)) {
                return options.get((i + 1) % options.size());
            }
        }
        return options.get(1);
    }

    /**
     * Cuts text to maxLength characters, including the "...": a 25-character name with limit 20
     * keeps 17 characters plus the dots. Null gives "".
     */
    private static String shorten(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, Math.max(1, maxLength - 3)) + "...";
    }

    private static String materialName(int material) {
        return switch (material) {
            case PlanetConfig.MATERIAL_LUMINOUS -> "Luminous";
            case PlanetConfig.MATERIAL_GHOST -> "Ghost";
            default -> "Solid";
        };
    }

    private static String ringStyleName(int style) {
        return switch (style) {
            case RingConfig.STYLE_DUST -> "Dust";
            case RingConfig.STYLE_BLADE -> "Blade";
            default -> "Classic";
        };
    }

    /**
     * Edits applied through update; the config is sanitized and published after apply returns.
     */
    @FunctionalInterface
    private interface ConfigEdit {
        void apply(PlanetConfig config);
    }

    /**
     * Edits applied to the selected ring through updateRing.
     */
    @FunctionalInterface
    private interface RingEdit {
        void apply(RingConfig ring);
    }

    /**
     * Linear slider: the track position 0..1 maps directly onto min..max, shown with two decimals.
     */
    private static final class ValueSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final DoubleConsumer setter;

        private ValueSlider(int x, int y, int width, int height, String label,
                            double min, double max, DoubleSupplier getter, DoubleConsumer setter) {
            // The start position is the current value's fraction of the range, clamped to the
            // track. Red at 128 starts at 128 / 255 ≈ 0.502, and values outside the range sit at
            // one end.
            super(x, y, width, height, Component.empty(), Mth.clamp((getter.getAsDouble() - min) / (max - min), 0.0, 1.0));
            this.label = label;
            this.min = min;
            this.max = max;
            this.setter = setter;
            this.updateMessage();
        }

        protected void updateMessage() {
            this.setMessage(Component.literal(this.label + ": "
                    + String.format(Locale.ROOT, "%.2f", this.currentValue())));
        }

        /**
         * Called by the base slider when the value changes. It passes the mapped value to the
         * setter, which here goes through update or updateRing.
         */
        protected void applyValue() {
            this.setter.accept(this.currentValue());
        }

        private double currentValue() {
            return this.min + (this.max - this.min) * this.value;
        }
    }

    /**
     * Slider with a cubic curve, for values that need fine control near zero or near min. It shows
     * three decimals.
     */
    private static final class PowerSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final boolean signed;
        private final DoubleConsumer setter;

        private PowerSlider(int x, int y, int width, int height, String label,
                            double min, double max, boolean signed,
                            DoubleSupplier getter, DoubleConsumer setter) {
            super(x, y, width, height, Component.empty(),
                    toSliderValue(getter.getAsDouble(), min, max, signed));
            this.label = label;
            this.min = min;
            this.max = max;
            this.signed = signed;
            this.setter = setter;
            this.updateMessage();
        }

        protected void updateMessage() {
            this.setMessage(Component.literal(this.label + ": "
                    + String.format(Locale.ROOT, "%.3f", this.currentValue())));
        }

        protected void applyValue() {
            this.setter.accept(this.currentValue());
        }

        /**
         * Signed sliders are centred on zero: track 0.75 gives centred 0.5, cubed 0.125, times the
         * larger of |min| and |max|, so Spin (-2..2) reads 0.25. Unsigned sliders cube the track
         * position: 0.5 gives an eighth of the range, so Warp Power (0..20) reads 2.5.
         */
        private double currentValue() {
            if (this.signed) {
                double centered = this.value * 2.0 - 1.0;
                double curved = Math.signum(centered) * Math.pow(Math.abs(centered), 3.0);
                double magnitude = Math.max(Math.abs(this.min), Math.abs(this.max));
                return Mth.clamp(curved * magnitude, this.min, this.max);
            }
            return this.min + (this.max - this.min) * Math.pow(this.value, 3.0);
        }

        /**
         * Inverse of currentValue using cube roots, so a value round-trips to the same track
         * position. Warp Power 2.5 gives cbrt(0.125) = 0.5, and Spin 0.25 gives 0.5 + cbrt(0.125)
         * × 0.5 = 0.75. A signed range with zero magnitude sits in the middle, and an empty
         * unsigned range sits at the start.
         */
        private static double toSliderValue(double current, double min, double max, boolean signed) {
            current = Mth.clamp(current, min, max);
            if (signed) {
                double magnitude = Math.max(Math.abs(min), Math.abs(max));
                if (magnitude < 0.000001D) {
                    return 0.5D;
                }
                double normalized = Mth.clamp(current / magnitude, -1.0D, 1.0D);
                return 0.5D + Math.signum(normalized) * Math.cbrt(Math.abs(normalized)) * 0.5D;
            }
            if (max <= min) {
                return 0.0D;
            }
            return Math.cbrt(Mth.clamp((current - min) / (max - min), 0.0D, 1.0D));
        }
    }
}
