/*
 * Groups the display strings for one subscription package: prices, subtitle, trial, discount and
 * included items.
 */
package com.solroro.studio.screens.subscribe

import com.solroro.studio.services.SubscriptionPackageName

/**
 * Only discount may be null.
 */
data class OfferingPackageInfo(
    val name: SubscriptionPackageName,
    val price: String,
    val pricePeriod: String,
    val oldPrice: String,
    val subtitle: String,
    val trialPeriod: String,
    val discount: String?,
    val including: List<IncludedItemInfo>
)
