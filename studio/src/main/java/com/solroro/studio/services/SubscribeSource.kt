/*
 * Two constants, Iap and Promo, each paired with a lowercase string value.
 */
package com.solroro.studio.services

enum class SubscribeSource(val value: String) {
    Iap("iap"),
    Promo("promo")
}
