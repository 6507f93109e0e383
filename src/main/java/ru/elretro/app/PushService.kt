/*
 * Keeps a foreground service running that long-polls the server with the stored device token and
 * turns each returned item into a notification. onStartCommand creates both channels, posts the
 * status notification and starts one polling thread, which runs until running is cleared, the
 * token is gone or the server answers 401, and then stops the service. Chat items from one url
 * fold into one inbox-style notification through lines and counts; each other item gets its own.
 * The poller thread and ReplyReceiver (via instance and forget) both touch these maps, so every
 * access goes through synchronized methods, and all message notifications share one group
 * summarised under id 0.
 */
package ru.elretro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.IBinder
import java.net.URL
import kotlin.collections.ArrayDeque

import org.json.JSONObject

/** Постоянная служба переднего плана: держит ожидание новых событий на сервере
 *  и показывает их уведомлениями; клик ведёт по url события. */
class PushService : Service() {
    companion object {
        const val CH_SERVICE = "service"
        const val CH_MSG = "messages"
        const val GROUP = "chats"
        /** Адрес сервера ERP; системное свойство impulse.server направляет приложение на другой (стенд). */
        val SERVER: String get() = System.getProperty("impulse.server", "https://app.company.example")
        /**
         * Set in onStartCommand so ReplyReceiver, on another thread, can reach the running service
         * and clear a chat batch.
         */
        @Volatile var instance: PushService? = null
        fun prefs(c: Context) = c.getSharedPreferences("impulse", Context.MODE_PRIVATE)
        fun start(c: Context) {
            // Without a device token there is nothing to poll, so the service is not started.
            if (prefs(c).getString("device", null) == null) return
            // запуск службы переднего плана может быть запрещён — падать нельзя
            runCatching { c.startForegroundService(Intent(c, PushService::class.java)) }
        }
        /** отзыв сессии на сервере: токен уходит заголовком, тело не нужно */
        fun dropOnServer(token: String) {
            Thread {
                runCatching {
                    val h = URL("$SERVER/api/v1/push/device")
                        .openConnection() as java.net.HttpURLConnection
                    h.requestMethod = "DELETE"; h.setRequestProperty("X-Device-Token", token)
                    h.connectTimeout = 4000; h.readTimeout = 5000
                    // Reading responseCode is what actually sends the DELETE; its value is ignored
                    // and failures are swallowed.
                    h.responseCode
                }
            }.start()
        }
    }

