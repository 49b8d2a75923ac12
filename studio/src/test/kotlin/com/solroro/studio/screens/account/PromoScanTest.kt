package com.solroro.studio.screens.account

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraManager
import com.solroro.studio.solroroApp.ScreenRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/**
 * Redeeming a promo code by scanning its CODE_128 barcode: the scan screen's barcode view (zxing) reads the
 * frames of a camera (Robolectric's, with one back camera) and decodes them itself; the test shows it frames
 * of a printed code.
 */
class PromoScanTest : AccountTest() {

    private fun <T : View> find(type: Class<T>, v: View = activity.window.decorView): T? =
        if (type.isInstance(v)) type.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(type, g.getChildAt(it)) } }

    /** The barcode view once its camera runs; the device hands its TextureView a surface, as a display would. */
    private fun scanner(): BarcodeView {
        var scanner: BarcodeView? = null
        waitFor({ scanner = find(BarcodeView::class.java)?.takeIf { it.previewFramingRect != null }; scanner != null }, 10)
        val texture = find(TextureView::class.java, scanner ?: throw AssertionError("no camera preview sized"))!!
        texture.setSurfaceTexture(SurfaceTexture(0))
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(texture.surfaceTexture!!, texture.width, texture.height)
        waitFor({ scanner!!.isPreviewActive }, 5)
        return scanner!!
    }

    /** One camera frame (NV21: white, with [code]'s barcode in the middle of the scan frame). */
    private fun show(scanner: BarcodeView, code: String) {
        val manager = CameraInstance::class.java.getDeclaredMethod("getCameraManager").apply { isAccessible = true }
            .invoke(scanner.cameraInstance) as CameraManager
        val size = scanner.previewSize
        val rect = scanner.previewFramingRect
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        val bits = Code128Writer().encode(code, BarcodeFormat.CODE_128, rect.width() * 8 / 10, rect.height() / 2)
        val left = rect.centerX() - bits.width / 2
        val top = rect.centerY() - bits.height / 2
        for (y in 0 until bits.height) for (x in 0 until bits.width) if (bits[x, y]) frame[(top + y) * size.width + left + x] = 0
        waitFor(seconds = 1) // the decoder asks the camera for its next frame
        shadowOf(manager.camera).invokePreviewCallback(frame)
    }

    @Test
    fun redeemAPromoCodeByScanningItsBarcode() {
        server.addPromoCode("12345678", "FreeTrial", offering = "trial")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        laterStart("sid@example.com")
        val sid = server.users.values.first { it.email == "sid@example.com" }
        openMenu()
        tap("Menu item connect a") { route() == ScreenRoute.RedeemPromoScan.route }
        val scanner = scanner()
        show(scanner, "00000000")
        waitFor({ shows("This code was not found.") }, 10)
        assertTrue("an unknown code refused", shows("This code was not found."))
        tap("Got it")
        show(scanner, "12345678")
        waitFor({ route() == ScreenRoute.Subscribe.route }, 10)
        assertEquals(ScreenRoute.Subscribe.route, route())
        assertTrue(sid.redeemed.toString(), "12345678" in sid.redeemed)
    }
}
