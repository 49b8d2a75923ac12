/*
 * Lists the subscription package kinds with their package identifiers.
 */
package com.solroro.studio.services

enum class SubscriptionPackageName(val value: String) {
    Monthly("cpx_monthly");
}
