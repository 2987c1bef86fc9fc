/*
 * Runs export, import, calendar subscription and WebDAV sync end to end against the ServiceLocator
 * repository. NanoHTTPD servers on the loopback interface answer as the remote side. Each test
 * starts from emptyOrdoDatabase, which keeps the default categories, and @After stops every server
 * that was started. The view models post their results through the main looper, so await drives
 * that looper until a state condition holds. contents reduces the database to sorted values
 * without ids, so data re-created under new ids still compares equal.
 */
package com.bradelor.ordo.io

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.ordo.ServiceLocator
import com.bradelor.ordo.data.OrdoRepository
import com.bradelor.ordo.model.createEmptyTask
import com.bradelor.ordo.ui.mine.CloudSyncViewModel
import com.bradelor.ordo.ui.mine.ImportOutcome
import com.bradelor.ordo.ui.mine.MineData
import com.bradelor.ordo.ui.mine.SubscriptionViewModel
import com.bradelor.ordo.data.emptyOrdoDatabase
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64

@RunWith(AndroidJUnit4::class)
class TransferTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val repo get() = ServiceLocator.repo
    private val servers = mutableListOf<NanoHTTPD>()

    @Before
    fun emptyDatabase() = emptyOrdoDatabase(app)

    @After
    fun stop() = servers.forEach { it.stop() }

    /** Runs the main looper (where viewModelScope resumes) until [done] holds. */
    private fun await(done: () -> Boolean) {
        // A ten-second limit: once it passes with done still false, the check throws "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            // A short pause lets work on other threads post its result before the next idle.
            Thread.sleep(20)
        }
    }

    private fun serve(handler: (NanoHTTPD.IHTTPSession) -> NanoHTTPD.Response): String {
        // Port 0 lets the OS pick a free port, which is read back from listeningPort to build the
        // URL.
        val server = object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession): Response = handler(session)
        }
        // The second argument runs the server threads as daemons.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
        // Each server is kept so that stop can shut it down after the test.
        servers += server
        return "http://127.0.0.1:${server.listeningPort}"
    }

    private fun seed() = runBlocking {
        val now = System.currentTimeMillis()
        // The 学习 category comes from the default seed that emptyOrdoDatabase puts back.
        val cat = repo.listCategories().first { it.name == "学习" }
        val a = repo.insert(createEmptyTask(now).also { it.title = "读完第三章"; it.categoryId = cat.id; it.note = "笔记" })
        repo.insert(createEmptyTask(now).also { it.title = "交房租"; it.dueAt = now + 86_400_000L })
        repo.setTaskTags(a, listOf("书"), now)
    }

    /** Tasks (title, note, due, category name), tag names and category names, ids left out. */
    private fun contents(r: OrdoRepository) = runBlocking {
        // Category ids are mapped to names so each task row carries the name, which survives an
        // import that assigns new ids.
        val cats = r.listCategories().associate { it.id to it.name }
        Triple(
            r.queryAllForExport().map { listOf(it.title, it.note, it.dueAt, cats[it.categoryId]) }.sortedBy { it[0] as String },
            r.listTags().map { it.name }.sorted(),
            cats.values.sorted(),
        )
    }

    @Test
    fun exportThenImportIntoEmptyDatabaseGivesSameData() {
        seed()
        val before = contents(repo)
        // The JSON export is taken before the wipe, so it holds both seeded tasks with their
        // category and tag.
        val text = runBlocking { MineData.buildExportText("json", System.currentTimeMillis()) }
        // CSV carries each tag by its name.
        assertTrue(runBlocking { MineData.buildExportText("csv", System.currentTimeMillis()) }.lines().any { "读完第三章" in it && "#书" in it })
        emptyDatabase()
        // The wipe leaves no tasks, though the default categories stay.
        assertEquals(emptyList<Any>(), contents(repo).first)
        val out = runBlocking { MineData.importFromText(app, text) }
        // The cast fails the test if the import gives any ImportOutcome other than Done.
        assertEquals("ok", (out as ImportOutcome.Done).result.status)
        assertEquals(before, contents(repo))
    }

    @Test
    fun malformedFileGivesItsErrorCodeAndChangesNothing() {
        seed()
        val before = contents(repo)
        // Unparseable text must map to E1, and valid JSON with a foreign format field to E2. Both
        // share the bad-format status and the same user message.
        for ((text, code) in listOf("{not json" to "E1", """{"format":"other","version":1}""" to "E2")) {
            val result = (runBlocking { MineData.importFromText(app, text) } as ImportOutcome.Done).result
            assertEquals("bad-format", result.status)
            assertEquals(code, result.errorCode)
            assertEquals("文件格式不正确，未做任何修改", MineData.importMessage(result))
        }
        // Neither failed import may change the seeded rows.
        assertEquals(before, contents(repo))
    }

    @Test
    fun icsSubscriptionCreatesTasksOnceAndA304AddsNothing() {
        val day = DateTimeFormatter.BASIC_ISO_DATE
        // Two all-day events, two and three days ahead, each spanning one day and carrying its own
        // UID.
        val ics = buildString {
            append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n")
            for ((i, title) in listOf("牙医复诊", "团队周会").withIndex()) {
                val d = LocalDate.now().plusDays(i + 2L)
                append("BEGIN:VEVENT\r\nUID:ev$i@test\r\nSUMMARY:$title\r\n")
                append("DTSTART;VALUE=DATE:${d.format(day)}\r\nDTEND;VALUE=DATE:${d.plusDays(1).format(day)}\r\nEND:VEVENT\r\n")
            }
            append("END:VCALENDAR\r\n")
        }
        var hits = 0
        var notModified = 0
        // The handler counts every request and answers 304 only when the client sends back the
        // ETag from the first response. NanoHTTPD gives header names in lower case.
        val base = serve { s ->
            hits++
            if (s.headers["if-none-match"] == "\"v1\"") {
                notModified++
                NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_MODIFIED, "text/calendar", "")
            } else {
                NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/calendar", ics)
                    .apply { addHeader("ETag", "\"v1\"") }
            }
        }
        val vm = SubscriptionViewModel(app)
        // The name is empty; the assertion below shows the subscription is then named after the
        // URL's host.
        vm.add("", "$base/cal.ics")
        // Waits for both the result toast and the stored subscription, since the two need not
        // appear at the same moment.
        await { vm.state.value.toast != null && vm.state.value.items.isNotEmpty() }
        assertEquals("新增 2 条", vm.state.value.toast)
        val titles = runBlocking { repo.queryAllForExport() }.map { it.title }.sorted()
        assertEquals(listOf("团队周会", "牙医复诊"), titles)
        val sub = vm.state.value.items.single()
        assertEquals("127.0.0.1", sub.name)
        assertEquals("\"v1\"", sub.etag)

        // The first toast must be consumed so the next await sees only the refresh result.
        vm.consumeToast()
        // The refresh sends the stored ETag, gets a 304, and must leave the task count at two.
        vm.refresh(sub.id)
        await { vm.state.value.toast != null }
        assertEquals("无变化", vm.state.value.toast)
        // Two requests in all: the add, and the refresh that was answered with 304.
        assertEquals(2, hits)
        assertEquals(1, notModified)
        assertEquals(2, runBlocking { repo.queryAllForExport() }.size)
    }

    /** A WebDAV share at /dav that stores what is PUT; wrong credentials get 401. */
    private fun davServer(): String {
        // Uploaded bodies keyed by request URI, shared by every request to this server.
        val files = HashMap<String, ByteArray>()
        val auth = "Basic " + Base64.getEncoder().encodeToString("me:secret".toByteArray())
        return serve { s ->
            val r = NanoHTTPD.Response.Status.OK
            // Every method, PROPFIND included, gets 401 unless the request carries the exact Basic
            // header for the test account.
            if (s.headers["authorization"] != auth) {
                NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/plain", "")
            } else when (s.method) {
                NanoHTTPD.Method.PUT -> {
                    // Reads exactly content-length bytes of the uploaded body.
                    val body = ByteArray(s.headers["content-length"]!!.toInt())
                    DataInputStream(s.inputStream).readFully(body)
                    files[s.uri] = body
                    NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.CREATED, "text/plain", "")
                }
                // PROPFIND gets an empty 207 multistatus with no entries listed.
                NanoHTTPD.Method.PROPFIND -> NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.MULTI_STATUS, "application/xml", "<d:multistatus xmlns:d=\"DAV:\"/>",
                )
                else -> when {
                    // The share root, with or without a trailing slash, answers 200 to any
                    // remaining method.
                    s.uri.trimEnd('/') == "/dav" -> NanoHTTPD.newFixedLengthResponse(r, "text/html", "dav")
                    // A path that was never PUT gives 404.
                    files[s.uri] == null -> NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "")
                    // NanoHTTPD would send the body after a HEAD too, which breaks the next request.
                    else -> NanoHTTPD.newFixedLengthResponse(r, "application/json",
                        if (s.method == NanoHTTPD.Method.HEAD) "" else String(files[s.uri]!!, Charsets.UTF_8))
                        .apply { addHeader("Last-Modified", "Wed, 16 Dec 2026 09:00:00 GMT") }
                }
            }
        }
    }

    /**
     * Waits for the next toast, returns it and consumes it, so successive calls each read a fresh
     * result.
     */
    private fun CloudSyncViewModel.finish(): String {
        await { state.value.toast != null }
        return state.value.toast!!.also { consumeToast() }
    }

    @Test
    fun webDavUploadThenDownloadRoundTripsTheBackup() {
        seed()
        val before = contents(repo)
        val vm = CloudSyncViewModel(app)
        vm.setAddress(davServer() + "/dav")
        vm.setUser("me")
        vm.setPassword("secret")
        vm.test()
        assertEquals("连接成功", vm.finish())
        vm.upload()
        assertTrue(vm.finish().startsWith("已上传"))
        // A successful upload records a nonzero sync time; the failed upload in the next test
        // leaves it at 0.
        assertTrue(vm.state.value.lastSyncAt > 0)

        // Deleting one task after the upload makes the restore visible, because the download must
        // bring that task back.
        val gone = runBlocking { repo.queryAllForExport() }.first { it.title == "交房租" }
        runBlocking { repo.delete(gone.id) }
        // The download asks for confirmation first, so confirm has to be set before
        // confirmDownload is called.
        vm.requestDownload()
        await { vm.state.value.confirm != null }
        vm.confirmDownload()
        assertTrue(vm.finish().startsWith("已导入"))
        assertTrue(vm.state.value.imported)
        // Contents equal the snapshot taken before the upload: the deleted task is back and no
        // other task is duplicated.
        assertEquals(before, contents(repo))
    }

    @Test
    fun webDavWrongPasswordShowsFailureAndEmptyAddressIsRefused() {
        val vm = CloudSyncViewModel(app)
        vm.setAddress(davServer() + "/dav")
        vm.setUser("me")
        vm.setPassword("wrong")
        vm.upload()
        // The server's 401 reaches the user as this exact toast text.
        assertEquals("上传失败：认证失败（401）：检查用户名与应用密码", vm.finish())
        assertEquals(0L, vm.state.value.lastSyncAt)

        // An address of only blanks counts as unset, so ready turns false.
        vm.setAddress("  ")
        assertFalse(vm.state.value.ready)
        vm.upload()
        // Idling the looper gives any launched work the chance to post a toast. None appears, so
        // upload did nothing.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, vm.state.value.toast)
        // Calling WebDavIo directly with the same config shows the refusal that the blank address
        // produces.
        val refused = WebDavIo.upload(vm.configOf(vm.state.value), "{}")
        assertEquals(WebDavIo.WebDavOutcome.Failed("请先填写 WebDAV 地址"), refused)
    }
}
