/*
 * Listens for download-completion broadcasts and handles only the one carrying its own id. It
 * unregisters itself, then opens the finished file with the APK package MIME type and grants the
 * handler read access.
 */
package ru.elretro.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Ждёт завершения нашей загрузки и открывает системный установщик. */
class DownloadReceiver(
    private val id: Long,
    private val activity: MainActivity,
    private val dm: DownloadManager,
) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Other downloads, or a broadcast with no id extra (read as -1), leave the receiver
        // registered.
        if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return
        activity.unregisterReceiver(this)
        val uri = dm.getUriForDownloadedFile(id) ?: return
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }
}
