/*
 * Reads each pixel's three channels as a symmetric matrix [[E, F], [F, G]]. It outputs a vector of
 * length 2 perpendicular to the eigenvector of the larger eigenvalue, and the other filters sample
 * that vector as u_etf.
 */
package com.solroro.canvas.Utils.Filter.GLFilters

class ETTFilter : FilterBase(null) {
    /**
     * For example, E 0, F 0 and G 1 give lambda1 1 and theta atan(0, 1) = 0, so the output is (2,
     * 0). When lambda1 equals E, theta falls back to 0.
     */
    private val shaderSource =
        """#version 300 es
		precision highp float;

		uniform sampler2D u_image;
		in vec2 v_texCoord;

		// we need to declare an output for the fragment shader
		out vec4 outColor;

		float myatan2(float y, float x) {
			if (x == 0.0) return 0.0;
			float t0, t1, t2, t3, t4;

			t3 = abs(x);
			t1 = abs(y);
			t0 = max(t3, t1);
			t1 = min(t3, t1);
			t3 = float(1) / t0;
			t3 = t1 * t3;

			t4 = t3 * t3;
			t0 =         - 0.013480470;
			t0 = t0 * t4 + 0.057477314;
			t0 = t0 * t4 - 0.121239071;
			t0 = t0 * t4 + 0.195635925;
			t0 = t0 * t4 - 0.332994597;
			t0 = t0 * t4 + 0.999995630;
			t3 = t0 * t3;

			t3 = (abs(y) > abs(x)) ? 1.570796327 - t3 : t3;
			t3 = (x < 0.0) ?  3.141592654 - t3 : t3;
			t3 = (y < 0.0) ? -t3 : t3;

			return t3;
		}

		void main() {
			highp vec3 st = texture(u_image, v_texCoord).xyz;
			float E = st.x;
			float F = st.y;
			float G = st.z;

			float D = sqrt((E - G) * (E - G) + 4.0 * F * F);
			float lambda1 = (E + G + D) / 2.0;
			// float theta = myatan2(-F, lambda1 - E);
			float theta = (lambda1 - E) == 0.0 ? 0.0 : atan(-F, lambda1 - E);

			outColor = vec4(2.0*cos(theta), 2.0*sin(theta), 0.0, 1.0);
		}
	"""

    init {
        setup(shaderSource)
    }
}
