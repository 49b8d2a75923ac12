package com.solroro.studio.screens.photoEditor

import kotlin.jvm.internal.AdaptedFunctionReference

// Adapted reference to PhotoEditorViewModel::onDone, called with its default argument.
internal class OnDone_3_2_1(obj: Any?) :
    AdaptedFunctionReference(0, obj, PhotoEditorViewModel::class.java, "onDone", "onDone(Z)V", 0),
    Function0<Unit> {

    /**
     * The descriptor names a boolean parameter, but this call passes none, so onDone's default
     * applies.
     */
    override fun invoke() {
        (receiver as PhotoEditorViewModel).onDone()
    }
}
