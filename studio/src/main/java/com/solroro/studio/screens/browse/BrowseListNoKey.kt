/*
 * Key function that returns null for every argument it receives.
 */
package com.solroro.studio.screens.browse

private object BrowseListNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
