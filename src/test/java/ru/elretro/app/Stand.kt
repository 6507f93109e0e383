package ru.elretro.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.elretro.app.stub.ErpStub

// Helpers shared by the tests: starting the app the way Android does and reading what it shows.
val app get() = RuntimeEnvironment.getApplication()

/** The stand-in server with one fresh device, the app pointed at it. */
fun stand(): Pair<ErpStub, String> {
    val stub = ErpStub(); val token = "t" + System.nanoTime()
    stub.device(token)
    System.setProperty("impulse.server", stub.url)
    return stub to token
}

fun launch(i: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, i.setClass(app, MainActivity::class.java)).setup().get()

/** Creates and starts the service that the app asked for, as Android does after PushService.start. */
fun startPush(): PushService =
    Robolectric.buildService(PushService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

fun content(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)
fun web(a: MainActivity) = content(a).getChildAt(0) as WebView
fun loaded(a: MainActivity) = shadowOf(web(a)).lastLoadedUrl
fun bridge(a: MainActivity) = shadowOf(web(a)).getJavascriptInterface("Impulse") as MainActivity.Bridge
fun pad(a: MainActivity) = content(a).getChildAt(1) as PinPad?
/** The pad's title and hint lines. */
fun padText(a: MainActivity, line: Int) = (pad(a)!!.getChildAt(line) as TextView).text.toString()

fun keys(a: MainActivity) = (pad(a)!!.getChildAt(4) as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }

/** Taps the pad's keys, then lets its 120 ms hand-over run. */
fun type(a: MainActivity, digits: String) {
    digits.forEach { k -> keys(a).first { it.text == k.toString() }.performClick() }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
}

/** Waits for work on the app's own threads: [tries] checks 50 ms apart, 5 s by default. */
fun await(what: String, tries: Int = 100, ok: () -> Boolean) {
    repeat(tries) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(50) }
    fail("не дождались: $what")
}
