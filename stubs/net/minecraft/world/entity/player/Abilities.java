// Stand-in for the host's class net.minecraft.world.entity.player.Abilities (Minecraft/NeoForge are not available here): a player's flying state and speeds.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
    private float flyingSpeed = 0.05F;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }

    public void setFlyingSpeed(float flyingSpeed) {
        this.flyingSpeed = flyingSpeed;
    }

    // Takes every value of the other abilities, as the client does from the server's abilities update.
    public void copyFrom(Abilities other) {
        // The host also copies invulnerability, building rights and walking speed.
        this.flying = other.flying;
        this.mayfly = other.mayfly;
        this.flyingSpeed = other.flyingSpeed;
    }
}
