/*
 * Wraps a Context as a no-argument function that resolves its ComponentActivity through
 * findActivity each time it is invoked.
 */
package com.solroro.studio.screens.expPage

import android.content.Context
import androidx.activity.ComponentActivity
import com.solroro.studio.utils.findActivity

private class FindActivityFunction(private val context: Context): () -> ComponentActivity {
    override fun invoke(): ComponentActivity = context.findActivity()
}
