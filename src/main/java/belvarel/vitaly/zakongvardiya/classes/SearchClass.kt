/*
 * Mutable holder for one search hit; its fields start at zero or empty.
 */
package belvarel.vitaly.zakongvardiya.classes

class SearchClass {
    var id = 0
    var repeatCount: Int = 0
    var guid = ""
    var textNum = ""
    var head = ""
    var data = ""
}
