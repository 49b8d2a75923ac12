/*
 * Stand-in for the RenderScript support library (androidx.renderscript, shipped with the SDK
 * build-tools, not served here): the intrinsics the canvas app uses, computed on the CPU over
 * ARGB pixel arrays. Element, Type and Allocation carry only what those intrinsics need.
 */
package androidx.renderscript

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.exp
import kotlin.math.roundToInt

class RenderScript private constructor() {
	fun destroy() {}

	companion object {
		@JvmStatic
		fun create(context: Context): RenderScript = RenderScript()
	}
}

class Element private constructor() {
	companion object {
		@JvmStatic
		fun U8_4(rs: RenderScript): Element = Element()
	}
}

class Type(val x: Int, val y: Int)

class Allocation private constructor(val type: Type) {
	internal val pixels = IntArray(type.x * type.y)

	fun copyTo(bitmap: Bitmap) = bitmap.setPixels(pixels, 0, type.x, 0, 0, type.x, type.y)

	fun destroy() {}

	companion object {
		@JvmStatic
		fun createFromBitmap(rs: RenderScript, bitmap: Bitmap): Allocation =
			Allocation(Type(bitmap.width, bitmap.height)).also { bitmap.getPixels(it.pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

		@JvmStatic
		fun createTyped(rs: RenderScript, type: Type): Allocation = Allocation(type)
	}
}

/** A 4x4 matrix given column by column, as RenderScript's. */
class Matrix4f(dataArray: FloatArray) {
	internal val m = dataArray.copyOf(16)
}

class ScriptIntrinsicColorMatrix private constructor() {
	private var matrix = Matrix4f(floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f))

	fun setColorMatrix(m: Matrix4f) {
		matrix = m
	}

	fun destroy() {}

	/** out = M * (r, g, b, a) for each pixel, clamped to 0..255. */
	fun forEach(ain: Allocation, aout: Allocation) {
		val m = matrix.m
		for (i in ain.pixels.indices) {
			val p = ain.pixels[i]
			val c = floatArrayOf(((p shr 16) and 255).toFloat(), ((p shr 8) and 255).toFloat(), (p and 255).toFloat(), ((p ushr 24) and 255).toFloat())
			val o = IntArray(4) { row -> (m[row] * c[0] + m[4 + row] * c[1] + m[8 + row] * c[2] + m[12 + row] * c[3]).roundToInt().coerceIn(0, 255) }
			aout.pixels[i] = (o[3] shl 24) or (o[0] shl 16) or (o[1] shl 8) or o[2]
		}
	}

	companion object {
		@JvmStatic
		fun create(rs: RenderScript, e: Element): ScriptIntrinsicColorMatrix = ScriptIntrinsicColorMatrix()
	}
}

class ScriptIntrinsicBlur private constructor() {
	private var radius = 5f
	private var input: Allocation? = null

	fun setRadius(radius: Float) {
		// Radii outside 0..25 are clamped in this stub, unlike RenderScript, which throws for a
		// radius not in the range (0, 25].
		this.radius = radius.coerceIn(0f, 25f)
	}

	fun setInput(ain: Allocation) {
		input = ain
	}

	fun destroy() {}

	/** Gaussian blur of the input (sigma 0.4 r + 0.6) into aout, per channel, rows then columns. */
	fun forEach(aout: Allocation) {
		val src = input ?: return
		val w = src.type.x; val h = src.type.y
		val r = radius.roundToInt()
		if (r < 1) { src.pixels.copyInto(aout.pixels); return }
		val sigma = 0.4f * radius + 0.6f
		val k = FloatArray(2 * r + 1) { exp(-((it - r) * (it - r)) / (2 * sigma * sigma)) }
		val sum = k.sum(); for (i in k.indices) k[i] /= sum
		val tmp = IntArray(w * h)
		pass(src.pixels, tmp, w, h, k, r, true)
		pass(tmp, aout.pixels, w, h, k, r, false)
	}

	private fun pass(from: IntArray, to: IntArray, w: Int, h: Int, k: FloatArray, r: Int, horizontal: Boolean) {
		for (y in 0 until h) for (x in 0 until w) {
			val acc = FloatArray(4)
			for (j in -r..r) {
				val sx = if (horizontal) (x + j).coerceIn(0, w - 1) else x
				val sy = if (horizontal) y else (y + j).coerceIn(0, h - 1)
				val p = from[sy * w + sx]; val f = k[j + r]
				acc[0] += ((p ushr 24) and 255) * f; acc[1] += ((p shr 16) and 255) * f; acc[2] += ((p shr 8) and 255) * f; acc[3] += (p and 255) * f
			}
			to[y * w + x] = (acc[0].roundToInt().coerceIn(0, 255) shl 24) or (acc[1].roundToInt().coerceIn(0, 255) shl 16) or
				(acc[2].roundToInt().coerceIn(0, 255) shl 8) or acc[3].roundToInt().coerceIn(0, 255)
		}
	}

	companion object {
		@JvmStatic
		fun create(rs: RenderScript, e: Element): ScriptIntrinsicBlur = ScriptIntrinsicBlur()
	}
}
