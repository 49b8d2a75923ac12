#version 300 es
precision highp float;
// One-dimensional Gaussian blur along u_px (in pixels)
uniform sampler2D u_image;
uniform vec2 u_px;
uniform float sigma;
uniform float norm;
in vec2 v_texCoord;
out vec4 outColor;

void main() {
    vec2 step = u_px / vec2(textureSize(u_image, 0));
    float halfWidth = ceil(2.0 * sigma);
    vec4 sum = texture(u_image, v_texCoord) * norm;
    float wsum = norm;
    for (float d = 1.0; d <= halfWidth; d += 1.0) {
        float w = norm * exp(-0.5 * d * d / (sigma * sigma));
        sum += w * (texture(u_image, v_texCoord + d * step) + texture(u_image, v_texCoord - d * step));
        wsum += 2.0 * w;
    }
    outColor = sum / wsum;
}
