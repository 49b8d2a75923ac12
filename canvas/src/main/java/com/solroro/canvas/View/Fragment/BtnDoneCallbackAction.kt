/*
 * Done-button action that passes the fragment and its outline, image and original URLs to its
 * callback.
 */
package com.solroro.canvas.View.Fragment

// done 버튼 → 콜백에 현재 outline/image/original URL 전달
private class BtnDoneCallbackAction(
    private val fragment: FineTunePPFragment
) : () -> Unit {
    override fun invoke() {
        // Does nothing when no callback is set.
        fragment.btnDoneCallback?.invoke(
            fragment,
            fragment.outlineUrl,
            fragment.imageUrl,
            fragment.originalImageUrl
        )
    }
}
