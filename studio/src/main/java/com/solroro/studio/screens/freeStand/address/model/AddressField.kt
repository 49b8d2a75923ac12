/*
 * Models the fields of an address form as a sealed hierarchy: fixed read-only text, free text
 * typed by the user, and a choice from a list of variants. Each field exposes value for display
 * and actualData for its data under serverFieldKey, and actualData falls back to value unless a
 * subclass overrides it. The valid flag, the typed text and the selected variant are Compose
 * state, so composables reading them recompose when they change.
 */
package com.solroro.studio.screens.freeStand.address.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

import com.solroro.studio.utils.getLocalized

sealed class AddressField(
    labelLocalizationKey: String,
    val optional: Boolean = false,
    val serverFieldKey: String
) {
    /**
     * Starts true, so a new field counts as valid until something marks it otherwise.
     */
    var valid by mutableStateOf(true)

    class ReadOnly(
        override val value: String,
        labelLocalizationKey: String,
        optional: Boolean = false,
        serverFieldKey: String,
        val data: String? = null,
    ) : AddressField(
        labelLocalizationKey,
        optional,
        serverFieldKey,
        ) {
        // Uses data when given, else the shown text; for example, value "Alabama" with data "AL"
        // gives "AL".
        override val actualData: String
            get() = data ?: value
    }

    class Editable(
        labelLocalizationKey: String,
        optional: Boolean = false,
        serverFieldKey: String,
        val keyboardType: KeyboardType = KeyboardType.Text,
        val singleLine: Boolean = false
    ) : AddressField(
        labelLocalizationKey,
        optional,
        serverFieldKey,
        ) {
        override var value by mutableStateOf("")
    }

        class SingleSelection<T>(
            val variants: List<T>,
            initialVariant: T? = null,
            val variantValue: (T) -> String,
            val variantData: (T) -> String,
            labelLocalizationKey: String,
            optional: Boolean = false,
            serverFieldKey: String
        ) : AddressField(labelLocalizationKey, optional, serverFieldKey) {
            var selectedVariant by mutableStateOf(initialVariant)

            /**
             * Both value and actualData are empty strings while no variant is selected.
             */
            override val value: String
                get() = selectedVariant?.let { variantValue(it) } ?: ""
            override val actualData: String
                get() = selectedVariant?.let { variantData(it) } ?: ""
    }

    abstract val value: String
    open val actualData: String
        get() = value

    /**
     * Resolved once when the field is built, so later changes do not update it; optional fields
     * get the localized optional suffix appended after a space.
     */
    val label = getLocalized(labelLocalizationKey).let {
        if (optional) {
            "$it ${getLocalized("FreeStandAddressOptionalFieldSuffix")}"
        } else {
            it
        }
    }
}
