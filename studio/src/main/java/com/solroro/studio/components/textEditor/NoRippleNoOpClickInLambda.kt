/*
 * A click handler that does nothing when it is invoked.
 */
package com.solroro.studio.components.textEditor

class NoRippleNoOpClickInLambda : () -> Unit {
    override fun invoke() {}
}
