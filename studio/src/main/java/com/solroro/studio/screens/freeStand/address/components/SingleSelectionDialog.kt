/*
 * Shows a modal list for picking one variant of an AddressField.SingleSelection, writing the
 * choice back into the field and closing. The field supplies both the variants and the current
 * selection, and the selected row is highlighted. Tapping a row assigns selectedVariant and then
 * calls onDismissRequest, so the caller sees the new value once the dialog goes away. A gradient
 * overlay is drawn over the bottom of the list.
 */
package com.solroro.studio.screens.freeStand.address.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.solroro.studio.components.TransitionButton
import com.solroro.studio.screens.freeStand.address.model.AddressField
import com.solroro.studio.theme.localColors
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI

@Composable
fun <T> SingleSelectionDialog(field: AddressField.SingleSelection<T>, onDismissRequest: () -> Unit, topMargin: Dp) =
    Dialog(onDismissRequest) {
        // The padding comes before clip and background, so the topMargin space above and below
        // stays outside the rounded, colored card and is not painted.
        Column(
            modifier = Modifier
                .width(295.dp)
                .padding(vertical = topMargin)
                .clip(RoundedCornerShape(22.dp))
                .background(localColors.current.freeStandAddressSelectionDialogBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This button sits at the top end and dismisses the dialog through the same callback
            // as tapping outside. It is given no content.
            IconButton(
                onClick = onDismissRequest,
                modifier = Modifier.align(Alignment.End).padding(5.dp),
                content = {}
            )
            // Children are stacked in declaration order, so the gradient Box drawn after the
            // LazyColumn lies on top of it. The scroll start is worked out as follows: a selection
            // at index 5 starts the list at index 3, and index 1 gives -1, which is coerced to 0.
            // A null selection, or one not found in variants (indexOf gives -1), also starts at 0.
            // The initial index is used only when the state is first remembered, so later
            // selection changes do not rescroll.
            Box(contentAlignment = Alignment.TopStart) {
                // Start scrolled so the selected variant shows up to two rows below the top
                val lazyListState = rememberLazyListState(
                    field.selectedVariant?.let {
                        (field.variants.indexOf(it) - 2).coerceAtLeast(0)
                    } ?: 0
                )
                // The 20dp bottom padding adds space after the last row, and that space falls
                // under the fade overlay.
                LazyColumn(
                    state = lazyListState,
                    contentPadding = PaddingValues(bottom = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    val fieldVariants = field.variants
                    // Rows are built by index into the list captured above.
                    items(count = fieldVariants.size) { index ->
                        val variantAtIndex = fieldVariants[index]
                        // The selection is assigned before dismissing, so the field already holds
                        // the new value when the caller reacts to the dismissal. The press
                        // indication uses the same color as the selected-row highlight.
                        TransitionButton(
                            action = {
                                field.selectedVariant = variantAtIndex
                                onDismissRequest()
                            },
                            color = localColors.current.freeStandAddressSelectionDialogSelectionColor
                        ) {
                            // Row text comes from the field's variantValue, not from the variant
                            // itself. The highlight test uses ==, so every variant equal to the
                            // selection is highlighted.
                            UI.TextView(
                                field.variantValue(variantAtIndex),
                                Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (variantAtIndex == field.selectedVariant) {
                                            localColors.current.freeStandAddressSelectionDialogSelectionColor
                                        } else {
                                            Color.Transparent
                                        }
                                    )
                                    .padding(vertical = 14.dp)
                                    .padding(horizontal = 30.dp),
                                AppTextStyle.body13,
                                AppColor.midtone1
                            )
                        }
                        // A divider follows every row, including the last one.
                        Divider(
                            modifier = Modifier.background(localColors.current.freeStandAddressSelectionDialogDividerColor),
                            thickness = 0.2.dp
                        )
                    }
                }
                // Fades the bottom of the list into the dialog background
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .height(82.dp)
                        .fillMaxWidth()
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    localColors.current.freeStandAddressSelectionDialogBackground.copy(0f),
                                    localColors.current.freeStandAddressSelectionDialogBackground
                                )
                            )
                        )
                )
            }
        }
    }
