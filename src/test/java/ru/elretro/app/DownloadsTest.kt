/*
 * Exercises the activity's download listener, the audioRoutes bridge call and the launcher
 * shortcuts under Robolectric. MimeShadow answers the MIME query from the stored request, because
 * Robolectric's rows lack that column. The download helper first fires a completion broadcast for
 * a foreign id and then one for the real id, and returns whatever activity the app started. The
 * shortcut test parses R.xml.shortcuts and launches each intent to see which page loads.
 */
package ru.elretro.app

import android.app.DownloadManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDownloadManager
import org.xmlpull.v1.XmlPullParser

/** Загрузки и обновления со страницы, пути звука, ярлыки. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadsTest.MimeShadow::class])
class DownloadsTest {
    /** Robolectric's download rows have no MIME column: answered from the request. */
    @Implements(DownloadManager::class)
    class MimeShadow : ShadowDownloadManager() {
        /**
         * Returns the MIME type that the app passed to setMimeType for that request id.
         */
        @Implementation fun getMimeTypeForDownloadedFile(id: Long) = shadowOf(getRequest(id)).mimeType.toString()
    }

    /** The page offers a file; the download manager finishes it; returns what the app opened. */
    private fun download(mime: String, name: String): Intent? {
        // Activities started during launch are cleared, so only what the completion broadcast
        // opens is checked.
        val a = launch(); shadowOf(app).clearNextStartedActivities()
        // Only url, disposition and mime reach MainActivity.download; the empty user agent and the
        // length of 10 are ignored.
        shadowOf(web(a)).downloadListener.onDownloadStart("https://app.company.example/files/1", "", "attachment; filename=\"$name\"", mime, 10)
        val dm = app.getSystemService(DownloadManager::class.java)
        // The test relies on the first request enqueued in a fresh shadow DownloadManager getting
        // id 0.
        val id = 0L; val request = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals(name, request.destination.lastPathSegment)
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // Drains the main looper after broadcasting, so the registered receiver has run before the
        // next check.
        val done = { n: Long -> app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, n)); shadowOf(android.os.Looper.getMainLooper()).idle() }
        done(id + 1)
        // A completion for id 1 must open nothing, because each receiver reacts only to its own
        // id.
        assertNull(shadowOf(app).peekNextStartedActivity())
        done(id)
        return shadowOf(app).nextStartedActivity
    }

    @Test fun offeredPdfOpensOnceDownloaded() {
        val i = download("application/pdf", "act.pdf")!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/pdf", i.type)
        // The content URI ends in the download id, here 0.
        assertEquals(Uri.parse("content://downloads/all_downloads/0"), i.data)
    }

    @Test fun offeredApkOpensInstaller() {
        // For an APK, only the type of the started intent is checked.
        assertEquals("application/vnd.android.package-archive", download("application/vnd.android.package-archive", "impulse.apk")!!.type)
    }

    @Test fun audioRoutesListsEachOutputKindOnce() {
        val am = shadowOf(app.getSystemService(AudioManager::class.java))
        // USB is included to show that unmapped kinds vanish, and headphones plus headset to show
        // that they fold into one "wired".
        am.setOutputDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_USB_DEVICE).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        assertEquals("""["earpiece","speaker","wired","bluetooth"]""", bridge(launch()).audioRoutes())
    }

    @Test fun shortcutsOpenTheirPages() {
        val p = app.resources.getXml(R.xml.shortcuts); val urls = ArrayList<String>()
        // Only <intent> start tags are read, with attributes looked up in the Android namespace.
        while (p.next() != XmlPullParser.END_DOCUMENT) if (p.eventType == XmlPullParser.START_TAG && p.name == "intent") {
            val i = Intent(p.getAttributeValue(ANDROID, "action"), Uri.parse(p.getAttributeValue(ANDROID, "data")))
            assertEquals(MainActivity::class.java.name, p.getAttributeValue(ANDROID, "targetClass"))
            // Each shortcut launches a fresh activity, so the collected URLs follow the order of
            // the XML.
            urls += loaded(launch(i))
        }
        assertEquals(listOf("tasks", "objects", "messenger").map { "https://app.company.example/erp/$it" }, urls)
    }

    /**
     * Namespace URI for Android attributes, needed by getAttributeValue.
     */
    private companion object { const val ANDROID = "http://schemas.android.com/apk/res/android" }
}
