/*
 * Stand-in for androidx.core's FileProvider, which no registry here serves: it maps files under the
 * cache-path roots of the provider's android.support.FILE_PROVIDER_PATHS meta-data to content URIs
 * and opens them read-only.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val root = roots(context!!, uri.authority!!).getValue(uri.pathSegments[0])
        // The real FileProvider opens the file in the requested mode, but this stub always opens
        // it read-only.
        return ParcelFileDescriptor.open(File(root, uri.pathSegments.drop(1).joinToString("/")), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    /**
     * The real class returns a MIME type from the file's extension, but here it is always null.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, root) in roots(context, authority)) {
                if (path.startsWith(root.path + "/")) return Uri.Builder().scheme("content").authority(authority)
                    .appendPath(name).appendEncodedPath(Uri.encode(path.substring(root.path.length + 1), "/")).build()
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)!!
                .loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
            val out = LinkedHashMap<String, File>()
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                // Only cache-path roots are read here, while the real class also maps files-path,
                // external-path and other root kinds.
                if (xml.eventType == XmlPullParser.START_TAG && xml.name == "cache-path") {
                    out[xml.getAttributeValue(null, "name")] = File(context.cacheDir, xml.getAttributeValue(null, "path") ?: "").canonicalFile
                }
            }
            return out
        }
    }
}
