/*
 * Hosts the ERP web app in a WebView and, whenever a PIN hash is stored, lays a PIN pad over it.
 * The page talks back through the "Impulse" JavaScript bridge: after sign-in it hands over a
 * device token, which is saved, push and the widget are refreshed, and the setup pad is shown if
 * no PIN exists yet. The preference keys "device", "pin_hash" and "pin_salt" come from
 * PushService's preferences and are shared by lock, forgot and the bridge. Files the page offers
 * go to the system DownloadManager, with a completion receiver chosen by MIME type.
 */
package ru.elretro.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricPrompt
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

/** Главный экран: веб-приложение ERP в WebView, поверх него — PIN-экран. */
class MainActivity : Activity() {
    /**
     * Assigned first in onCreate; onNewIntent, forgot and the bridge all load pages into it
     * afterwards.
     */
    private lateinit var web: WebView
    /**
     * The pad currently shown over the page, or null; show and unlock keep this field and the view
     * tree in step.
     */
    private var pad: PinPad? = null

    /**
     * Taken from PushService so the activity and the service read and write the same token and PIN
     * keys.
     */
    fun prefs() = PushService.prefs(this)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        web = WebView(this)
        // JavaScript is required for the bridge calls, and DOM storage lets the page keep local
        // state.
        web.settings.javaScriptEnabled = true; web.settings.domStorageEnabled = true
        // A client of its own keeps every link inside the web view instead of a browser.
        web.webViewClient = WebViewClient()
        // Tests look the bridge up by this same name, so renaming it breaks both the page and the
        // tests.
        web.addJavascriptInterface(Bridge(), "Impulse")
        web.setDownloadListener { url, _, disposition, mime, _ -> download(url, disposition, mime) }
        setContentView(web)
        // A VIEW intent with a page URL opens that page; the launcher intent carries no data, so
        // the server's root page loads.
        web.loadUrl(intent.dataString ?: "${PushService.SERVER}/")
        PushService.start(this)
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // The pad is added on top after the page starts loading, so the page keeps loading
        // underneath while locked.
        if (prefs().contains("pin_hash")) lock()
    }

    // singleTask: a notification, widget or shortcut tap while the app runs lands here.
    override fun onNewIntent(i: Intent) { super.onNewIntent(i); i.dataString?.let(web::loadUrl) }

    /** Убирает PIN-экран, если он показан. */
    fun unlock() { pad?.let { (it.parent as ViewGroup).removeView(it) }; pad = null }

    /**
     * unlock runs first, so at most one pad is ever attached; it becomes the second child of the
     * content view, above the WebView.
     */
    private fun show(p: PinPad) { unlock(); pad = p; addContentView(p, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }

    private fun lock() {
        // Each entered PIN is hashed with the stored salt and compared to the stored hash; a
        // mismatch leaves the pad up with an error line.
        show(PinPad(this, "Введите код", finger(), ::forgot) { pin ->
            if (PinPad.hash(pin, prefs().getString("pin_salt", "")!!) == prefs().getString("pin_hash", null)) unlock()
            else pad?.say(error = "Неверный код")
        })
    }

    /**
     * Ref boxes let the setup step read the first entry and reach the pad object, which is only
     * created after the step itself.
     */
    private fun setup() {
        val first = Ref.ObjectRef<String>().apply { element = "" }
        val padRef = Ref.ObjectRef<PinPad>()
        padRef.element = PinPad(this, "Придумайте код из 4 цифр", null, null, PinSetupStep(first, padRef, this, UnlockAction(this)))
        show(padRef.element)
    }

    /** Кнопка ☝ — только там, где есть надёжная биометрия (проверка с API 30). */
    private fun finger(): (() -> Unit)? {
        // Returns null below API 30 or when strong biometrics cannot authenticate, so the pad
        // shows no fingerprint key; weak-only sensors get none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || getSystemService(BiometricManager::class.java)
                .canAuthenticate(BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) return null
        return {
            // The negative button only closes the prompt, leaving the pad up for typed PIN entry.
            BiometricPrompt.Builder(this).setTitle("Вход в Импульс ERP")
                .setNegativeButton("Ввести код", mainExecutor) { _, _ -> }.build()
                .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                    // Success unlocks with the same UnlockAction that PIN setup uses; failures
                    // leave the pad in place.
                    override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = UnlockAction(this@MainActivity)()
                })
        }
    }

    /** «Забыли код?»: выход из учётной записи, затем вход заново. */
    private fun forgot() {
        // The token is read before the keys are removed below, otherwise there would be nothing to
        // revoke on the server.
        prefs().getString("device", null)?.let(PushService::dropOnServer)
        prefs().edit().remove("device").remove("pin_hash").remove("pin_salt").apply()
        PushService.instance?.reset()
        // Refreshed after the token is removed, so the widget sees the signed-out state.
        TasksWidget.refresh(this)
        // With pin_hash gone, the next device() call from the page shows the setup pad again.
        unlock(); web.loadUrl("${PushService.SERVER}/")
    }

    private fun download(url: String, disposition: String?, mime: String?) {
        val dm = getSystemService(DownloadManager::class.java)
        // The file name is guessed from the URL, Content-Disposition and MIME type; for example,
        // attachment; filename="act.pdf" saves act.pdf in public Downloads.
        val id = dm.enqueue(DownloadManager.Request(Uri.parse(url)).setMimeType(mime)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, disposition, mime))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED))
        // An APK goes to DownloadReceiver and anything else to FetchFileReceiver; both get the id
        // so that only their own completion broadcast acts.
        val r = if (mime == "application/vnd.android.package-archive") DownloadReceiver(id, this, dm) else FetchFileReceiver(id, this, dm)
        // The download service is another app, so the receiver must be exported.
        registerReceiver(r, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED)
    }

    /** Мост для страницы: window.Impulse. Вызывается не из главного потока. */
    inner class Bridge {
        /** Вход выполнен: страница передаёт токен устройства. */
        @JavascriptInterface fun device(token: String) = runOnUiThread {
            // The token is written before push starts, so the service can already read it.
            prefs().edit().putString("device", token).apply()
            PushService.start(this@MainActivity)
            TasksWidget.refresh(this@MainActivity)
            // Setup is offered only when no PIN exists, so a later sign-in keeps the PIN that is
            // already set.
            if (!prefs().contains("pin_hash")) setup()
        }

        /** Доступные пути вывода звука, JSON-массивом имён. */
        @JavascriptInterface fun audioRoutes(): String =
            getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull {
                // Wired headset and headphones both map to "wired", and SCO and A2DP both to
                // "bluetooth"; other types such as USB become null and are dropped.
                when (it.type) {
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
                    // distinct keeps the first-seen order; earpiece, speaker, headphones, headset,
                    // A2DP and USB give ["earpiece","speaker","wired","bluetooth"].
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
                    else -> null
                }
            }.distinct().joinToString(",", "[", "]", transform = AudioRoutesQuoter)
    }
}
