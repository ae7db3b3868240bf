// Stand-in for the host's class net.minecraft.world.level.ClipContext (Minecraft/NeoForge are not available here): the two ends of a ray cast through a level.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public enum Block {
        /**
         * Only COLLIDER exists here; the host also has OUTLINE and VISUAL.
         */
        COLLIDER
    }

    public enum Fluid {
        NONE
    }
}
