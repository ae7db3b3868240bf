/*
 * Builds a camera-facing square in world space for an object drawn on the sky. The direction is
 * normalized, or replaced by +Z when it is null or near zero. The center is placed that far from
 * the camera, and the corners are offset along the camera's rotated right and up axes. Quad lists
 * the corners clockwise from top-left as the viewer sees them.
 */
package net.pc.planet;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class Planet2DBillboardFix {
    private Planet2DBillboardFix() {
    }

    /**
     * halfSize is half the edge length; e.g. distance 100 and halfSize 5 give a 10-block square
     * centred 100 blocks from the camera along dir.
     */
    public static Quad makeQuad(Vec3 skyDirection, double distance, double halfSize) {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 dir = safeNormalize(skyDirection, new Vec3(0.0D, 0.0D, 1.0D));

        // Build the quad in world space from the camera's own right/up axes so it always faces the viewer.
        Vec3 cameraPos = camera.getPosition();
        Vec3 center = cameraPos.add(dir.scale(distance));
        Vec3 right = cameraRight(camera).scale(halfSize);
        Vec3 up = cameraUp(camera).scale(halfSize);

        return new Quad(
                center.subtract(right).add(up),
                center.add(right).add(up),
                center.add(right).subtract(up),
                center.subtract(right).subtract(up)
        );
    }

    /**
     * Rotates unit X by the camera's orientation quaternion to get the screen's right axis in
     * world space; cameraUp does the same with unit Y.
     */
    private static Vec3 cameraRight(Camera camera) {
        var q = camera.rotation();
        Vector3f viewRight = new Vector3f(1.0F, 0.0F, 0.0F);
        viewRight.rotate(q);
        return new Vec3(viewRight.x(), viewRight.y(), viewRight.z());
    }

    private static Vec3 cameraUp(Camera camera) {
        var q = camera.rotation();
        Vector3f viewUp = new Vector3f(0.0F, 1.0F, 0.0F);
        viewUp.rotate(q);
        return new Vec3(viewUp.x(), viewUp.y(), viewUp.z());
    }

    private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
        if (value == null || value.lengthSqr() < 1.0E-8D) {
            return fallback;
        }
        return value.normalize();
    }

    public record Quad(Vec3 topLeft, Vec3 topRight, Vec3 bottomRight, Vec3 bottomLeft) {
    }
}
