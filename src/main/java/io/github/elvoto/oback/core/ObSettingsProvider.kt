/*
 * Serves the module's stored preferences to other processes as a read-only cursor with columns k
 * and v, where each value goes through ObConfig.toInt. The last path segment selects one key or,
 * when it is empty or ObConfig.KEY_ALL, every key; insert, update and delete change nothing.
 */
package io.github.elvoto.oback.core

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class ObSettingsProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val ctx = context ?: return null
        // A failed preference read yields an empty cursor instead of an exception, and the
        // client's applyValues ignores an empty snapshot.
        val all = try { ObConfig.prefs(ctx).all } catch (t: Throwable) {
            ObLog.e("settings query failed: $uri", t); emptyMap<String, Any>()
        }
        val cursor = MatrixCursor(arrayOf("k", "v"))
        val key = uri.lastPathSegment.orEmpty()
        try {
            if (key.isEmpty() || key == ObConfig.KEY_ALL) {
                for ((k, v) in all) {
                    cursor.addRow(arrayOf<Any?>(k, ObConfig.toInt(v)))
                }
            } else {
                // An unknown key returns the cursor with no rows.
                val value = all[key] ?: return cursor
                cursor.addRow(arrayOf<Any?>(key, ObConfig.toInt(value)))
            }
        } catch (t: Throwable) {
            ObLog.e("settings rows failed: $uri", t)
        }
        return cursor
    }

    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.oback.settings"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0
}
