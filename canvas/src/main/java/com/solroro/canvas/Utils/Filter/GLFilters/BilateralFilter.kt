/*
 * Smooths an image with a bilateral filter along one direction per draw, taken from per-pixel
 * vectors in the u_etf texture. Pass 0 samples across each vector and any other pass samples along
 * it. Samples are weighted by distance and by RGB difference from the centre, so edges survive
 * while flat areas blur.
 */
package com.solroro.canvas.Utils.Filter.GLFilters

class BilateralFilter(
    private var etf: Int,
    private var sigmaD: Float,
    private var sigmaR: Float,
    private var pass: Int
) : FilterBase(
    mutableListOf("u_etf", "sigma_d", "sigma_r", "pass", "imageSize")
) {

    /**
     * The step ds moves one pixel along the vector's dominant axis. With dir (0.6, 0.8) and
     * sigma_d 3, ds is 1.25 and halfWidth is 6, so d takes 1.25, 2.5, 3.75 and 5.0, giving eight
     * samples plus the centre at weight 1. A sigma_d of 0 skips the loop and returns the centre
     * colour.
     */
    private val shaderSource =
        """#version 300 es
		precision highp float;

		uniform sampler2D u_image;
		uniform sampler2D u_etf;
		in vec2 v_texCoord;

		uniform float sigma_d;
		uniform float sigma_r;
		uniform int pass;
		uniform vec2 imageSize;

		out vec4 outColor;

		void main() {
			float twoSigmaD2 = 2.0 * sigma_d * sigma_d;
			float twoSigmaR2 = 2.0 * sigma_r * sigma_r;
			highp vec2 uv = v_texCoord;

			highp vec2 t = texture(u_etf, uv).xy;
			highp vec2 dir = (pass == 0) ? vec2(t.y, -t.x) : t;
			highp vec2 dabs = abs(dir);
			float ds = 1.0 / max(dabs.x, dabs.y);
			dir /= imageSize;

			highp vec3 center = texture(u_image, uv).rgb;
			highp vec3 sum = center;
			float norm = 1.0;
			float halfWidth = 2.0 * sigma_d;
			for (float d = ds; d <= halfWidth; d += ds) {
				vec3 c0 = texture(u_image, uv + d * dir).rgb;
				vec3 c1 = texture(u_image, uv - d * dir).rgb;
				float e0 = length(c0 - center);
				float e1 = length(c1 - center);

				float kerneld = exp(-d * d / twoSigmaD2);
				float kernele0 = exp(-e0 * e0 / twoSigmaR2);
				float kernele1 = exp(-e1 * e1 / twoSigmaR2);
				norm += kerneld * kernele0;
				norm += kerneld * kernele1;

				sum += kerneld * kernele0 * c0;
				sum += kerneld * kernele1 * c1;
			}
			sum /= norm;

			outColor = vec4(sum, 1.0);
		}
	"""

    init {
        setup(shaderSource)
    }

    override fun beforeDraw(width: Int, height: Int) {
        uniform1f("sigma_d", sigmaD)
        uniform1f("sigma_r", sigmaR)
        uniform1i("pass", pass)
        uniform2f("imageSize", width.toFloat(), height.toFloat())

        // The direction texture goes to unit 1 on every draw, because the sampler is re-bound each
        // time.
        uploadTextureUniform("u_etf", 1, etf)
    }
}
