/*
 * Two axes along which a seek bar can be laid out.
 */
package com.solroro.studio.components

enum class SeekBarOrientation {
     Horizontal,
     Vertical
}
