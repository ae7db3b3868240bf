// Stand-in for the host's class net.minecraft.world.entity.Pose (Minecraft/NeoForge are not available here): an entity's body pose.
package net.minecraft.world.entity;

public enum Pose {
    /**
     * Only STANDING exists here; the host also has CROUCHING, SWIMMING, SLEEPING and more.
     */
    STANDING
}
