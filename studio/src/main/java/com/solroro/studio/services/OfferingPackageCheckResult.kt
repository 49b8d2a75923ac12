/*
 * Pairs an optional RevenueCat package with a text describing the check outcome.
 */
package com.solroro.studio.services

import com.revenuecat.purchases.Package

class OfferingPackageCheckResult(
    val offeringPackage: Package?,
    val description: String
)
