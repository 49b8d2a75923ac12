/*
 * Embeds a ZXing barcode scanner view in Compose that decodes CODE_128 barcodes and passes each
 * decoded text to onResult. The view is shown only inside a camera permission check. Its factory
 * configures and starts the camera, and its update lambda starts or stops decoding when scanning
 * changes.
 */
package com.solroro.studio.screens.redeemPromo.scan.components

import android.Manifest
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import com.solroro.studio.components.CheckPermission
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

@Composable
fun BarcodeView(
    scanning: Boolean,
    onResult: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered once, so every update passes the same callback object to decodeContinuous.
    // Candidate result points are ignored.
    val callBack = remember {
        object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                onResult(result.text)
            }

            override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {
                /* Nothing */
            }
        }
    }
    val barcodeView = BarcodeView(context)
    // The permission result is ignored, and the scanner is composed only in the content slot.
    CheckPermission(Manifest.permission.CAMERA, onPermissionDenied = {}) {
        AndroidView(factory = remember(barcodeView) {
            { _: Context ->
                // Only CODE_128 barcodes are decoded
                barcodeView.setDecoderFactory(
                    DefaultDecoderFactory(listOf(BarcodeFormat.CODE_128))
                )
                // Resume opens the camera preview before the view is handed to Compose.
                barcodeView.resume()
                barcodeView
            }
        }, update = remember(scanning) {
            { view: BarcodeView ->
                if (scanning) view.decodeContinuous(callBack)
                else view.stopDecoding()
            }
        }, modifier = modifier)
    }
    // Keyed on Unit so it runs once, and disposal pauses the camera.
    DisposableEffect(Unit) {
        onDispose {
            barcodeView.pause()
        }
    }
}
