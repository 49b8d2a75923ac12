/*
 * Converts a fetched set of offerings into display rows for the subscribe screen, and is used as a
 * callback that resumes a suspended caller. For each package kind it finds the matching package in
 * the configured offering. It then formats the price with the currency symbol and the supplied
 * format string, derives a weekly-equivalent price and a free-trial label, and decodes the
 * included items from the offering metadata. Missing packages are skipped, so the resumed list may
 * be shorter than the number of kinds, or empty.
 */
package com.solroro.studio.services

import com.solroro.studio.screens.subscribe.IncludedItemInfo
import com.solroro.studio.screens.subscribe.OfferingPackageInfo
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.models.Period
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.util.Currency

class OfferingsHandler(
    private val offeringId: String,
    private val continuation: Continuation<List<OfferingPackageInfo>>,
    private val svc: SubscribeFlowSvc,
    private val floatFormat: String
) : (Offerings) -> Unit {
    override fun invoke(offerings: Offerings) {
        val anOffering = offerings.get(offeringId)
        anOffering?.get(SubscriptionPackageName.Monthly.value)
        val packageInfos = mutableListOf<OfferingPackageInfo>()
        for (variant in SubscriptionPackageName.entries) {
            // If the offering or the package is missing, this kind gets no row. A lookup exception
            // is recorded to Crashlytics and the kind is skipped as well.
            val packageOptional = try {
                val offering = offerings.get(offeringId) ?: continue
                offering.get(variant.value) ?: continue
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                continue
            }

            val amountPrice = Currency.getInstance(packageOptional.product.price.currencyCode)
            // Prices arrive in micros, so 4990000 becomes 4.99.
            val formattedBasicPrice = packageOptional.product.price.amountMicros / 1000000.0
            var amountOrgPrice = ""
            val planBox = svc.appConfigSvc.planBox
            if (planBox?.showOriginalPrice == true
                && planBox != null
                && planBox.monthlyOriginalPrice != null
                && planBox.annualOriginalPrice != null
                && planBox.annualPlusOriginalPrice != null) {
                when (variant) {
                    SubscriptionPackageName.Monthly -> {
                        amountOrgPrice =
                            "SubscribePlanMonthPeriod".localized("$12.99").toString()
                    }
                }
            }

            val include = mutableListOf<IncludedItemInfo>()
            try {
                // The metadata entry keyed by the package identifier must hold an "including"
                // array, which is re-serialised and decoded. Any parsing or decoding failure is
                // recorded and leaves the item list empty.
                val jsonString = offerings.get(offeringId)?.metadata?.let {
                    JSONObject(it).getJSONObject(variant.value).getJSONArray("including").toString()
                } ?: ""
                include.addAll(Json.decodeFromString<MutableList<IncludedItemInfo>>(jsonString))
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

            var trial = ""
            val sub = packageOptional.product.subscriptionOptions
            val freeTrial = sub?.freeTrial

            // Free-trial length expressed in days
            val period = freeTrial?.freePhase?.billingPeriod
            val unit = period?.unit
            // Months and years are approximated as 30 and 365 days, so a one-week trial gives
            // "7-day". When there is no free phase, the label stays empty.
            val days: Int? = when (unit) {
                Period.Unit.DAY -> period!!.value * 1
                Period.Unit.WEEK -> period!!.value * 7
                Period.Unit.MONTH -> period!!.value * 30
                Period.Unit.YEAR -> period!!.value * 365
                else -> null
            }
            if (days != null) {
                trial = "$days-day"
            }

            // The symbol precedes the formatted amount, so "$" with 4.99 and "%.2f" gives "$4.99".
            val price = amountPrice.symbol + floatFormat.format(formattedBasicPrice)
            val pricePeriod = when (variant) {
                SubscriptionPackageName.Monthly -> getLocalized("SubscribePlanMonthPeriod")
            }

            // Weekly equivalent of the package price
            val descriptionPeriod = when (variant) {
                SubscriptionPackageName.Monthly -> {
                    val monthsNum = 12
                    val weeksNum = 52
                    // Annualises the monthly price and spreads it over 52 weeks: 4.99 × 12 / 52 ≈
                    // 1.15.
                    val price =
                        "${amountPrice.symbol}${floatFormat.format(monthsNum * (packageOptional.product.price.amountMicros / 1000000.0) / weeksNum)}"
                    "SubscribePlanWeekPeriod".localized(price).toString()
                }
            }

            packageInfos.add(
                OfferingPackageInfo(
                    name = variant,
                    price = price,
                    pricePeriod = pricePeriod,
                    oldPrice = amountOrgPrice,
                    subtitle = descriptionPeriod,
                    trialPeriod = trial,
                    null,
                    including = include
                )
            )
        }
        // Resumes the suspended caller once per invocation, after every package kind has been
        // tried.
        continuation.resume(packageInfos)
    }
}
