/*
 * Computes a difference of Gaussians across the flow. It samples the red channel along the
 * perpendicular of each u_etf vector and blurs it narrowly with sigma_e and widely with sigma_r in
 * one loop. The result, (1 + p) * narrow - p * wide, is written as grey, using sigmaE, k, p and
 * etf uploaded by beforeDraw.
 */
package com.solroro.canvas.Utils.Filter.GLFilters

class FDOGFirstPassFilter : FilterBase(
    mutableListOf("u_etf", "sigma_e", "sigma_r", "p", "imageSize")
) {
    /**
     * Both Gaussians share the loop up to 2 * sigma_r. Each step adds two samples, hence norm += 2
     * * kernel. If sigma_r is 0 the loop never runs and H equals the centre value.
     */
    private val shaderSource =
        """#version 300 es
		precision highp float;

		uniform sampler2D u_image;
		uniform sampler2D u_etf;
		in vec2 v_texCoord;

		uniform float sigma_e;
		uniform float sigma_r;
		uniform float p;
		uniform vec2 imageSize;

		out vec4 outColor;

		void main() {
			vec2 uv = v_texCoord;

			vec2 t = texture(u_etf, uv).xy;
			vec2 n = vec2(t.y, -t.x);
			vec2 nabs = abs(n);

			float ds = 1.0 / max(nabs.x, nabs.y);
			n /= imageSize;

			vec2 sum = texture(u_image, uv).xx;
			vec2 norm = vec2(1.0);

			float twoSigmaE2 = 2.0 * sigma_e * sigma_e;
			float twoSigmaR2 = 2.0 * sigma_r * sigma_r;
			float halfWidth =  2.0 * sigma_r;

			for (float d = ds; d <= halfWidth; d += ds) {
			    vec2 kernel = vec2(exp(-d * d / twoSigmaE2),
			                       exp(-d * d / twoSigmaR2));
			    norm += 2.0 * kernel;

			    vec2 L0 = texture(u_image, uv - d*n).xx;
			    vec2 L1 = texture(u_image, uv + d*n).xx;

			    sum += kernel * (L0 + L1);
			}

			sum /= norm;

			float H = (1.0 + p) * sum.x - p * sum.y;
			//float H = 100.0 * (sum.x - p * sum.y);
			outColor = vec4(vec3(H), 1.0);
		}
	"""

    /**
     * Only the sigmaE and k setters write this value, and it starts at 0. Setting sigmaE to 2 and
     * k to 1.6, in either order, gives 3.2.
     */
    private var sigmaR: Float = 0f

    // Changing sigmaE or k keeps sigmaR = sigmaE * k
    var sigmaE: Float = 0f
        set(value) {
            field = value
            sigmaR = value * k
        }

    var k: Float = 0f
        set(value) {
            field = value
            sigmaR = sigmaE * value
        }

    var p: Float = 0f
    var etf: Int = 0

    init {
        setup(shaderSource)
    }

    override fun beforeDraw(width: Int, height: Int) {
        uniform1f("sigma_e", sigmaE)
        uniform1f("sigma_r", sigmaR)
        uniform1f("p", p)
        uniform2f("imageSize", width.toFloat(), height.toFloat())

        uploadTextureUniform("u_etf", 1, etf)
    }
}
