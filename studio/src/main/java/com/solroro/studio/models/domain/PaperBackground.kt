/*
 * Holds one paper background's file and thumbnail locations and its display name.
 */
package com.solroro.studio.models.domain

import android.net.Uri

class PaperBackground(
    val file : Uri,
    val thumbnail : Uri,
    val name : String
)
