package ru.elretro.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.elretro.app.stub.ErpStub

/**
 * Команда запуска, не тест (обычный прогон тестов её не берёт): стенд сервера, затем приложение
 * в Robolectric, как его запускает Android. Печатает открытую страницу, PIN-экран и уведомления.
 * -Durl=… — открыть эту страницу; -Dtoken=… — страница передаёт этот токен после входа;
 * -Devent='{…}' — событие для устройства; -Dtasks='[…]' — его задачи; -Dseconds=… — сколько работать (20).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() = ErpStub().use { stub ->
        System.setProperty("impulse.server", stub.url)
        val a = System.getProperty("url")?.let { launch(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } ?: launch()
        println("Страница: ${loaded(a)}")
        System.getProperty("token")?.let { t ->
            stub.device(t, System.getProperty("tasks", "[]"))
            System.getProperty("event")?.let { stub.push(t, it) }
            bridge(a).device(t)
            startPush()
        }
        if (pad(a) != null) println("PIN-экран: ${padText(a, 1)}")
        val seen = HashSet<Notification>()
        val end = System.currentTimeMillis() + 1000 * System.getProperty("seconds", "20").toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { !it.isGroupSummary && seen.add(it) }.forEach {
                println("Уведомление: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${it.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}")
            }
            Thread.sleep(200)
        }
    }
}
