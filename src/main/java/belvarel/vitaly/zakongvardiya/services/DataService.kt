/*
 * Reads content rows from the law database. getLinkClasses queries one table for GUID, NAME and
 * DATA, and the three single-row lookups wrap it for the documents, LINKS and articles tables,
 * returning the first match or null.
 */
package belvarel.vitaly.zakongvardiya.services

import android.content.Context

import belvarel.vitaly.zakongvardiya.classes.LinkClass
import belvarel.vitaly.zakongvardiya.database.DataSqlite

const val DOCUMENTS_TABLE = "DOCUMENTS"
const val LINKS_TABLE = "LINKS"
const val ARTICLES_TABLE = "ARTICLES"

/**
 * Rows of a table of the law database: all of them, or the one with the given GUID.
 */
fun getLinkClasses(context: Context, table: String, guid: String? = null): List<LinkClass> {
    val dataSqlite = DataSqlite(context)
    // With a null guid both the selection and its argument are null, so every row is returned;
    // otherwise the GUID is bound as a parameter.
    val cursor = dataSqlite.readableDatabase.query(
        table, arrayOf("GUID", "NAME", "DATA"),
        guid?.let { "GUID = ?" }, guid?.let { arrayOf(it) }, null, null, null
    )
    val list = ArrayList<LinkClass>()
    while (cursor.moveToNext())
        list.add(LinkClass(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
    cursor.close()
    // The helper is closed on each call, so every lookup opens the database anew.
    dataSqlite.close()
    return list
}

fun getLinkClassDocument(context: Context, guid: String): LinkClass? =
    getLinkClasses(context, DOCUMENTS_TABLE, guid).firstOrNull()

fun getLinkClass(context: Context, guid: String): LinkClass? = getLinkClasses(context, LINKS_TABLE, guid).firstOrNull()

fun getLinkClassArticle(context: Context, guid: String): LinkClass? =
    getLinkClasses(context, ARTICLES_TABLE, guid).firstOrNull()
