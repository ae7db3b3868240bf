// Stand-in for the host's class net.minecraft.client.Minecraft (Minecraft/NeoForge are not available here): the client: its level, player, screen, renderers and the client tick.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public Entity cameraEntity;
    public GameRenderer gameRenderer;
    public Options options;
    public File gameDirectory = new File(".");
    private Window window;
    private TextureManager textureManager;
    private ResourceManager resourceManager;
    private RenderBuffers renderBuffers;
    private RenderTarget mainRenderTarget;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    // The instance is set first, so the parts made here already find it.
    private Minecraft() {
        instance = this;
        options = new Options();
        window = new Window();
        textureManager = new TextureManager();
        resourceManager = new ResourceManager();
        renderBuffers = new RenderBuffers();
        mainRenderTarget = new RenderTarget();
        gameRenderer = new GameRenderer();
    }

    /**
     * Made on first call here; the real getInstance only returns the instance set at startup.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    // Closes the open screen (removed()) and opens the new one at the GUI-scaled window size.
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public Window getWindow() {
        return window;
    }

    // Any thread may queue a task; the client tick runs it.
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // One client tick: the level's entities, the player (PlayerTickEvent.Post), ClientTickEvent.Post, the screen, queued tasks.
    public void tick() {
        if (level != null) {
            for (Entity entity : level.entitiesForRendering()) {
                if (!(entity instanceof Player) && !entity.isRemoved()) {
                    entity.tick();
                }
            }
        }
        if (player != null) {
            player.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (screen != null) {
            screen.tick();
        }
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
