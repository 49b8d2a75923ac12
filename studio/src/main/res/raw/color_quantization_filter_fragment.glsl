#version 300 es
precision highp float;
// Soft quantization of the Lab lightness into nbins levels, then back to sRGB
uniform sampler2D u_image;
uniform vec2 u_size;
uniform int nbins;
uniform float phi_q;
in vec2 v_texCoord;
out vec4 outColor;

float finv(float t) { return t > 0.206893 ? t * t * t : (t - 16.0 / 116.0) / 7.787; }
float gam(float c) { return c > 0.0031308 ? 1.055 * pow(c, 1.0 / 2.4) - 0.055 : 12.92 * c; }

void main() {
    vec3 lab = texture(u_image, v_texCoord).rgb * 100.0;
    float bins = float(nbins);
    float q = 100.0 / bins;
    float qn = floor(lab.x / q + 0.5) * q;
    lab.x = qn + 0.5 * q * tanh(phi_q * (lab.x - qn) / 100.0);
    float fy = (lab.x + 16.0) / 116.0;
    vec3 xyz = vec3(finv(fy + lab.y / 500.0), finv(fy), finv(fy - lab.z / 200.0)) * vec3(0.95047, 1.0, 1.08883);
    vec3 l = mat3(3.2406, -0.9689, 0.0557, -1.5372, 1.8758, -0.2040, -0.4986, 0.0415, 1.0570) * xyz;
    outColor = vec4(clamp(vec3(gam(l.r), gam(l.g), gam(l.b)), 0.0, 1.0), 1.0);
}
