package com.solroro.studio.components.toolbar

/**
 * toolbarHeight in the function form some callers use. It stands in its own file because the
 * getter of toolbarHeight already has this JVM name in ToolbarView's file class.
 */
fun getToolbarHeight() = toolbarHeight
