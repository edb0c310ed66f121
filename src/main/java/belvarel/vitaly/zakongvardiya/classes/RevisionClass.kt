/*
 * Holds a revision's full and short names and two optional dates.
 */
package belvarel.vitaly.zakongvardiya.classes

import java.util.Date

data class RevisionClass(val name: String, val shortName: String, val dateChange: Date?, val dateEnter: Date?)
