#version 300 es
precision highp float;
// Smooths the DoG along the edge tangent flow, then thresholds it into black lines on white
uniform sampler2D u_image;
uniform sampler2D u_etf;
uniform float sigma_m;
uniform float phi;
uniform float epsilon;
uniform vec2 imageSize;
in vec2 v_texCoord;
out vec4 outColor;

void main() {
    float halfWidth = 2.0 * sigma_m;
    float h = texture(u_image, v_texCoord).r;
    float wsum = 1.0;
    for (int s = 0; s < 2; s++) {
        vec2 pos = v_texCoord;
        vec2 dir = texture(u_etf, pos).xy * (s == 0 ? 1.0 : -1.0);
        for (float d = 1.0; d <= halfWidth; d += 1.0) {
            vec2 t = texture(u_etf, pos).xy;
            if (dot(t, dir) < 0.0) t = -t;
            dir = t;
            pos += t / imageSize;
            float k = exp(-0.5 * d * d / (sigma_m * sigma_m));
            h += k * texture(u_image, pos).r;
            wsum += k;
        }
    }
    h /= wsum;
    float v = h > epsilon ? 1.0 : 1.0 + tanh(phi * (h - epsilon));
    outColor = vec4(v, v, v, 1.0);
}