    /**
     * Guards against a second polling thread when onStartCommand runs again, and lets onDestroy
     * end the loop at its next check.
     */
    @Volatile private var running = false
    // группа по чату: пачка сообщений — одно уведомление со списком, а не стопка оповещений.
    // ключ — url (для прочего к нему добавляется время).
    private val lines = HashMap<String, ArrayDeque<String>>()
    /**
     * Messages received per key, including those no longer kept in lines; it drives the "(N)"
     * title and the "ещё" summary.
     */
    private val counts = HashMap<String, Int>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_SERVICE, "Связь с сервером",
                NotificationManager.IMPORTANCE_MIN))
        nm.createNotificationChannel(
            NotificationChannel(CH_MSG, "Сообщения и задачи",
                NotificationManager.IMPORTANCE_HIGH))
        val note = Notification.Builder(this, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle("Импульс на связи")
            .setContentIntent(open("/"))
            .build()
        // A service started with startForegroundService must call startForeground promptly or the
        // system stops it.
        startForeground(1, note, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        instance = this
        if (!running) { running = true; Thread(::loop, "push").start() }
        // Asks the system to recreate the service after killing it, which restarts the loop
        // through this method.
        return START_STICKY
    }
    override fun onBind(i: Intent?) = null
    override fun onDestroy() { running = false; super.onDestroy() }

    private fun loop() {
        // After each failure the wait doubles up to a 60 s cap: 2, 4, 8, 16, 32, then 60 s, and
        // every later failure waits 60 s; a 200 resets it to 2 s.
        var backoff = 2000L
        while (running) {
            // The token is reread every cycle, so removing it from prefs ends the loop after the
            // current request.
            val token = prefs(this).getString("device", null) ?: break
            var h: java.net.HttpURLConnection? = null
            try {
                h = URL("$SERVER/api/v1/push/device/wait")
                    .openConnection() as java.net.HttpURLConnection
                h.setRequestProperty("X-Device-Token", token)
                h.setRequestProperty("X-App-Read", "1")
                h.connectTimeout = 15000; h.readTimeout = 40000
                val code = h.responseCode
                if (code == 200) {
                    // A body without an items array, or malformed JSON, throws and is handled like
                    // a network failure.
                    val arr = JSONObject(h.inputStream.bufferedReader().readText())
                        .getJSONArray("items")
                    for (i in 0 until arr.length()) show(arr.getJSONObject(i))
                    backoff = 2000L
                } else if (code == 401) {
                    prefs(this).edit().remove("device").apply(); break // сессию отозвали
                } else {
                    Thread.sleep(backoff); backoff = minOf(backoff * 2, 60000)
                }
            } catch (e: Exception) {
                // Sleep can throw InterruptedException inside the catch; runCatching keeps the
                // loop going.
                runCatching { Thread.sleep(backoff) }
                backoff = minOf(backoff * 2, 60000)
            } finally { h?.disconnect() } // every cycle releases its connection, 401 and failures too
        }
        // Reached on a missing token, a 401 or a cleared running flag.
        stopSelf()
    }

    private fun open(url: String): PendingIntent {
        val i = Intent(this, MainActivity::class.java)
            .setData(Uri.parse(SERVER + url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The url's hash as request code keeps PendingIntents for different urls apart;
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        return PendingIntent.getActivity(this, url.hashCode(), i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    @Synchronized private fun show(n: JSONObject) {
        // прочитано — гасим накопленное по url
        if (n.optString("kind") == "read") { dismiss(n.optString("url", "")); return }
        val url = n.optString("url", "/")
        val title = n.optString("title", "Импульс ERP")
        val body = n.optString("body")
        val isChat = n.optString("kind") == "chat"
        // сообщения одного чата сворачиваются в одно уведомление со списком; прочее — новое
        val key = if (isChat) url else (url + System.nanoTime())
        val lines = lines.getOrPut(key) { ArrayDeque() }
        // With seven chat messages lines holds the last five, total is 7, the title reads "title
        // (7)" and the summary "ещё 2".
        lines.addLast(body); while (lines.size > 5) lines.removeFirst() // показываются последние пять
        counts[key] = (counts[key] ?: 0) + 1
        val total = counts[key]!!
        val style = Notification.InboxStyle()
        lines.forEach(style::addLine)
        if (total > lines.size) style.setSummaryText("ещё ${total - lines.size}")
        val nm = getSystemService(NotificationManager::class.java)
        val b = Notification.Builder(this, CH_MSG)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(if (total > 1) "$title ($total)" else title)
            .setContentText(body)
            .setStyle(if (total > 1) style else Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true).setGroup(GROUP)
            .setContentIntent(open(url))
            .setNumber(n.optInt("badge")) // счётчик на иконке (лаунчеры, где умеют)
        // быстрый ответ — только если в url указан чат; ввод уходит в ReplyReceiver
        val chat = Uri.parse("https://x$url").getQueryParameter("chat")
        // Prefixing a dummy scheme and host lets Uri parse a relative url's query:
        // "/erp/chat?chat=42" yields "42". The broadcast must be mutable so the system can add the
        // typed reply; nid and key let the receiver cancel this notification and forget its batch.
        if (chat != null) {
            val input = RemoteInput.Builder(ReplyReceiver.KEY).setLabel("Ответить…").build()
            val pi = PendingIntent.getBroadcast(this, key.hashCode(),
                Intent(this, ReplyReceiver::class.java)
                    .putExtra("chat", chat).putExtra("nid", key.hashCode()).putExtra("key", key),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(Notification.Action.Builder(null, "Ответить", pi)
                .addRemoteInput(input).build())
        }
        // The notification id is key.hashCode(), so a new chat message replaces the earlier one;
        // the group summary uses the fixed id 0.
        nm.notify(key.hashCode(), b.build())
        // одна сводка на всю группу уведомлений
        nm.notify(0, Notification.Builder(this, CH_MSG)
            .setSmallIcon(R.drawable.ic_stat).setGroup(GROUP)
            .setGroupSummary(true).setAutoCancel(true).build())
    }

    @Synchronized private fun dismiss(url: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Matches only a chat notification, whose key is the bare url; other items carry a time
        // suffix in their key.
        nm.cancel(url.hashCode())
        forget(url)
        // сводку убираем, когда в группе не осталось уведомлений
        val stack = nm.activeNotifications.any {
            // Id 0 is the summary itself; the status notification lives on CH_SERVICE and is
            // excluded by the channel check.
            it.id != 0 && it.notification.channelId == CH_MSG
        }
        if (!stack) nm.cancel(0)
    }

    @Synchronized fun reset() { lines.clear(); counts.clear() }
    /**
     * After this the next message for the key starts again at a count of 1.
     */
    @Synchronized fun forget(key: String) { lines.remove(key); counts.remove(key) }
}
