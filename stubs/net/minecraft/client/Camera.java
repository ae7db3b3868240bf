// Stand-in for the host's class net.minecraft.client.Camera (Minecraft/NeoForge are not available here): the eye position and look rotation of the viewer.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Quaternionf rotation = new Quaternionf();
    private float yRot;
    private float xRot;

    public void setup(Vec3 eyePosition, float yRotDeg, float xRotDeg) {
        this.position = eyePosition;
        this.yRot = yRotDeg;
        this.xRot = xRotDeg;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRotDeg), -(float) Math.toRadians(xRotDeg), 0.0F);
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }
}
