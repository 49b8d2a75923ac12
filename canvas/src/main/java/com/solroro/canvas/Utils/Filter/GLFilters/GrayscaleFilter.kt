/*
 * Converts each pixel to grey by weighting red, green and blue with 0.299, 0.587 and 0.114 (sum 1)
 * and forcing alpha to 1. Pure red therefore becomes 0.299.
 */
package com.solroro.canvas.Utils.Filter.GLFilters

class GrayscaleFilter: FilterBase(null) {
    private val shaderSource = """#version 300 es
	precision highp float;
	uniform sampler2D u_image; // in texture
	in vec2 v_texCoord; // the texCoords passed in from the vertex shader.
	out vec4 outColor; // we need to declare an output for the fragment shader
	//const vec3 kRec709Luma = vec3(0.2125, 0.7154, 0.0721);
	const vec3 kRec709Luma = vec3(0.299, 0.587, 0.114);
	void main() {
		vec4 color = texture(u_image, v_texCoord);
		float c = dot(color.rgb, kRec709Luma);
		outColor = vec4(vec3(c), 1.0);
		// outColor = vec4(vec3(-0.5), 1.0);
	}
	"""

    init {
        this.setup(shaderSource)
    }
}
