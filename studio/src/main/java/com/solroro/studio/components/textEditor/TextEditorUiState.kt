/*
 * Font-size bounds for the text editor, from 30f to 200f.
 */
package com.solroro.studio.components.textEditor

const val MIN_FONT_SIZE = 30f
const val MAX_FONT_SIZE = 200f
