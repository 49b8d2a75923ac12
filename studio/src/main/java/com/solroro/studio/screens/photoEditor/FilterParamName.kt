/*
 * Maps each filter parameter to its lowercase string key, exposed as value.
 */
package com.solroro.studio.screens.photoEditor

enum class FilterParamName(val value: String) {
    Blackness("blackness"),
    Contours("contours"),
    LineWidth("lineWidth"),
    Details("details"),
    MidTones("midtones")
}
