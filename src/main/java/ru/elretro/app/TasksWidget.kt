/*
 * Fills every placed copy of the task widget with up to five tasks fetched with the device token
 * on a background thread. onUpdate and direct callers of refresh share one path: one request, one
 * RemoteViews built for all widget ids, a header chosen from token, connection and count, and five
 * fixed rows.
 */
package ru.elretro.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray

/** Виджет «Мои задачи»: до пяти задач, просрочка — красным. Берёт их тем же
 *  токеном /push/device/tasks — отдельной авторизации виджету не нужно. */
class TasksWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) = refresh(context)

    companion object {
        // Five row views; rows past the last task are blanked, and tasks past the fifth are
        // counted in the header but not listed.
        private val LINES = intArrayOf(R.id.t0, R.id.t1, R.id.t2, R.id.t3, R.id.t4)
        fun refresh(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, TasksWidget::class.java))
            // No placed widget means no request.
            if (ids.isEmpty()) return
            Thread {
                val token = PushService.prefs(context).getString("device", null)
                // Any failure, including an HTTP error status whose inputStream throws or a
                // non-array body, leaves tasks null.
                val tasks = runCatching {
                    val h = URL("${PushService.SERVER}/api/v1/push/device/tasks")
                        .openConnection() as HttpURLConnection
                    h.setRequestProperty("X-Device-Token", token ?: "")
                    h.connectTimeout = 10000; h.readTimeout = 15000
                    JSONArray(h.inputStream.bufferedReader().readText())
                }.getOrNull()
                val v = RemoteViews(context.packageName, R.layout.tasks_widget)
                val open = Intent(context, MainActivity::class.java)
                    .setData(Uri.parse("${PushService.SERVER}/erp/tasks"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                v.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(context, 7, open,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                // Checks run in order, so a missing token wins over a failed fetch; eight tasks
                // give "Мои задачи · 8".
                v.setTextViewText(R.id.head, when {
                    token == null -> "Мои задачи · войдите в приложение"
                    tasks == null -> "Мои задачи · нет связи"
                    tasks.length() == 0 -> "Мои задачи · всё сделано"
                    else -> "Мои задачи · ${tasks.length()}"
                })
                LINES.forEachIndexed { i, id ->
                    val t = tasks?.optJSONObject(i)
                    if (t == null) v.setTextViewText(id, "")
                    else {
                        val due = t.optString("due")
                        // A task with due "12.03" and title "Отчёт" reads "12.03 · Отчёт"; a blank
                        // due shows only the title.
                        v.setTextViewText(id, (if (due.isBlank()) "" else "$due · ") + t.optString("title"))
                        v.setTextColor(id, Color.parseColor(if (t.optBoolean("late")) "#ff7a6e" else "#e6e8ee"))
                    }
                }
                // One RemoteViews is applied to every widget id at once.
                mgr.updateAppWidget(ids, v)
            }.start()
        }
    }
}
