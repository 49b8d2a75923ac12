/*
 * Exposes onSliderPositionChange as a two-argument Kotlin function that takes a float and a
 * FilterParamName. The generic invoke unboxes and casts its arguments, then passes them to the
 * typed invoke, which calls the receiver cast to PhotoEditorViewModel.
 */
package com.solroro.studio.screens.photoEditor;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

// Bound reference to PhotoEditorViewModel::onSliderPositionChange.
final class SliderPositionChange_3_1_2_2_1_1 extends FunctionReferenceImpl implements Function2 {
    SliderPositionChange_3_1_2_2_1_1(Object obj) {
        super(2, obj, PhotoEditorViewModel.class, "onSliderPositionChange", "onSliderPositionChange(FLcom/solroro/studio/screens/photoEditor/FilterParamName;)V", 0);
    }

    @Override
    public Object invoke(Object f, Object filterParamName) {
        // A first argument that is not a Number, or a second that is not a FilterParamName, throws
        // ClassCastException here.
        invoke(((Number) f).floatValue(), (FilterParamName) filterParamName);
        return Unit.INSTANCE;
    }

    public final void invoke(float f, FilterParamName p1) {
        // A null FilterParamName throws here, before the view model is reached.
        Intrinsics.checkNotNullParameter(p1, "p1");
        ((PhotoEditorViewModel) this.receiver).onSliderPositionChange(f, p1);
    }
}
