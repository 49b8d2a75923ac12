/*
 * Lets code holding a Function0 trigger onSliderPointerUp on the stored receiver. The receiver is
 * cast to PhotoEditorViewModel only when the call is made.
 */
package com.solroro.studio.screens.photoEditor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to PhotoEditorViewModel::onSliderPointerUp.
final class SliderPointerUp_3_1_2_1_2_1 extends FunctionReferenceImpl implements Function0 {
    SliderPointerUp_3_1_2_1_2_1(Object obj) {
        super(0, obj, PhotoEditorViewModel.class, "onSliderPointerUp", "onSliderPointerUp()V", 0);
    }

    /**
     * Returns Unit.INSTANCE because the generic Function0.invoke must return an Object.
     */
    @Override
    public Object invoke() {
        invoke_2();
        return Unit.INSTANCE;
    }

    public final void invoke_2() {
        ((PhotoEditorViewModel) this.receiver).onSliderPointerUp();
    }
}
