/*
 * Installs the bundled user database from the assets on first use and otherwise keeps the existing
 * file. On construction it copies the asset only when the file is missing or lacks the FAVORITES
 * table. onUpgrade does nothing, so stored data is not replaced by a later change of DB_VERSION.
 */
package belvarel.vitaly.zakongvardiya.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class UserSqlite(private val mContext: Context) :
    SQLiteOpenHelper(mContext, DB_NAME, null, DB_VERSION) {

    init {
        // There is no version-driven copy here, so a file that already holds FAVORITES is left as
        // it is.
        if (!checkDatabase())
            copyDatabase()
    }

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {}

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private fun copyDatabase() {
        try {
            // Opening first creates the file and folder that the asset is written over; it is
            // closed again so that no open connection holds the old file.
            readableDatabase.close()
            copyDatabase(mContext.getDatabasePath(DB_NAME))
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка копирования файла базы данных - $DB_NAME", e)
        }
    }

    /**
     * Short-circuits on a missing file, so checkCorrect does not open, and thereby create, an
     * empty database.
     */
    private fun checkDatabase(): Boolean = mContext.getDatabasePath(DB_NAME).exists() && checkCorrect()

    /**
     * Returns true only when a FAVORITES table is present. An empty sqlite_master or any exception
     * gives false.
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
            Log.e(TAG, "checkCorrect", e)
        }
        return false
    }

    @Throws(IOException::class)
    private fun copyDatabase(dbFile: File) {
        // Streams the asset in 1024-byte chunks. The use blocks close both streams even when a
        // read or write throws, and the exception then reaches the caller's log.
        mContext.assets.open(DB_NAME).use { input ->
            FileOutputStream(dbFile).use { os ->
                val buffer = ByteArray(1024)
                var length: Int
                while (input.read(buffer).also { length = it } > 0) {
                    os.write(buffer, 0, length)
                }
                os.flush()
            }
        }
    }

    companion object {

        private const val DB_VERSION = 1
        private const val DB_NAME = "fz_gvard_user.db"
        private const val CHECK_TABLE = "FAVORITES"

        private const val TAG = "ZKUPK"
    }

}
