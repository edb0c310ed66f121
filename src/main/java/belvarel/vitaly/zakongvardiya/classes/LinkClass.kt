package belvarel.vitaly.zakongvardiya.classes

/**
 * One row of content: a document, a text of a change or an article, its text in HTML.
 */
data class LinkClass(val guid: String, val name: String, val data: String)
