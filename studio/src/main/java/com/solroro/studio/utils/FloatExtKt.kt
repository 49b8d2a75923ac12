/*
 * Passes floats to UISvc's dp and sp conversion functions.
 */
package com.solroro.studio.utils

import com.solroro.studio.services.UISvc

fun Float.toDp() = UISvc.floatToDp(this)

fun Float.toSp() = UISvc.floatToSp(this)
