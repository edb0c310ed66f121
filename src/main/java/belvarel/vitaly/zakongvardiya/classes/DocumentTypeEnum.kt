package belvarel.vitaly.zakongvardiya.classes

/**
 * Kind of content that DocumentActivity shows: a document, or a text of a change.
 */
enum class DocumentTypeEnum {
    DOCUMENT,
    CHANGE
}
