/*
 * A ContentProvider used only for its onCreate, which the platform runs when it creates the
 * provider, to hand a context to Renlera and build its webview. A null context or any exception is
 * reported and makes onCreate return false instead of crashing. Every data operation throws
 * UnsupportedOperationException through unsupported.
 */
package app.renlera.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.annotation.Keep
import app.support.report

@Keep
class RenleraInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        try {
            val ctx = context
            if (ctx == null) {
                report("RenleraInitProvider", "context is null", null, 12)
                return false
            }
            // This can replay an earlier pluginInit, because Renlera keeps the channel and
            // identity from it.
            Renlera.initSdkWithContextOnly(ctx)
        } catch (e: Exception) {
            report("RenleraInitProvider", "unable to init sdk", e, 8)
            return false
        }
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = unsupported(null)

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor?  = unsupported(null)

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = unsupported(null)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = unsupported(null)

    override fun getType(uri: Uri): String? = unsupported(null)
}
