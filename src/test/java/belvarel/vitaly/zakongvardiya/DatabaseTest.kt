/*
 * Checks the two database helpers under Robolectric. The law database must be copied into place,
 * and copied again when its stored version is below 12 or its REVISION table is gone. The user
 * database must be copied once and then keep the rows written to it. Tests change the files
 * directly through withDatabase, reopen a helper and read sqlite_master.
 */
package belvarel.vitaly.zakongvardiya

import android.database.sqlite.SQLiteDatabase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import belvarel.vitaly.zakongvardiya.database.DataSqlite
import belvarel.vitaly.zakongvardiya.database.UserSqlite

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Opens the named file at the app's database path, creating its folder first, and closes it
     * even when block throws.
     */
    private fun <T> withDatabase(name: String, block: (SQLiteDatabase) -> T): T {
        val file = app.getDatabasePath(name)
        file.parentFile!!.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        try {
            return block(db)
        } finally {
            db.close()
        }
    }

    /**
     * Lists table names by reading rows until moveToNext fails, when the sequence gets null and
     * ends.
     */
    private fun tables(name: String) = withDatabase(name) { db ->
        db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
        }
    }

    @Test
    fun lawDatabaseIsCopiedThenReplacedWhenInvalidOrOld() {
        DataSqlite(app).close()
        assertTrue(tables("zakon_gvard.db").containsAll(listOf("REVISION", "DOCUMENTS", "LINKS", "ARTICLES")))

        // Stored version below 12.
        withDatabase("zakon_gvard.db") { it.execSQL("DROP TABLE DOCUMENTS"); it.version = 11 }
        DataSqlite(app).close()
        assertTrue("DOCUMENTS" in tables("zakon_gvard.db"))

        // No REVISION table.
        withDatabase("zakon_gvard.db") { it.execSQL("DROP TABLE REVISION"); it.execSQL("DROP TABLE DOCUMENTS") }
        DataSqlite(app).close()
        assertTrue(tables("zakon_gvard.db").containsAll(listOf("REVISION", "DOCUMENTS")))
    }

    @Test
    fun userDatabaseIsCopiedThenKeepsItsRows() {
        // The helper that made the copy reads the copied file, not the empty one it created.
        UserSqlite(app).apply { writableDatabase.execSQL("INSERT INTO FAVORITES (GUID) VALUES (?)", arrayOf("DOC-1")) }.close()
        // A second helper must not copy over the file, so the row inserted by the first survives
        // and the count is 1.
        UserSqlite(app).close()
        assertEquals(1L, withDatabase("fz_gvard_user.db") { it.compileStatement("SELECT COUNT(*) FROM FAVORITES").simpleQueryForLong() })
    }
}
