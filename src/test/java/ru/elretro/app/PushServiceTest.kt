/*
 * Runs the real PushService against the ErpStub server. Events are queued on the server before
 * start, so the service's first wait returns them as one batch. The tests then read the
 * notifications, quick replies, token revocation and the tasks widget. Each notification is looked
 * up under its url's hashCode, and id 0 holds the group summary. JUnit builds a new instance per
 * test, so each test gets its own server and token from stand().
 */
package ru.elretro.app

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Уведомления, быстрый ответ и виджет — против стенда сервера. */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    /**
     * The chat parameter 7 is the key under which the stub stores replies.
     */
    private val chat = "/erp/messenger?chat=7"
    private val stand = stand()
    private val stub = stand.first
    private val token = stand.second
    private val nm = app.getSystemService(NotificationManager::class.java)

    @After fun down() = stub.close()

    /**
     * commit, so the token is already stored when the service starts.
     */
    private fun signIn(t: String = token) = PushService.prefs(app).edit().putString("device", t).commit()

    /**
     * PushService.start only asks for the service; startPush then creates it and runs its start
     * command.
     */
    private fun start(t: String = token): PushService { signIn(t); PushService.start(app); return startPush() }

    private fun event(kind: String, url: String, title: String = "Иван", body: String = "Привет") =
        stub.push(token, """{"kind":"$kind","url":"$url","title":"$title","body":"$body"}""")

    /**
     * Counts individual message notifications on the message channel and group, without the
     * summary.
     */
    private fun messages() = shadowOf(nm).allNotifications.filter { it.channelId == PushService.CH_MSG && it.group == PushService.GROUP && !it.isGroupSummary }
    /**
     * Notifications are posted under url.hashCode(), so a later event for the same url replaces
     * the earlier one.
     */
    private fun posted(url: String) = shadowOf(nm).getNotification(url.hashCode())
    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test fun chatEventShowsWithReplyAction() {
        event("chat", chat); start()
        await("уведомление") { posted(chat) != null }
        val n = posted(chat)
        assertEquals("Иван", title(n))
        assertEquals("Привет", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Ответить", n.actions.single().title)
    }

    @Test fun chatBatchFoldsIntoOneWithLastFiveLines() {
        // Eight messages to one chat fold into one notification titled "Иван (8)", listing the
        // last five bodies (m3 to m7) with "ещё 3" for the 8 − 5 earlier ones.
        repeat(8) { event("chat", chat, body = "m$it") }; start()
        await("пачка") { title(posted(chat)) == "Иван (8)" }
        val n = posted(chat)
        assertEquals(listOf("m3", "m4", "m5", "m6", "m7"), n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map(CharSequence::toString))
        assertEquals("ещё 3", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())
        assertEquals(1, messages().size)
    }

    @Test fun otherEventsEachGetTheirOwn() {
        // Unlike chat, two task events with the same url stay two notifications, and neither has a
        // reply action.
        event("task", "/erp/tasks/1", "Задача"); event("task", "/erp/tasks/1", "Задача"); start()
        await("два уведомления") { messages().size == 2 }
        assertTrue(messages().all { it.actions == null })
    }

    @Test fun readEventRemovesNotificationAndSummary() {
        event("chat", chat); start()
        // Waits for both the chat notification and the group summary at id 0.
        await("уведомление") { posted(chat) != null && shadowOf(nm).getNotification(0) != null }
        // A read event for that url removes both.
        stub.push(token, """{"kind":"read","url":"$chat"}""")
        await("прочитано") { posted(chat) == null && shadowOf(nm).getNotification(0) == null }
    }

    @Test fun unauthorizedDropsTokenAndEndsLoop() {
        // "revoked" is never registered with the stub, which answers 401; the service must clear
        // the stored token and stop itself.
        val s = start("revoked")
        await("выход") { PushService.prefs(app).getString("device", null) == null && shadowOf(s).isStoppedBySelf }
    }

    /** Types [text] into the notification's reply field and sends it. */
    private fun reply(n: Notification, text: String) {
        // Puts the text into the RemoteInput result under ReplyReceiver.KEY and fires the action's
        // PendingIntent as the system would.
        val a = n.actions.single(); val fill = Intent()
        RemoteInput.addResultsToIntent(a.remoteInputs, fill, Bundle().apply { putCharSequence(ReplyReceiver.KEY, text) })
        a.actionIntent.send(app, 0, fill)
    }

    @Test fun replyReachesServerAndCancelsNotification() {
        event("chat", chat); start()
        await("уведомление") { posted(chat) != null }
        // The reply is trimmed: " Иду " arrives as "Иду", and the notification is then cancelled.
        reply(posted(chat), " Иду ")
        await("ответ") { stub.replies(token, "7") == listOf("Иду") && posted(chat) == null }
    }

    @Test fun replyWithServerDownShowsNotSent() {
        event("chat", chat); start()
        await("уведомление") { posted(chat) != null }
        // With the stub closed the send fails, and the notification is replaced in place by one
        // titled "Не отправлено".
        stub.close(); reply(posted(chat), "Иду")
        await("не отправлено") { title(posted(chat)) == "Не отправлено" }
    }

    @Test fun replyToStalledServerShowsNotSent() {
        event("chat", chat); start()
        await("уведомление") { posted(chat) != null }
        // The server takes the connection and never answers.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use {
            // The property changes after the service has started, so the reply has to look up the
            // server address when it is sent.
            System.setProperty("impulse.server", "http://127.0.0.1:${it.localPort}")
            reply(posted(chat), "Иду")
            // 300 tries, about 15 s, leave room for the app's own send timeout to expire.
            await("не отправлено", 300) { title(posted(chat)) == "Не отправлено" }
        }
    }

    @Test fun blankReplySendsNothing() {
        event("chat", chat); start()
        await("уведомление") { posted(chat) != null }
        // An absence cannot be awaited, so a fixed pause gives any send time to happen.
        reply(posted(chat), "  "); Thread.sleep(300)
        assertTrue(stub.replies(token, "7").isEmpty())
        assertEquals("Иван", title(posted(chat)))
    }

    @Test fun widgetHeaderTellsState() {
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(TasksWidget::class.java, R.layout.tasks_widget)
        val head = { mgr.getViewFor(id).findViewById<TextView>(R.id.head).text.toString() }
        val update = { app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, TasksWidget::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))) }
        // Before any token is stored, the header asks the user to sign in.
        await("вход") { head() == "Мои задачи · войдите в приложение" }
        signIn(); update()
        // The stub's default task list [] yields "всё сделано".
        await("пусто") { head() == "Мои задачи · всё сделано" }
        // With the server gone, the next update shows "нет связи".
        stub.close(); update()
        await("нет связи") { head() == "Мои задачи · нет связи" }
    }

    @Test fun widgetListsFiveTasksLateInRed() {
        val tasks = (1..6).joinToString(",", "[", "]") { """{"title":"Задача $it","due":"0$it.12","late":${it == 2}}""" }
        // Task 3's due date is blanked to show that a line without a date has no "date · " prefix.
        stub.device(token, tasks.replace("\"due\":\"03.12\"", "\"due\":\"\""))
        signIn()
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val v = mgr.getViewFor(mgr.createWidget(TasksWidget::class.java, R.layout.tasks_widget))
        val line = { i: Int -> v.findViewById<TextView>(intArrayOf(R.id.t0, R.id.t1, R.id.t2, R.id.t3, R.id.t4)[i]) }
        await("задачи") { v.findViewById<TextView>(R.id.head).text.toString() == "Мои задачи · 6" }
        // The header counts all six tasks, but only five lines exist, so task 6 is not shown.
        assertEquals(listOf("01.12 · Задача 1", "02.12 · Задача 2", "Задача 3", "04.12 · Задача 4", "05.12 · Задача 5"), (0..4).map { line(it).text.toString() })
        // Only task 2 is late, so only its line takes the late colour; the others keep the normal
        // colour.
        assertEquals(Color.parseColor("#ff7a6e"), line(1).currentTextColor)
        assertEquals(Color.parseColor("#e6e8ee"), line(0).currentTextColor)
    }
}
