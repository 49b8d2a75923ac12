/*
 * Two kinds of thanks screen: withGift and noGift.
 */
package com.solroro.studio.screens.subscribe.components

enum class ThanksScreenType {
    withGift,
    noGift,
}
