/*
 * Html.TagHandler for the list tags Html does not know: each <li> starts a new line with a
 * bullet; the end of a <ul> ends the line.
 */
package com.solroro.canvas.Utils.Common

import android.text.Editable
import android.text.Html
import org.xml.sax.XMLReader

class UlTagHandler : Html.TagHandler {
    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        if (tag.equals("li", ignoreCase = true) && opening) {
            if (output.isNotEmpty() && output.last() != '\n') output.append("\n")
            output.append("\u2022 ")
        } else if (tag.equals("ul", ignoreCase = true) && !opening) {
            output.append("\n")
        }
    }
}
