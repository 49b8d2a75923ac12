package com.solroro.studio.services.analytics

/**
 * A destination of analytics events. mmp marks a mobile measurement partner, which tracks only a
 * few events.
 */
class AnalyticsProvider(val name: String, val mmp: Boolean)
