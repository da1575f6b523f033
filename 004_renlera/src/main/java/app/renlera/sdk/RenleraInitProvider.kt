/*
 * Uses the content provider lifecycle as a startup hook: onCreate hands the provider's context to
 * Renlera.initSdkWithContextOnly and reports any failure remotely instead of throwing, while the
 * data methods do nothing.
 */
package app.renlera.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.annotation.Keep
import app.renlera.util.RemoteLogger

/**
 * Initializes the sdk with the provider's context when the provider is created.
 */
@Suppress("unused")
@Keep
class RenleraInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        return try {
            // A null context is reported and treated as a failed creation rather than passed on to
            // setup.
            if (context == null) {
                RemoteLogger.logError("RenleraInitProvider", "context is null")
                return false
            }
            Renlera.initSdkWithContextOnly(context!!)
            true
        } catch (e: Exception) {
            RemoteLogger.logError("RenleraInitProvider", "unable to init sdk", e)
            false
        }
    }

    /**
     * The provider serves no data: insert, query, update, delete and getType all return null or
     * zero.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<String?>?,
        selection: String?,
        selectionArgs: Array<String?>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String?>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
