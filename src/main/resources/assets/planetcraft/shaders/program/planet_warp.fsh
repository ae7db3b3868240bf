#version 150

// Up to four lenses. Centres are screen coordinates (0..1); radii are in screen heights.
uniform sampler2D DiffuseSampler;
uniform vec2 InSize;
uniform float WarpCount;
uniform float Warp0X, Warp0Y, Warp0Radius, Warp0Strength, Warp0Blackness, Warp0HorizonRadius;
uniform float Warp1X, Warp1Y, Warp1Radius, Warp1Strength, Warp1Blackness, Warp1HorizonRadius;
uniform float Warp2X, Warp2Y, Warp2Radius, Warp2Strength, Warp2Blackness, Warp2HorizonRadius;
uniform float Warp3X, Warp3Y, Warp3Radius, Warp3Strength, Warp3Blackness, Warp3HorizonRadius;

in vec2 texCoord;

out vec4 fragColor;

// Distance from the lens centre in screen heights.
float lensDistance(vec2 point, vec2 centre) {
    return length((point - centre) * vec2(InSize.x / InSize.y, 1.0));
}

// Moves the sample point toward the lens centre, most near the centre, by the lens strength.
vec2 pull(vec2 uv, float index, vec2 centre, float radius, float strength) {
    float r = lensDistance(texCoord, centre) / max(radius, 0.0001);
    if (index >= WarpCount || r >= 1.0) {
        return uv;
    }
    float amount = clamp(strength * 0.1 * (1.0 - r) * (1.0 - r), 0.0, 0.9);
    return uv + (centre - uv) * amount;
}

// Darkens by the lens blackness inside its horizon radius.
float shade(float index, vec2 centre, float horizon, float blackness) {
    if (index >= WarpCount) {
        return 1.0;
    }
    float inside = 1.0 - smoothstep(horizon * 0.8, horizon, lensDistance(texCoord, centre));
    return 1.0 - clamp(blackness, 0.0, 1.0) * inside;
}

void main() {
    vec2 uv = texCoord;
    uv = pull(uv, 0.0, vec2(Warp0X, Warp0Y), Warp0Radius, Warp0Strength);
    uv = pull(uv, 1.0, vec2(Warp1X, Warp1Y), Warp1Radius, Warp1Strength);
    uv = pull(uv, 2.0, vec2(Warp2X, Warp2Y), Warp2Radius, Warp2Strength);
    uv = pull(uv, 3.0, vec2(Warp3X, Warp3Y), Warp3Radius, Warp3Strength);
    float light = shade(0.0, vec2(Warp0X, Warp0Y), Warp0HorizonRadius, Warp0Blackness)
            * shade(1.0, vec2(Warp1X, Warp1Y), Warp1HorizonRadius, Warp1Blackness)
            * shade(2.0, vec2(Warp2X, Warp2Y), Warp2HorizonRadius, Warp2Blackness)
            * shade(3.0, vec2(Warp3X, Warp3Y), Warp3HorizonRadius, Warp3Blackness);
    fragColor = vec4(texture(DiffuseSampler, clamp(uv, 0.0, 1.0)).rgb * light, 1.0);
}
