// Stand-in for the host's class net.minecraft.client.DeltaTracker (Minecraft/NeoForge are not available here): the frame's partial tick and the ticks since the last frame.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The stand-in draws one frame per game tick, so one tick passes between frames. */
    static DeltaTracker of(float partialTick) {
        return new DeltaTracker() {
            @Override
            public float getGameTimeDeltaTicks() {
                return 1.0F;
            }

            @Override
            public float getGameTimeDeltaPartialTick(boolean runsNormally) {
                return partialTick;
            }
        };
    }
}
