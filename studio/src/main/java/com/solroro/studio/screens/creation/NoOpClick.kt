/*
 * Supplies an empty click callback for places where a click is accepted but ignored.
 */
package com.solroro.studio.screens.creation

/** 아무 동작도 하지 않는 클릭 핸들러 */
internal class NoOpClick : () -> Unit {
    override fun invoke() {}
}
