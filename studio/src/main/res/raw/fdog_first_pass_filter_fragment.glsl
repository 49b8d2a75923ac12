#version 300 es
precision highp float;
// Difference of Gaussians across the edge (along the gradient) of the lightness channel
uniform sampler2D u_image;
uniform sampler2D u_etf;
uniform float sigma_e;
uniform float sigma_r;
uniform float p;
uniform vec2 imageSize;
in vec2 v_texCoord;
out vec4 outColor;

void main() {
    vec2 t = texture(u_etf, v_texCoord).xy;
    vec2 n = vec2(t.y, -t.x) / imageSize;
    float l0 = texture(u_image, v_texCoord).r;
    vec2 sum = vec2(l0);
    vec2 norm = vec2(1.0);
    float halfWidth = 2.0 * max(sigma_e, sigma_r);
    for (float d = 1.0; d <= halfWidth; d += 1.0) {
        vec2 k = exp(-0.5 * d * d / vec2(sigma_e * sigma_e, sigma_r * sigma_r));
        float l = texture(u_image, v_texCoord + d * n).r + texture(u_image, v_texCoord - d * n).r;
        sum += k * l;
        norm += 2.0 * k;
    }
    sum /= norm;
    float h = sum.x - p * sum.y;
    outColor = vec4(h, h, h, 1.0);
}
