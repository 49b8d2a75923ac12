#version 300 es
precision highp float;
// Separable flow-based bilateral filter: pass 0 along the edge tangent, pass 1 across it
uniform sampler2D u_image;
uniform sampler2D u_etf;
uniform float sigma_d;
uniform float sigma_r;
uniform int pass;
uniform vec2 imageSize;
in vec2 v_texCoord;
out vec4 outColor;

void main() {
    vec2 t = texture(u_etf, v_texCoord).xy;
    vec2 dir = pass == 0 ? t : vec2(t.y, -t.x);
    vec2 step = dir / imageSize;
    vec3 c0 = texture(u_image, v_texCoord).rgb;
    vec3 sum = c0;
    float wsum = 1.0;
    float halfWidth = 2.0 * sigma_d;
    for (float d = 1.0; d <= halfWidth; d += 1.0) {
        vec3 c1 = texture(u_image, v_texCoord + d * step).rgb;
        vec3 c2 = texture(u_image, v_texCoord - d * step).rgb;
        float kd = exp(-0.5 * d * d / (sigma_d * sigma_d));
        float w1 = kd * exp(-0.5 * dot(c1 - c0, c1 - c0) / (sigma_r * sigma_r));
        float w2 = kd * exp(-0.5 * dot(c2 - c0, c2 - c0) / (sigma_r * sigma_r));
        sum += w1 * c1 + w2 * c2;
        wsum += w1 + w2;
    }
    outColor = vec4(sum / wsum, 1.0);
}
