package ru.elretro.app

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/** Ответ из шторки — прямиком на сервер; при удаче гасим и уведомление, и память пачки;
 *  иначе на его месте показываем, что ответ не отправлен. */
class ReplyReceiver : BroadcastReceiver() {
    companion object { const val KEY = "reply" }
    override fun onReceive(context: Context, intent: Intent) {
        // A missing or blank reply becomes an empty string, which is dropped below.
        val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY)
            ?.toString()?.trim() ?: ""; val chat = intent.getStringExtra("chat") ?: return
        val token = PushService.prefs(context).getString("device", null) ?: return
        if (text.isEmpty()) return
        // goAsync keeps the broadcast alive while the request runs off the main thread.
        // pending.finish() at the end releases it.
        val pending = goAsync()
        Thread {
            val ok = runCatching {
                val h = URL("${PushService.SERVER}/api/v1/push/device/reply")
                    .openConnection() as HttpURLConnection
                h.requestMethod = "POST"; h.doOutput = true
                // A stalled server must fail in time: both waits stay under the 10 s a broadcast may run.
                h.connectTimeout = 4000; h.readTimeout = 5000
                h.setRequestProperty("Content-Type", "application/json")
                h.setRequestProperty("X-Device-Token", token)
                h.outputStream.use { it.write(JSONObject().put("chat", chat).put("text", text)
                    .toString().toByteArray()) }
                // Only a 2xx status counts as sent.
                val code = h.responseCode; h.disconnect(); code in 200..299
            }.getOrDefault(false)
            val nm = context.getSystemService(NotificationManager::class.java)
            if (ok) {
                // This removes the notification the reply was typed in.
                nm.cancel(intent.getIntExtra("nid", 0))
                // If the service is not running in this process, the batch memory is left as is.
                PushService.instance?.forget(intent.getStringExtra("key") ?: "")
            } else {
                // сообщаем о неудаче, а не молчим
                nm.notify(intent.getIntExtra("nid", 0), Notification.Builder(context, PushService.CH_MSG)
                    .setSmallIcon(R.drawable.ic_stat).setContentTitle("Не отправлено")
                    .setContentText("Нет связи — откройте Импульс и отправьте ещё раз")
                    .setAutoCancel(true).build())
            }
            pending.finish()
        }.start()
    }
}
