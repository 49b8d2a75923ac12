#version 300 es
precision highp float;
// Maps each grey level to the colour of the first spot level above it (white past the last)
uniform sampler2D u_image;
uniform float spotLevels[3];
uniform float spotColors[3];
in vec2 v_texCoord;
out vec4 outColor;

void main() {
    float g = texture(u_image, v_texCoord).r;
    float c = 1.0;
    for (int i = 2; i >= 0; i--) {
        if (g < spotLevels[i]) c = spotColors[i];
    }
    outColor = vec4(c, c, c, 1.0);
}
