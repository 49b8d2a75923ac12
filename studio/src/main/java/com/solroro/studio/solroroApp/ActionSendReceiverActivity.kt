/*
 * Relays an image shared into the app through ACTION_SEND to SolroroAppScreen. onCreate passes the
 * launching intent to handleSharedImage, which checks the action and MIME type and reads the URI
 * from EXTRA_STREAM. It then starts SolroroAppScreen with that URI and a read grant, and closes
 * itself.
 */
package com.solroro.studio.solroroApp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.content.IntentCompat

class ActionSendReceiverActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handleSharedImage(intent)
    }

    private fun handleSharedImage(intent: Intent?) {
        intent?.let { mIntent ->
            if (mIntent.action == Intent.ACTION_SEND) {
                // A null type or any non-image type such as "text/plain" fails this check, so
                // nothing is forwarded.
                if (mIntent.type?.startsWith("image/") == true) {
                    // The typed IntentCompat lookup yields null when EXTRA_STREAM is missing or is
                    // not a Uri, and the let below then skips the launch.
                    val imageUri =
                        IntentCompat.getParcelableExtra(
                            mIntent,
                            Intent.EXTRA_STREAM,
                            Uri::class.java
                        )

                    imageUri?.let { mUri ->
                        Log.v("share_image_test", "startingActivity, uri: $mUri")
                        val appIntent = Intent(this, SolroroAppScreen::class.java)
                        appIntent.putExtra("shared_image", mUri)
                        // The read grant covers the intent's data URI, so setting it here lets
                        // SolroroAppScreen open the shared content, not only receive it as an
                        // extra.
                        appIntent.data = mUri
                        appIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(appIntent)
                        // Finishing after the launch takes this relay activity off the back stack,
                        // so Back from SolroroAppScreen does not return to it.
                        finish()
                    }
                }
            }
        }
    }

}
