#version 300 es
precision highp float;
uniform sampler2D u_image;
uniform int u_red_only;
in vec2 v_texCoord;
out vec4 outColor;

void main() {
    vec4 c = texture(u_image, v_texCoord);
    float g = u_red_only == 1 ? c.r : dot(c.rgb, vec3(0.299, 0.587, 0.114));
    outColor = vec4(g, g, g, 1.0);
}
