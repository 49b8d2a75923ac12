#version 300 es
precision highp float;
// Structure tensor of the grey image from Sobel derivatives: (gx*gx, gx*gy, gy*gy)
uniform sampler2D u_image;
in vec2 v_texCoord;
out vec4 outColor;

float px(vec2 o) {
    return texture(u_image, v_texCoord + o / vec2(textureSize(u_image, 0))).r;
}

void main() {
    float gx = (-px(vec2(-1.0, -1.0)) - 2.0 * px(vec2(-1.0, 0.0)) - px(vec2(-1.0, 1.0))
                + px(vec2(1.0, -1.0)) + 2.0 * px(vec2(1.0, 0.0)) + px(vec2(1.0, 1.0))) / 4.0;
    float gy = (-px(vec2(-1.0, -1.0)) - 2.0 * px(vec2(0.0, -1.0)) - px(vec2(1.0, -1.0))
                + px(vec2(-1.0, 1.0)) + 2.0 * px(vec2(0.0, 1.0)) + px(vec2(1.0, 1.0))) / 4.0;
    outColor = vec4(gx * gx, gx * gy, gy * gy, 1.0);
}
