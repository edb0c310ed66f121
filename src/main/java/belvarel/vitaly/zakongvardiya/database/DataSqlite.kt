/*
 * Installs the bundled SQLite reference database from the app's assets before it is used. On
 * construction it checks that the file exists and holds the REVISION table, and copies the asset
 * over it if not. Opening the database inside that check can run onUpgrade. onUpgrade sets a flag
 * that forces a fresh copy when DB_VERSION rises, so the check must run before the flag is read.
 */
package belvarel.vitaly.zakongvardiya.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class DataSqlite(private val mContext: Context) :
    SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION) {

    /**
     * Set by onUpgrade during the open inside checkCorrect. It is declared above init so its
     * initialiser runs before init reads it.
     */
    private var needUpdate = false

    init {
        // checkDatabase runs first, so any onUpgrade it triggers has already set needUpdate. For
        // example, a stored version 11 against DB_VERSION 12 forces a copy even when REVISION
        // exists.
        if (!checkDatabase() || needUpdate)
            copyDatabase()
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {}

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (newVersion > oldVersion)
            needUpdate = true
    }

    private fun copyDatabase() {
        try {
            // Opening first makes the helper create the file and its folder; the asset is then
            // written over it, once the connection is closed again.
            readableDatabase.close()
            copyDatabase(mContext.getDatabasePath(DB_NAME))
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка копирования файла базы данных - $DB_NAME", e)
        } finally {
            // Cleared whether or not the copy succeeded, so a failed copy is only logged and is
            // not retried by this instance.
            if (needUpdate)
                needUpdate = false
        }
    }

    /**
     * exists() is tested first, so the open in checkCorrect cannot create an empty file for a
     * missing database.
     */
    private fun checkDatabase(): Boolean = mContext.getDatabasePath(DB_NAME).exists() && checkCorrect()

    /**
     * Collects table names from sqlite_master. Any error, such as a file that cannot be read as a
     * database, gives false and so triggers a copy.
     */
    private fun checkCorrect(): Boolean {
        try {
            val sqLiteDatabase = readableDatabase
            val cursor = sqLiteDatabase.rawQuery("SELECT * FROM sqlite_master where type='table'", arrayOf())
            val tables = ArrayList<String>()
            if (cursor.count > 0) {
                cursor.moveToFirst()
                do {
                    tables.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
                } while (cursor.moveToNext())
            }
            cursor.close()
            sqLiteDatabase.close()
            return tables.contains(CHECK_TABLE)
        } catch (e: Exception) {
            Log.e("ZKKOAP", "checkCorrect", e)
        }
        return false
    }

    @Throws(IOException::class)
    private fun copyDatabase(dbFile: File) {
        mContext.assets.open(DB_NAME).use { input ->
            FileOutputStream(dbFile).use { os ->
                val buffer = ByteArray(1024)
                var length: Int
                // read returns -1 at the end of the stream, which ends the loop.
                while (input.read(buffer).also { length = it } > 0) {
                    os.write(buffer, 0, length)
                }
                os.flush()
            }
        }
    }

    companion object {

        private const val DB_VERSION = 12
        private const val DB_NAME = "zakon_gvard.db"
        private const val CHECK_TABLE = "REVISION"

        private const val TAG = "ZKUPK"
    }

}
