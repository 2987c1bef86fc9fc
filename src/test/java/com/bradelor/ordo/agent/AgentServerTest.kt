/*
 * Exercises the app's local HTTP agent end to end: each test starts the server on a free port with
 * a known bearer token and an emptied database, talks to it through HttpURLConnection or a raw
 * socket, and checks both the HTTP status and the effect on the task repository. request performs
 * one HTTP exchange, rpc wraps it as a JSON-RPC 2.0 POST to /mcp that must answer 200, and call
 * unwraps the result of a tools/call. startAgent writes the AgentConfig that AgentController.sync
 * then acts on, so it must run before any request.
 */
package com.bradelor.ordo.agent

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.data.OrdoDatabase
import com.bradelor.ordo.data.agent.AgentConfig
import com.bradelor.ordo.data.agent.AgentController
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AgentServerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed right away so the agent
     * can bind the same number.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val token = "ordo_test_token"

    @Before
    fun startAgent() {
        // Emptying every table first keeps counts such as the empty open list below independent of
        // rows left by other tests.
        runBlocking(Dispatchers.IO) { OrdoDatabase.get(app).clearAllTables() }
        AgentConfig.write(app, AgentConfig(enabled = true, port = port, token = token))
        AgentController.sync(app)
        // Fails here if the agent did not start, so later connection errors are not misread as
        // protocol failures.
        assertTrue(AgentController.isRunning)
    }

    /**
     * Runs after every test, including failed ones, so no server outlives its test and
     * disablingStopsServer's state does not leak.
     */
    @After
    fun stopAgent() = AgentController.stop()

    /**
     * Returns the status code and body text. auth defaults to the valid bearer token, and an empty
     * string sends an empty header to probe open routes. type matters only when a body is sent.
     */
    private fun request(method: String, path: String, body: String? = null, auth: String = "Bearer $token", type: String = "application/json; charset=utf-8"): Pair<Int, String> {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", auth)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        // HttpURLConnection throws on inputStream for codes of 400 and up, so the error stream is
        // read instead; a null stream becomes an empty string.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
        c.disconnect()
        return code to text
    }

    /**
     * A fixed id of 1 is enough because each call waits for its reply. Only transport success is
     * asserted; JSON-RPC errors still arrive under 200 and must be read from the returned object.
     */
    private fun rpc(method: String, params: JSONObject = JSONObject()): JSONObject {
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)
        val (code, text) = request("POST", "/mcp", body.toString())
        assertEquals(200, code)
        return JSONObject(text)
    }

    /**
     * Tool failures come back inside result as an isError flag, not as a JSON-RPC error, which is
     * why callers check that flag.
     */
    private fun call(tool: String, args: JSONObject): JSONObject =
        rpc("tools/call", JSONObject().put("name", tool).put("arguments", args)).getJSONObject("result")

    @Test
    fun pingAnswersWithoutToken() {
        val (code, text) = request("GET", "/api/v1/ping", auth = "")
        assertEquals(200, code)
        assertTrue(JSONObject(text).getBoolean("ok"))
    }

    @Test
    fun createAndCompleteTaskThroughTools() {
        // A due date together with a due time makes a timed task, which the isAllDay check below
        // confirms.
        val created = call("create_task", JSONObject().put("title", "写周报").put("due_date", "2030-05-06").put("due_time", "14:30"))
        assertFalse(created.getBoolean("isError"))
        val id = created.getJSONObject("structuredContent").getLong("id")
        // Reads through the repository the app shares via ServiceLocator, so the check covers what
        // the agent actually stored, not just its reply.
        val listed = runBlocking(Dispatchers.IO) { ServiceLocator.repo.queryAll() }.single { it.id == id }
        assertEquals("写周报", listed.title)
        assertFalse(listed.isAllDay)

        val done = call("complete_task", JSONObject().put("id", id))
        assertFalse(done.getBoolean("isError"))
        assertTrue(runBlocking(Dispatchers.IO) { ServiceLocator.repo.queryById(id)!!.done })
        // The open list no longer carries it; a missing id is a tool error, not a transport one.
        val open = call("list_tasks", JSONObject()).getJSONObject("structuredContent").getJSONArray("items")
        assertEquals(0, open.length())
        assertTrue(call("complete_task", JSONObject().put("id", id + 100)).getBoolean("isError"))
        // JSON is UTF-8 also when the Content-Type names no charset, as MCP clients send it.
        val plain = JSONObject().put("jsonrpc", "2.0").put("id", 2).put("method", "tools/call")
            .put("params", JSONObject().put("name", "create_task").put("arguments", JSONObject().put("title", "预约体检")))
        assertEquals(200, request("POST", "/mcp", plain.toString(), type = "application/json").first)
        assertTrue(runBlocking(Dispatchers.IO) { ServiceLocator.repo.queryAll() }.any { it.title == "预约体检" })
    }

    @Test
    fun deferMovesTheStartWithTheDueDateAndMakesAnUndatedTaskAllDay() {
        fun create(args: JSONObject) = call("create_task", args).getJSONObject("structuredContent").getLong("id")
        fun task(id: Long) = runBlocking(Dispatchers.IO) { ServiceLocator.repo.queryById(id)!! }
        val timed = create(JSONObject().put("title", "评审").put("due_date", "2030-05-06").put("due_time", "14:30")
            .put("start_date", "2030-05-06").put("start_time", "13:00"))
        val undated = create(JSONObject().put("title", "读书"))
        for (id in listOf(timed, undated)) {
            assertFalse(call("defer_task", JSONObject().put("id", id).put("to", "2030-05-08")).getBoolean("isError"))
        }
        // The start is 13:00 and the due 14:30, a 90-minute gap; the gap is still 90 × 60 000 ms
        // after the defer, so both ends moved together.
        assertEquals(90 * 60_000L, task(timed).dueAt - task(timed).startAt)
        assertTrue(task(undated).isAllDay)
    }

    @Test
    fun rejectsWrongTokenUnknownMethodAndLargeBody() {
        // A wrong bearer token is refused with HTTP 401 rather than with a JSON-RPC error object.
        assertEquals(401, request("POST", "/mcp", """{"jsonrpc":"2.0","id":1,"method":"ping"}""", auth = "Bearer nope").first)
        // -32601 is the JSON-RPC 2.0 code for a method that does not exist, returned under a 200
        // status.
        assertEquals(-32601, rpc("tasks/explode").getJSONObject("error").getInt("code"))
        // A notification gets 202 and no JSON-RPC reply.
        assertEquals(202, request("POST", "/mcp", """{"jsonrpc":"2.0","method":"notifications/initialized"}""").first)
        // Only the declared length is judged, so the body itself need not be sent.
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write(
                "POST /mcp HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: Bearer $token\r\nContent-Length: 1048577\r\n\r\n".toByteArray(),
            )
            // The declared length is 1024 × 1024 + 1 bytes; reading only the status line is enough
            // to see the 413.
            val status = s.getInputStream().bufferedReader().readLine()
            assertTrue(status, status.startsWith("HTTP/1.1 413"))
        }
    }

    @Test
    fun disablingStopsServer() {
        // Disables the agent through the same config path, keeping port and token through copy.
        AgentConfig.write(app, AgentConfig.read(app).copy(enabled = false))
        AgentController.sync(app)
        assertFalse(AgentController.isRunning)
        // A refused connection shows the port was really released, not just that the isRunning
        // flag changed.
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.isFailure)
    }
}
