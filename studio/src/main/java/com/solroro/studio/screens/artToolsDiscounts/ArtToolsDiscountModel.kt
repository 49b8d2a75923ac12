/*
 * Holds one discount card's image, tap destination and display aspect ratio; either URI may be
 * null.
 */
package com.solroro.studio.screens.artToolsDiscounts

import android.net.Uri

class ArtToolsDiscountModel(val imageUri: Uri?, val navigateUri: Uri?, val aspectRatio: Float)
