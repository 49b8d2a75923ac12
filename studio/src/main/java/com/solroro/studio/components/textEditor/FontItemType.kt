package com.solroro.studio.components.textEditor

// Items have no content type; the element is still read from the list.
class FontItemType(private val items: List<Any>) : (Int) -> Any? {
    /**
     * Always returns null, so every item shares one content type.
     */
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
