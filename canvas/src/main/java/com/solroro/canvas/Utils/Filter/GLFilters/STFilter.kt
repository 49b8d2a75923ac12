/*
 * Computes Sobel gradients dx and dy from only the red channel of a 3x3 texel neighbourhood. It
 * writes the structure tensor terms dx², dx·dy and dy² to red, green and blue. Because it reads
 * only red, a greyscale input gives luminance gradients. The output is often blurred afterwards.
 */
package com.solroro.canvas.Utils.Filter.GLFilters

class STFilter: FilterBase(null) {
    private val shaderSource = """#version 300 es
		precision highp float;

		uniform sampler2D u_image;
		in vec2 v_texCoord;
		out vec4 outColor;

		float luma(vec4 c)
		{
			return 0.2126*c.r + 0.7152*c.g + 0.0722*c.b;
		}

		void main() {
//			vec4 color = texture(u_image, v_texCoord);
//			outColor = vec4(vec3(color.rgb + 1.0), 1.0);
//			return;
		    highp vec2 uv = v_texCoord;
		    highp vec2 d = vec2(1.0) / vec2(textureSize(u_image, 0));

		    highp float dx = (
				-1.0 * texture(u_image, uv + vec2(-d.x, -d.y)).r +
				-2.0 * texture(u_image, uv + vec2(-d.x,  0.0)).r +
				-1.0 * texture(u_image, uv + vec2(-d.x,  d.y)).r +
				+1.0 * texture(u_image, uv + vec2( d.x, -d.y)).r +
				+2.0 * texture(u_image, uv + vec2( d.x,  0.0)).r +
				+1.0 * texture(u_image, uv + vec2( d.x,  d.y)).r
			);

		    highp float dy = (
				-1.0 * texture(u_image, uv + vec2(-d.x, -d.y)).r +
				-2.0 * texture(u_image, uv + vec2( 0.0, -d.y)).r +
				-1.0 * texture(u_image, uv + vec2( d.x, -d.y)).r +
				+1.0 * texture(u_image, uv + vec2(-d.x,  d.y)).r +
				+2.0 * texture(u_image, uv + vec2( 0.0,  d.y)).r +
				+1.0 * texture(u_image, uv + vec2( d.x,  d.y)).r
			);

			highp float E = dx*dx;
			highp float F = dx*dy;
			highp float G = dy*dy;

		    outColor = vec4(E, F, G, 1.0);

	        // outColor = vec4(vec3(dot(u.xyz, u.xyz),
		    //                      dot(u.xyz, v.xyz),
		    //                      dot(v.xyz, v.xyz)), 1.0);
		}
	"""

    /**
     * The shader needs only u_image, so no extra uniforms or beforeDraw override are needed.
     */
    init {
        this.setup(shaderSource)

    }

}
