/*
 * Holds one nullable handler that callers assign and may later invoke.
 */
package com.solroro.studio.screens.creation.components.creationTrace

class CreationTraceViewController {
    /**
     * Stays null until assigned; the handler receives a callback taking a Boolean.
     */
    var onTraceViewClose: (((Boolean) -> Unit) -> Unit)? = null
}
