// Stand-in for the host's class net.minecraft.client.renderer.GameRenderer (Minecraft/NeoForge are not available here): draws a frame -
// the level stages, each client entity through its registered renderer, then the open screen - into DrawnFrame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private static final int FULL_BRIGHT = 0xF000F0;

    private final Camera mainCamera = new Camera();
    private final Map<EntityType<?>, EntityRenderer<Entity>> renderers = new HashMap<>();

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return POSITION_TEX_COLOR;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void render(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        DrawnFrame.clear();
        Entity viewer = mc.cameraEntity;
        mainCamera.setup(viewer.getEyePosition(), viewer.getYRot(), viewer.getXRot());
        Window window = mc.getWindow();
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        // The field of view is fixed at 70 degrees, unlike Minecraft, which starts from the
        // player's option and adjusts it; the far plane of 64 blocks per chunk of render distance
        // matches Minecraft.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) window.getWidth() / window.getHeight(),
                0.05F, mc.options.getEffectiveRenderDistance() * 64.0F);
        DeltaTracker delta = DeltaTracker.of(partialTick);
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        post(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, modelView, projection, delta);
        Vec3 camera = mainCamera.getPosition();
        // Every entity with a renderer is drawn, without the distance and view-frustum checks that
        // Minecraft's shouldRender makes.
        for (Entity entity : mc.level.entitiesForRendering()) {
            EntityRenderer<Entity> renderer = rendererFor(entity.getType());
            // The viewer's own body is not drawn from its eyes.
            if (renderer == null || entity == viewer) {
                continue;
            }
            poseStack.pushPose();
            poseStack.translate(entity.getX() - camera.x, entity.getY() - camera.y, entity.getZ() - camera.z);
            // Every entity is lit at full brightness, unlike Minecraft, which passes the light at
            // the entity's position.
            renderer.render(entity, entity.getYRot(), partialTick, poseStack, buffers, FULL_BRIGHT);
            poseStack.popPose();
            buffers.endBatch();
        }
        post(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, modelView, projection, delta);
        post(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, modelView, projection, delta);
        buffers.endBatch();

        if (mc.screen != null) {
            GuiGraphics graphics = new GuiGraphics(buffers);
            // No pointer is tracked: it rests outside the screen, so nothing shows as hovered.
            mc.screen.render(graphics, -1, -1, partialTick);
            graphics.flush();
        }
    }

    private void post(RenderLevelStageEvent.Stage stage, PoseStack poseStack, Matrix4f modelView, Matrix4f projection, DeltaTracker delta) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, modelView, projection, delta, mainCamera));
    }

    /** The renderer made once from the type's registered provider, or null when none is registered. */
    @SuppressWarnings("unchecked")
    private EntityRenderer<Entity> rendererFor(EntityType<?> type) {
        return renderers.computeIfAbsent(type, t -> {
            EntityRendererProvider<?> provider = EntityRenderers.provider(t);
            return provider == null ? null : (EntityRenderer<Entity>) provider.create(new EntityRendererProvider.Context());
        });
    }
}
