/*
 * Turns a fetched offering into display rows for the subscribe screen and resumes the waiting
 * coroutine with them. The annual-versus-monthly discount is worked out once, and then each
 * package name is looked up in the offering. For each package found, the handler builds its price
 * text, weekly price, free-trial length, optional original price and included items parsed from
 * the offering metadata. Errors on any single package are recorded and skipped, so the list may be
 * short or empty.
 */
package com.solroro.studio.services

import com.solroro.studio.screens.subscribe.IncludedItemInfo
import com.solroro.studio.screens.subscribe.OfferingPackageInfo
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.models.Period
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONObject
import java.util.Currency
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * floatFormat formats every shown amount; svc supplies the plan-box config that decides whether
 * original prices appear.
 */
internal class SubscriptionPackagesSuccessHandler(
    private val offeringId: String,
    private val continuation: Continuation<List<OfferingPackageInfo>>,
    private val svc: SubscribeFlowSvc,
    private val floatFormat: String
) : Function1<Offerings, Unit> {
    override fun invoke(offerings: Offerings) {
        val annualPkg = offerings[offeringId]?.get(SubscriptionPackageName.Annual.value)
        val monthPkg = offerings[offeringId]?.get(SubscriptionPackageName.Monthly.value)
        // Falls back to 50 when either package is missing. Example: annual 79.99 and monthly 9.99
        // give 7,999,000,000 / 119,880,000 = 66.7, which floors to 66, so the discount is 34.
        val discount = if (annualPkg == null || monthPkg == null) {
            50
        } else {
            100 - floor(
                (annualPkg.product.price.amountMicros * 100F) / (monthPkg.product.price.amountMicros * 12F)
            ).roundToInt()
        }

        val packages = arrayListOf<OfferingPackageInfo>()
        for (pkgName in SubscriptionPackageName.values()) {
            val pkg: Package
            try {
                // A missing offering or package skips this name; a thrown lookup error is recorded
                // and also skips it.
                pkg = offerings[offeringId]?.get(pkgName.value) ?: continue
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                continue
            }
            val currency = Currency.getInstance(pkg.product.price.currencyCode)
            // Micros to whole currency units, e.g. 9,990,000 becomes 9.99.
            val price = (pkg.product.price.amountMicros / .1E7)
            val planBox = svc.appConfigSvc.planBox
            val isShowOriginalPrice: Boolean = planBox?.showOriginalPrice == true
            var originPrice = ""
            // originPrice stays empty unless the plan box enables it and sets all three original
            // prices; packages other than Monthly and Annual also leave it empty.
            if (isShowOriginalPrice && planBox?.monthlyOriginalPrice != null && planBox.annualOriginalPrice != null && planBox.annualPlusOriginalPrice != null) {
                if (pkgName == SubscriptionPackageName.Monthly)
                    originPrice = "SubscribePlanMonthPeriod".localized(
                        ("$12.99")
                    ).toString()
                else if (pkgName == SubscriptionPackageName.Annual)
                    originPrice = "SubscribePlanBilledYearly".localized(
                        ("$95.88")
                    ).toString()
            }
            val including = arrayListOf<IncludedItemInfo>()
            // Reads metadata as JSON, takes the object keyed by this package name and decodes its
            // "including" array; any failure, such as a missing key, is recorded and leaves
            // including empty.
            try {
                including.addAll(
                    Json.decodeFromString(
                        ArrayListSerializer(IncludedItemInfo.serializer()),
                        offerings[offeringId]?.metadata?.let {
                            JSONObject(
                                it
                            ).getJSONObject(pkgName.value)
                                .getJSONArray("including").toString()
                        } ?: ""
                    )
                )
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
            // Only the annual row shows the discount text; other rows get null.
            val discountStr = when (pkgName) {
                SubscriptionPackageName.Annual -> "SubscribePlanDiscount".localized(
                    (discount.toString())
                ).toString()
                else -> null
            }
            val period =
                pkg.product.subscriptionOptions?.freeTrial?.freePhase?.billingPeriod
            // Converts the free-trial billing period to days, counting a month as 30 days and a
            // year as 365; e.g. 1 WEEK gives 7, shown as "7-day". No trial gives an empty string.
            val days = when (period?.unit) {
                Period.Unit.DAY -> period.value
                Period.Unit.WEEK -> 7 * (period.value)
                Period.Unit.MONTH -> 30 * (period.value)
                Period.Unit.YEAR -> 365 * (period.value)
                else -> null
            }
            val freeTrialStr = if (days == null) "" else "$days-day"
            // With a format such as %.2f, 9.99 in USD becomes "$9.99".
            val price_str = currency.symbol + String.format(floatFormat, price)

            val priceStr = when (pkgName) {
                SubscriptionPackageName.Monthly -> "SubscribePlanMonthPeriod".localized
                SubscriptionPackageName.Annual -> "SubscribePlanYearPeriod".localized
            }

            // Weekly figure: monthly price times 12 over 52 (9.99 gives 2.31), or annual price
            // over 52 (59.99 gives 1.15).
            val smallPrice = when (pkgName) {
                SubscriptionPackageName.Monthly -> "SubscribePlanWeekPeriod".localized(
                    (currency.symbol + String.format(
                        floatFormat, pkg.product.price.amountMicros / .1E7 * 12 / 52
                    ))
                )
                SubscriptionPackageName.Annual -> "SubscribePlanWeekPeriod".localized(
                    (currency.symbol + String.format(
                        floatFormat, pkg.product.price.amountMicros / .1E7 / 52
                    ))
                )
            }
            packages.add(
                OfferingPackageInfo(
                    pkgName, price_str, priceStr, originPrice,
                    smallPrice.toString(),
                    freeTrialStr,
                    discountStr,
                    including
                )
            )
        }
        // Resumes once, after every package name has been tried.
        continuation.resume(packages)
    }
}
