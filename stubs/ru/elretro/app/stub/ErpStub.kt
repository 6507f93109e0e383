// Стенд сервера ERP: настоящий сервер отсюда недоступен, поэтому здесь его небольшая рабочая замена
// на 127.0.0.1 — только то, что вызывает приложение (/api/v1/push/device, .../wait, .../tasks, .../reply).
// Устройства, их задачи и события задаёт тот, кто его запускает: тест или команда запуска.
package ru.elretro.app.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ErpStub : AutoCloseable {
    private class Device(val tasks: String) {
        val events = LinkedBlockingQueue<String>()
        val replies = ConcurrentHashMap<String, MutableList<String>>()
    }
    private val devices = ConcurrentHashMap<String, Device>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        // Waits hold their thread for up to 25 s; daemon threads let the JVM end under them.
        http.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        http.createContext("/api/v1/push/device") { ex -> ex.use(::handle) }
        http.start()
    }

    /** Заводит устройство с токеном и его задачами (JSON-массив {"title","due","late"}). */
    fun device(token: String, tasks: String = "[]") { devices[token] = Device(tasks) }
    /** Ставит событие (JSON-объект) в очередь устройства. */
    fun push(token: String, event: String) { devices.getValue(token).events.add(event) }
    fun replies(token: String, chat: String): List<String> = devices[token]?.replies?.get(chat).orEmpty()
    fun knows(token: String) = devices.containsKey(token)

    private fun handle(ex: HttpExchange) {
        val d = devices[ex.requestHeaders.getFirst("X-Device-Token") ?: ""] ?: return answer(ex, 401, "")
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /api/v1/push/device/wait" -> {
                val items = listOfNotNull(d.events.poll(25, TimeUnit.SECONDS)) + generateSequence { d.events.poll() }
                answer(ex, 200, items.joinToString(",", "{\"items\":[", "]}"))
            }
            "GET /api/v1/push/device/tasks" -> answer(ex, 200, d.tasks)
            "POST /api/v1/push/device/reply" -> {
                val o = JSONObject(ex.requestBody.reader().readText())
                d.replies.getOrPut(o.getString("chat")) { CopyOnWriteArrayList() }.add(o.getString("text"))
                answer(ex, 200, "{}")
            }
            "DELETE /api/v1/push/device" -> { devices.values.remove(d); answer(ex, 200, "{}") }
            else -> answer(ex, 404, "")
        }
    }

    private fun answer(ex: HttpExchange, code: Int, body: String) {
        val b = body.toByteArray()
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.write(b)
    }

    override fun close() = http.stop(0)
}
