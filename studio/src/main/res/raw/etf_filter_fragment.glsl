#version 300 es
precision highp float;
// Edge tangent flow from the smoothed structure tensor: the eigenvector of the smaller eigenvalue
uniform sampler2D u_image;
in vec2 v_texCoord;
out vec4 outColor;

void main() {
    vec3 g = texture(u_image, v_texCoord).xyz;
    float lambda1 = 0.5 * (g.z + g.x + sqrt((g.z - g.x) * (g.z - g.x) + 4.0 * g.y * g.y));
    vec2 d = vec2(g.x - lambda1, g.y);
    vec2 t = length(d) > 0.0 ? normalize(d) : vec2(0.0, 1.0);
    outColor = vec4(t, sqrt(lambda1), 1.0);
}
