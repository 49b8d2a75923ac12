/*
 * Supplies a fixed list of 25 filter settings, grouped by line width 0.7, 1.5 and 0.35, each group
 * varying blackness, contours and details, with despeckle fixed at 20, blur left true and uid
 * empty. The array and its objects are mutable and shared, so editing an entry changes it for
 * every later reader; copy one before changing it.
 */
package com.solroro.canvas.Utils.Filter

object FDOGPresets {
    var presets = arrayOf(
        FDOGParams(0.0f, 2.1f, 0.7f, 100f, 20),
        FDOGParams(0.05f, 2.1f, 0.7f, 100f, 20),
        FDOGParams(0.15f, 2.1f, 0.7f, 100f, 20),
        FDOGParams(0.30f, 2.1f, 0.7f, 100f, 20),
        FDOGParams(0.30f, 1.9f, 0.7f, 40f, 20),
        FDOGParams(0.30f, 1.5f, 0.7f, 40f, 20),
        FDOGParams(0.30f, 1.0f, 0.7f, 40f, 20),
        FDOGParams(0.1f, 1.7f, 0.7f, 100f, 20),
        FDOGParams(0.1f, 1.3f, 0.7f, 100f, 20),
        FDOGParams(0.05f, 1.55f, 0.7f, 100f, 20),
        FDOGParams(0.0f, 1.7f, 1.5f, 100f, 20),
        FDOGParams(0.07f, 1.7f, 1.5f, 100f, 20),
        FDOGParams(0.20f, 1.35f, 1.5f, 100f, 20),
        FDOGParams(0.30f, 1.35f, 1.5f, 100f, 20),
        FDOGParams(0.30f, 1.35f, 1.5f, 50f, 20),
        FDOGParams(0.30f, 1.15f, 1.5f, 50f, 20),
        FDOGParams(0.15f, 1.35f, 1.5f, 50f, 20),
        FDOGParams(0.15f, 1.15f, 1.5f, 50f, 20),
        FDOGParams(0.07f, 1.35f, 1.5f, 50f, 20),
        FDOGParams(0.05f, 2.7f, 0.35f, 125f, 20),
        FDOGParams(0.05f, 2.1f, 0.35f, 125f, 20),
        FDOGParams(0.15f, 2.7f, 0.35f, 125f, 20),
        FDOGParams(0.15f, 2.0f, 0.35f, 125f, 20),
        FDOGParams(0.30f, 2.7f, 0.35f, 125f, 20),
        FDOGParams(0.30f, 1.8f, 0.35f, 125f, 20),
    )
}
