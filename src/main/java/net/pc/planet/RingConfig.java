/*
 * Holds the editable settings of one planet ring as public fields with defaults. copy makes an
 * independent duplicate, and sanitize clamps each field into its allowed range so stored or
 * received values can be used directly.
 */
package net.pc.planet;

public class RingConfig {
    public static final int STYLE_CLASSIC = 0;
    public static final int STYLE_DUST = 1;
    public static final int STYLE_BLADE = 2;

    public int style = STYLE_CLASSIC;
    public int material = PlanetConfig.MATERIAL_LUMINOUS;
    public int color = 0xD8C79A;
    public double glow = 0.45D;
    public double radiusOffset = 0.35D;
    public double width = 0.16D;
    public double scaleX = 1.0D;
    public double scaleZ = 1.0D;
    public double tilt = 0.22D;
    public double rotation = 0.0D;
    public double speed = 0.01D;

    /**
     * Field-by-field copy, so changes to the result leave this ring unchanged.
     */
    public RingConfig copy() {
        RingConfig ring = new RingConfig();
        ring.style = style;
        ring.material = material;
        ring.color = color;
        ring.glow = glow;
        ring.radiusOffset = radiusOffset;
        ring.width = width;
        ring.scaleX = scaleX;
        ring.scaleZ = scaleZ;
        ring.tilt = tilt;
        ring.rotation = rotation;
        ring.speed = speed;
        return ring;
    }

    /**
     * Clamps every field in place; style and material are limited to their constant ranges.
     */
    public void sanitize() {
        style = (int) clamp(style, STYLE_CLASSIC, STYLE_BLADE);
        material = (int) clamp(material, PlanetConfig.MATERIAL_SOLID, PlanetConfig.MATERIAL_GHOST);
        // Alpha bits are dropped; a color of 0 after masking is replaced by the default, so pure
        // black cannot be kept.
        color &= 0x00FFFFFF;
        if (color == 0) {
            color = 0xD8C79A;
        }
        glow = clamp(glow, 0.0D, 1.0D);
        radiusOffset = clamp(radiusOffset, -0.95D, 12.0D);
        width = clamp(width, 0.01D, 4.0D);
        scaleX = clamp(scaleX, 0.1D, 4.0D);
        scaleZ = clamp(scaleZ, 0.1D, 4.0D);
        tilt = clamp(tilt, -2.0D, 2.0D);
        rotation = clamp(rotation, -Math.PI, Math.PI);
        speed = clamp(speed, -0.25D, 0.25D);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
