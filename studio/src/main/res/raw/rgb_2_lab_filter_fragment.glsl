#version 300 es
precision highp float;
// sRGB to CIE Lab (D65), every channel divided by 100
uniform sampler2D u_image;
in vec2 v_texCoord;
out vec4 outColor;

float lin(float c) { return c > 0.04045 ? pow((c + 0.055) / 1.055, 2.4) : c / 12.92; }
float f(float t) { return t > 0.008856 ? pow(t, 1.0 / 3.0) : 7.787 * t + 16.0 / 116.0; }

void main() {
    vec3 c = texture(u_image, v_texCoord).rgb;
    vec3 l = vec3(lin(c.r), lin(c.g), lin(c.b));
    vec3 xyz = mat3(0.4124, 0.2126, 0.0193, 0.3576, 0.7152, 0.1192, 0.1805, 0.0722, 0.9505) * l;
    xyz /= vec3(0.95047, 1.0, 1.08883);
    vec3 fx = vec3(f(xyz.x), f(xyz.y), f(xyz.z));
    outColor = vec4((116.0 * fx.y - 16.0) / 100.0, 5.0 * (fx.x - fx.y), 2.0 * (fx.y - fx.z), 1.0);
}
