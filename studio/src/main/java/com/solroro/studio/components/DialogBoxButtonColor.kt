/*
 * Lists the colour roles a dialog box button can take; Neutral is the model's default.
 */
package com.solroro.studio.components

enum class DialogBoxButtonColor {
    Negative, Positive, Neutral, Yellow
}
