/*
 * Opens one finished download with the MIME type DownloadManager reports for it. The receiver
 * removes itself after its own id arrives, and runCatching swallows any failure to start an
 * activity.
 */
package ru.elretro.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Скачанный файл → открыть тем, что назначено для его MIME-типа; ошибки открытия игнорируются. */
class FetchFileReceiver(
    private val id: Long,
    private val activity: MainActivity,
    private val dm: DownloadManager,
) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return
        activity.unregisterReceiver(this)
        // A null URI, as for a download that did not succeed, ends handling silently; the receiver
        // is already unregistered by then.
        val uri = dm.getUriForDownloadedFile(id) ?: return
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, dm.getMimeTypeForDownloadedFile(id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }
}
