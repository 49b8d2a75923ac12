/*
 * Blurs along one direction with a Gaussian kernel, so a full 2D blur needs a horizontal pass and
 * a vertical pass. beforeDraw passes the step direction, sigma and the normalising factor to the
 * shader.
 */
package com.solroro.canvas.Utils.Filter.GLFilters

import kotlin.math.sqrt

class GaussianBlur(private var sigma: Float, private var deltaX:Float, private var deltaY: Float) : FilterBase(mutableListOf("u_px", "sigma", "norm")){
    /**
     * For example, sigma = 2 gives about 0.1995, and the shader takes int(2 * 3) = 6 taps on each
     * side plus the centre.
     */
    private var norm = (1.0/(sqrt( 2.0 * Math.PI) * sigma)).toFloat()

    private val shaderSource = """#version 300 es
		precision highp float;

		uniform sampler2D u_image;
		in vec2 v_texCoord;
		uniform vec2 u_px;
		uniform float sigma;
		uniform float norm;
		out vec4 outColor;

		void main() {
			vec2 loc = v_texCoord;
			highp vec2 d = vec2(1.0) / vec2(textureSize(u_image, 0));
			vec4 acc = texture(u_image, loc);
			int support = int(sigma * 3.0);
			float sigma2 = sigma * sigma;

			for (int i = 1; i <= support; i++) {
				float coeff = exp(-0.5 * float(i) * float(i) / sigma2);
				acc += (texture(u_image, loc - float(i) * u_px * d)) * coeff;
				acc += (texture(u_image, loc + float(i) * u_px * d)) * coeff;
			}

			acc *= norm;
			outColor = acc;
		}
	"""

    /**
     * This block must stay after shaderSource, because the property initializers run in order.
     */
    init {
        this.setup(shaderSource)

    }
    override fun beforeDraw(widthPx: Int, heightPx: Int) {
        // The shader scales u_px by one texel, so (1, 0) steps one pixel horizontally.
        this.uniform2f("u_px", this.deltaX, this.deltaY)
        this.uniform1f("sigma", this.sigma)
        this.uniform1f("norm", this.norm)
    }
}
