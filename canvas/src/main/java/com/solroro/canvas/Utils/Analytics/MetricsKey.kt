/*
 * Marker type that routes cross-platform keys to the metrics dictionary lookup.
 */
package com.solroro.canvas.Utils.Analytics

interface MetricsKey: AnalyticsUtils.CrossPlatformKey
