#version 300 es
in vec2 a_texCoord;
uniform float u_flipY;
out vec2 v_texCoord;

void main() {
    v_texCoord = a_texCoord;
    gl_Position = vec4((a_texCoord * 2.0 - 1.0) * vec2(1.0, u_flipY), 0.0, 1.0);
}
