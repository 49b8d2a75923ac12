/*
 * Smooths the first-pass result along the flow curve and optionally thresholds it into line art.
 * From each pixel, two walkers trace the u_etf vectors forward and backward up to an arc length of
 * 2 * sigma_m. Each sample is weighted by its step length times a Gaussian of the distance
 * travelled. epsilon and etf are public, so they can change between draws.
 */
package com.solroro.canvas.Utils.Filter.GLFilters

class FDOGSecondPassFilter(
    private var sigmaM: Float,
    private var phi: Float,
    var epsilon: Float = 0.0f,
    var etf: Int = 0,
) : FilterBase(
    mutableListOf("u_etf", "sigma_m", "phi", "epsilon", "imageSize")
) {
    /**
     * nextStep flips the sampled vector when it opposes the previous one, so a walker never
     * doubles back, and b starts with the negated tangent. A negative epsilon outputs the smoothed
     * H. Otherwise values above epsilon become 1 and the rest become 1 + tanh(phi * 100 * (H -
     * epsilon)); phi 0.01 and H - epsilon = -0.5 give about 0.54.
     */
    private val shaderSource =
        """#version 300 es
		precision highp float;

		uniform sampler2D u_image;
		uniform sampler2D u_etf;
		in vec2 v_texCoord;

		uniform float sigma_m;
		uniform float phi;
		uniform float epsilon;
		uniform vec2 imageSize;

		out vec4 outColor;

		struct step_t {
			vec2 p;   // Point
			vec2 t;   // Tangent
			float w;
			float dw;
		};

		float mytanh(float val) {
			float tmp = exp(val);
			float oo_tmp = 1.0 / tmp;
			return (tmp - oo_tmp) / (tmp + oo_tmp);
		}

		void nextStep(inout step_t s) {
			vec2 t = texture(u_etf, s.p).xy;
			if (dot(t, s.t) < 0.0) t = -t;
			s.t = t;

			s.dw = (abs(t.x) > abs(t.y)) ?
			 	abs((fract(s.p.x) - 0.5 - sign(t.x)) / t.x) :
			 	abs((fract(s.p.y) - 0.5 - sign(t.y)) / t.y);

			s.p += t * s.dw / imageSize;
			s.w += s.dw;
		}

		void main() {
			vec2 uv = v_texCoord;

			float twoSigmaMSquared = 2.0 * sigma_m * sigma_m;
			float halfWidth = 2.0 * sigma_m;

			float H = texture(u_image, uv).x;
			float w = 1.0;

			step_t a;
			a.p = uv;
			a.t = texture(u_etf, uv).xy / imageSize;
			a.w = 0.0;

			step_t b;
			b.p = uv;
			b.t = -a.t;
			b.w = 0.0;

			while (a.w < halfWidth) {
			    nextStep(a);
			    float k = a.dw * exp(-a.w * a.w / twoSigmaMSquared);
			    H += k * texture(u_image, a.p).x;
			    w += k;
			}

			while (b.w < halfWidth) {
			    nextStep(b);
			    float k = b.dw * exp(-b.w * b.w / twoSigmaMSquared);
			    H += k * texture(u_image, b.p).x;
			    w += k;
			}

			H /= w;

			if (epsilon < 0.0) {
				outColor = vec4(vec3(H), 1.0);
				return;
			}

			float edge = (H > epsilon) ? 1.0 : 1.0 + tanh(phi * 100.0 * (H - epsilon));
			outColor = vec4(vec3(edge), 1.0);
		}
	"""

    init {
        setup(shaderSource)
    }

    /**
     * These uniforms are uploaded on every draw, so any change to epsilon or etf takes effect on
     * the next draw.
     */
    override fun beforeDraw(width: Int, height: Int) {
        uniform1f("sigma_m", sigmaM)
        uniform1f("phi", phi)
        uniform1f("epsilon", epsilon)
        uniform2f("imageSize", width.toFloat(), height.toFloat())

        uploadTextureUniform("u_etf", 1, etf)
    }
}
