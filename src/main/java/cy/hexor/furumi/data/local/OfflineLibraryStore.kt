package cy.hexor.furumi.data.local

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray

/**
 * Commits only when block returns normally. An exception rolls the transaction back and is
 * rethrown.
 */
private inline fun <T> SQLiteDatabase.transaction(block: SQLiteDatabase.() -> T): T {
    beginTransaction()
    try {
        val result = block()
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}

// Updates the row with the given key, inserting it when no row matched
private fun SQLiteDatabase.insertOrUpdate(table: String, keyColumn: String, key: Long, values: ContentValues) {
    // Tries the update first. The insert runs only when no row had this key.
    val updated = update(table, values, "$keyColumn = ?", arrayOf(key.toString()))
    if (updated == 0) {
        insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}

private fun List<Long>.toJsonArrayString(): String = JSONArray().apply {
    this@toJsonArrayString.forEach { put(it) }
}.toString()

/**
 * Null, blank or malformed JSON gives an empty list. Elements that are not numbers become 0, so
 * "[3,\"x\"]" gives [3, 0].
 */
private fun String?.longListFromJson(): List<Long> {
    if (isNullOrBlank()) return emptyList()
    return runCatching {
        JSONArray(this).let { array ->
            List(array.length()) { array.optLong(it) }
        }
    }.getOrDefault(emptyList())
}

private fun Boolean.toInt(): Int = if (this) 1 else 0

/**
 * The name-based getters below throw IllegalArgumentException when the column is absent from the
 * result.
 */
private fun Cursor.getColumnIndexOrThrowCached(name: String): Int = getColumnIndexOrThrow(name)
private fun Cursor.getString(name: String): String = getString(getColumnIndexOrThrowCached(name))
/**
 * Checks for SQL NULL before reading, so a null column returns null instead of a default.
 */
private fun Cursor.getStringOrNull(name: String): String? =
    getColumnIndexOrThrowCached(name).let { idx -> if (isNull(idx)) null else getString(idx) }

private fun Cursor.getLong(name: String): Long = getLong(getColumnIndexOrThrowCached(name))
private fun Cursor.getLongOrNull(name: String): Long? =
    getColumnIndexOrThrowCached(name).let { idx -> if (isNull(idx)) null else getLong(idx) }

private fun Cursor.getInt(name: String): Int = getInt(getColumnIndexOrThrowCached(name))
/**
 * Closes the cursor after block runs, even if block throws.
 */
private inline fun <T> Cursor.useCursor(block: (Cursor) -> T): T = use(block)
