// Stand-in for the host's class net.minecraft.world.phys.BlockHitResult (Minecraft/NeoForge are not available here): a ray result against blocks, BLOCK when one was hit, else MISS.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
    private final Type type;

    public BlockHitResult(Vec3 location, HitResult.Type type) {
        super(location);
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }
}
