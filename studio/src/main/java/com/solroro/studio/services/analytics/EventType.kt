package com.solroro.studio.services.analytics

/**
 * An event as each analytics provider sees it: an empty name means the provider does not track it.
 */
interface EventType {
    fun name(provider: AnalyticsProvider): String
    fun parameters(): HashMap<String, Any?>?
}
