// Stand-in for the host's class net.minecraft.world.entity.MobCategory (Minecraft/NeoForge are not available here): the spawn category of an entity type.
package net.minecraft.world.entity;

public enum MobCategory {
    /**
     * Only MISC exists here; the host also has MONSTER, CREATURE and others.
     */
    MISC
}
