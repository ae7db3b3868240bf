/*
 * Renders planet entities by publishing each one's current PlanetConfig to PlanetClientSync on
 * every render call, then running the default entity rendering with no shadow.
 */
package net.pc.planet;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class PlanetEntityRenderer extends EntityRenderer<PlanetEntity> {
    private static final ResourceLocation UNUSED_TEXTURE = ResourceLocation.fromNamespaceAndPath("planetcraft", "textures/entity/planet.png");

    public PlanetEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero radius and zero strength keep the base renderer from drawing a ground shadow.
        this.shadowRadius = 0.0F;
        this.shadowStrength = 0.0F;
    }

    @Override
    public void render(PlanetEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The config is rebuilt from the entity on every frame, so the entry under this entity id
        // tracks the values the entity had at its last render.
        PlanetConfig config = PlanetConfig.fromEntity(entity);
        PlanetClientSync.put(entity.getId(), config);
        super.render(entity, yaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(PlanetEntity entity) {
        return UNUSED_TEXTURE;
    }
}
