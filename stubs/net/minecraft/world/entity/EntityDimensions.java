// Stand-in for the host's class net.minecraft.world.entity.EntityDimensions (Minecraft/NeoForge are not available here): an entity type's width and height in blocks.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height) {
}
