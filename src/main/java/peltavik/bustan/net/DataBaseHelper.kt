package peltavik.bustan.net

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Environment

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Singleton class used to
 * manage operations with database
 */
class DataBaseHelper private constructor(context: Context?) :
    SQLiteOpenHelper(context, DB_NAME, null, 1) {
    @JvmField
    var myDataBase: SQLiteDatabase? = null
    private val myContext: Context?

    init {
        // Without a context, the path falls back to this package's default data directory.
        DB_PATH = if (context != null) context.applicationInfo.dataDir + "/databases/"
        else Environment.getDataDirectory().toString() + "/data/peltavik.bustan.net/databases/"
        myContext = context
    }

    /**
     * Method used to
     * verify if database exists, but
     * if it doesn't copy it from assets
     */
    @Throws(IOException::class)
    fun createDataBase() {
        val myPath = DB_PATH + DB_NAME
        val f = File(myPath)
        // A directory at the database path also triggers a fresh copy.
        if (!f.exists() || f.isDirectory) {
            // Every block locks the same interned "lockdb" literal, so these sections exclude one
            // another across the process.
            synchronized("lockdb") {
                // Opening through SQLiteOpenHelper creates the databases folder, so the
                // FileOutputStream below has somewhere to write. The copy then replaces the file.
                readableDatabase.close()
                try {
                    copyDataBase()
                } catch (e: IOException) {
                    // Callers get an unchecked RuntimeException here, not the declared
                    // IOException.
                    throw RuntimeException(e)
                }
            }
        }
    }

    /**
     * Method used to copy database file from assets to
     * application database folder.
     *
     * @throws IOException Thrown if something fails
     */
    @Throws(IOException::class)
    private fun copyDataBase() {
        val myInput: InputStream

        myInput = myContext!!.assets.open(DB_NAME)

        val myPath = DB_PATH + DB_NAME
        val myOutput: OutputStream = FileOutputStream(myPath)

        val buffer = ByteArray(1024)
        var length: Int
        // read() returns -1 at end of stream, which ends the loop.
        while ((myInput.read(buffer).also { length = it }) > 0) {
            myOutput.write(buffer, 0, length)
        }

        myOutput.flush()
        myOutput.close()
        myInput.close()
    }

    /**
     * Method used to open
     * database for writing operations
     */
    @Throws(SQLException::class)
    fun openDataBase() {
        val myPath = DB_PATH + DB_NAME
        // Drops any earlier handle, so myDataBase is the only open connection.
        close()
        synchronized("lockdb") {
            myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE)
        }
    }

    /**
     * Method used to return
     * version number of database
     *
     * @return Returns database version
     */
    fun checkDatabaseVersion(): Int {
        var d = 0
        synchronized("lockdb") {
            if (myDataBase != null) {
                val c: Cursor = myDataBase!!.query(
                    "settings", null,
                    null, null, null, null, null
                )
                c.moveToFirst()

                // Reads column index 6 of the first settings row, so it depends on the asset
                // table's column order and needs at least one row.
                d = c.getInt(6)
                c.close()
            }
        }
        return d
    }

    /**
     * Method used to
     * update a column of the settings row
     *
     * @param dbField  Database field to update
     * @param newValue New value to store
     */
    fun updateSettings(dbField: String?, newValue: String?) {
        val values = ContentValues()
        values.put(dbField, newValue)
        synchronized("lockdb") {
            try {
                // Opens and closes around each update, so myDataBase is closed and null afterwards
                // even if it was open before.
                openDataBase()
                if (myDataBase != null) {
                    val whereClause = "_id=?"
                    // The settings row is the one with _id 0.
                    val whereArgs = arrayOf("0")
                    myDataBase!!.update("settings", values, whereClause, whereArgs)
                }
            } finally {
                close()
            }
        }
    }

    /**
     * Method used to
     * close database
     */
    override fun close() {
        synchronized("lockdb") {
            if (myDataBase != null) myDataBase!!.close()
            myDataBase = null

            super.close()
        }
    }

    /**
     * Start a transaction that is using synchronization
     */
    fun beginTransaction() {
        synchronized("lockdb") {
            if (myDataBase != null) myDataBase!!.beginTransaction()
        }
    }

    /**
     * End a transaction that is using synchronization
     */
    fun endTransaction() {
        synchronized("lockdb") {
            if (myDataBase != null) {
                // Every end is marked successful, so the transaction always commits.
                myDataBase!!.setTransactionSuccessful()
                myDataBase!!.endTransaction()
            }
        }
    }

    // The database is copied from assets, so there is nothing to create or upgrade here
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        private var DB_PATH = ""
        private const val DB_NAME = "weightDB1.sqlite"
        private var mInstance: DataBaseHelper? = null

        /**
         * Holds the application context, so no activity is retained by the singleton.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(ctx: Context): DataBaseHelper? {
            if (mInstance == null) {
                mInstance = DataBaseHelper(ctx.applicationContext)
            }
            return mInstance
        }
    }
}
