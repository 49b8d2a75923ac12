/*
 * One-argument function reference that forwards a selected image Uri to the bound listener's
 * onSelectedImageShareClick, casting the receiver on every call.
 */
package com.solroro.studio.components.space

import android.net.Uri
import kotlin.jvm.internal.FunctionReferenceImpl

private class SpaceViewImageShareRef(
    p0: Any?
) : FunctionReferenceImpl(1, p0, SpaceUIState.Listener::class.java, "onSelectedImageShareClick", "onSelectedImageShareClick(Landroid/net/Uri;)V", 0), Function1<Uri, Unit> {
    override fun invoke(p0: Uri) { (this.receiver as SpaceUIState.Listener).onSelectedImageShareClick(p0) }
}
