// Stand-in for the app's backend (not the real server): a small in-memory server on 127.0.0.1 that
// serves the REST API (origin + /api/v1/), the chat WebSocket (/api/v1/ws/connect), the AI chat and
// the voice endpoints on the origin, uploads and share links, with okhttp3 mockwebserver. It runs
// in-process for the start and the tests: StubServer.start() ... shutdown().
// This file is the frame (start, routing, envelope, token check); each area lives in its own file
// (StubAccounts, StubContent, StubActivity, StubMall, StubIm, StubAiVoice, StubUploadShare) and
// registers its endpoints in install(). Add an endpoint to the file of its area.
package com.fenvovel.mryq.stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.net.InetAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** The running stand-in backend. */
class StubServer private constructor(private val web: MockWebServer) {

    /** "http://127.0.0.1:PORT", the value for the `mryq.origin` setting. */
    val origin: String get() = "http://127.0.0.1:${web.port}"

    /**
     * Billing: every payment endpoint answers unpaid while this is false. Only test code may set it
     * to true (to act as the payment provider); the server itself never changes it.
     */
    @Volatile
    var paymentsPaid: Boolean = false

    internal val router = Router()
    internal val ids = AtomicLong(1000)
    internal val gson: Gson = GsonBuilder().serializeNulls().create()

    internal val accounts = StubAccounts(this)
    internal val content = StubContent(this)
    internal val activity = StubActivity(this)
    internal val mall = StubMall(this)
    internal val im = StubIm(this)
    internal val aiVoice = StubAiVoice(this)
    internal val uploadShare = StubUploadShare(this)

    /** The last SMS code the server made for [phone] (auth/send-code, reset code), or null. */
    fun smsCode(phone: String): String? = accounts.smsCodes[phone]

    /** Creates a user directly (as an operator would) and returns its id; a test may log in as it. */
    fun createUser(phone: String, nickname: String = "用户${phone.takeLast(4)}", password: String? = null): String =
        accounts.ensureUser(phone, nickname, password).str("user_id")

    /** Issues an access token for [userId], as a login would. */
    fun tokenFor(userId: String): String = accounts.issueTokens(userId).str("token")

    /** Creates a club owned by [ownerId] (as an operator would; the app has no create endpoint) and returns its id. */
    fun createClub(ownerId: String, name: String, description: String = ""): String =
        activity.newClub(ownerId, name, description).str("id")

    fun shutdown() {
        im.closeAll()
        runCatching { web.shutdown() }
    }

    internal fun newId(prefix: String): String = "$prefix${ids.incrementAndGet()}"

    /** The current time as the app reads server times: China time (Asia/Shanghai). */
    internal fun now(): String = timeFormat().format(Date())

    /** URL of a file served back by this server (uploads, generated audio). */
    internal fun fileUrl(name: String): String = "$origin/files/$name"

    private fun install() {
        accounts.install(router)
        content.install(router)
        activity.install(router)
        mall.install(router)
        im.install(router)
        aiVoice.install(router)
        uploadShare.install(router)
    }

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
    }

    private fun handle(recorded: RecordedRequest): MockResponse {
        val url = recorded.requestUrl
        val path = (url?.encodedPath ?: recorded.path?.substringBefore('?') ?: "/").trimStart('/')
        val method = recorded.method ?: "GET"
        val bytes = recorded.body.readByteArray()
        val route = router.find(method, path)
            ?: return if (router.hasPath(path)) reply(405, error(405, "method not allowed")) else reply(404, error(404, "not found: $method /$path"))
        val req = Req(
            server = this,
            method = method,
            path = path,
            params = route.second,
            query = url?.queryParameterNames?.associateWith { url.queryParameter(it) ?: "" } ?: emptyMap(),
            headers = recorded.headers.toMultimap().mapKeys { it.key.lowercase() }.mapValues { it.value.firstOrNull() ?: "" },
            bytes = bytes,
            contentType = recorded.getHeader("Content-Type") ?: "",
        )
        return try {
            when (val r = route.first(req)) {
                is MockResponse -> r
                is Raw -> MockResponse().setResponseCode(r.status).setHeader("Content-Type", r.contentType).setBody(Buffer().write(r.bytes))
                else -> reply(200, success(r))
            }
        } catch (e: Halt) {
            reply(e.status, error(e.code, e.message ?: ""))
        } catch (e: Exception) {
            reply(500, error(500, e.toString()))
        }
    }

    /** Success envelope: code 200, the data, and no message (a message on a 200 reads as an auth failure). */
    internal fun success(data: Any?): JsonObject = JsonObject().apply {
        addProperty("code", 200)
        add("data", json(data))
        addProperty("timestamp", System.currentTimeMillis())
    }

    private fun error(code: Int, message: String): JsonObject = JsonObject().apply {
        addProperty("code", code)
        add("data", JsonNull.INSTANCE)
        addProperty("message", message)
    }

    /** A refusal also carries its message as the status line's reason phrase, which the app shows ("HTTP 400 验证码错误"). */
    private fun reply(status: Int, body: JsonObject): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))
            .apply { if (status >= 400) setStatus("HTTP/1.1 $status " + body.str("message").replace(Regex("\\s+"), " ")) }

    /** Converts a Kotlin value (maps, lists, JsonElements, data) to JSON. */
    internal fun json(value: Any?): JsonElement = when (value) {
        null, Unit -> JsonNull.INSTANCE
        is JsonElement -> value
        is Map<*, *> -> JsonObject().apply { value.forEach { (k, v) -> add(k.toString(), json(v)) } }
        is Iterable<*> -> JsonArray().apply { value.forEach { add(json(it)) } }
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> gson.toJsonTree(value)
    }

    companion object {
        /** Starts a server on 127.0.0.1 with a free port. */
        @JvmStatic
        fun start(): StubServer {
            val web = MockWebServer()
            val server = StubServer(web)
            server.install()
            web.dispatcher = server.dispatcher
            web.start(InetAddress.getByName("127.0.0.1"), 0)
            return server
        }
    }
}

/** The server's time format, in Asia/Shanghai. */
internal fun timeFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }

/** A non-JSON reply (files, audio). */
internal class Raw(val bytes: ByteArray, val contentType: String, val status: Int = 200)

/** Ends a request with an HTTP error; its body is the envelope with [code] and a message. */
internal class Halt(val status: Int, val code: Int = status, message: String) : RuntimeException(message)

internal typealias Handler = (Req) -> Any?

/** Paths like "api/v1/content/activities/{id}"; a segment in braces matches any one segment. */
internal class Router {
    private class Entry(val method: String, val parts: List<String>, val handler: Handler)

    private val entries = mutableListOf<Entry>()

    fun add(method: String, pattern: String, handler: Handler) {
        entries += Entry(method, pattern.trim('/').split('/'), handler)
    }

    /** REST paths under /api/v1/. */
    fun get(path: String, h: Handler) = add("GET", "api/v1/$path", h)
    fun post(path: String, h: Handler) = add("POST", "api/v1/$path", h)
    fun put(path: String, h: Handler) = add("PUT", "api/v1/$path", h)
    fun delete(path: String, h: Handler) = add("DELETE", "api/v1/$path", h)

    fun hasPath(path: String): Boolean = entries.any { match(it, path.trim('/').split('/')) != null }

    fun find(method: String, path: String): Pair<Handler, Map<String, String>>? {
        val segs = path.trim('/').split('/')
        // Literal segments win over {params}, so "content/activities/my" beats "content/activities/{id}".
        return entries.filter { it.method == method }
            .mapNotNull { e -> match(e, segs)?.let { Triple(e, it, e.parts.count { p -> p.startsWith("{") }) } }
            .minByOrNull { it.third }
            ?.let { it.first.handler to it.second }
    }

    private fun match(e: Entry, segs: List<String>): Map<String, String>? {
        if (e.parts.size != segs.size) return null
        val params = mutableMapOf<String, String>()
        for (i in segs.indices) {
            val p = e.parts[i]
            if (p.startsWith("{") && p.endsWith("}")) params[p.trim('{', '}')] = URLDecoder.decode(segs[i], "UTF-8")
            else if (p != segs[i]) return null
        }
        return params
    }
}

/** One request as the handlers see it. */
internal class Req(
    val server: StubServer,
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val bytes: ByteArray,
    val contentType: String,
) {
    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
    }

    fun p(name: String): String = params[name] ?: ""
    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }
    fun qi(name: String, def: Int): Int = q(name)?.toIntOrNull() ?: def
    fun b(name: String): String? = body.str(name).takeIf { it.isNotEmpty() }

    /** Page and page size from the query (page, and limit / page_size / pageSize / size). */
    val page: Int get() = qi("page", 1).coerceAtLeast(1)
    val size: Int get() = (q("limit") ?: q("page_size") ?: q("pageSize") ?: q("size"))?.toIntOrNull()?.coerceAtLeast(1) ?: 20

    /** The bearer token, if any (header, or ?token= for the sockets). */
    val token: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() } ?: q("token")

    /** The signed-in user id, or null without a valid token. */
    val userId: String? get() = token?.let { server.accounts.userOfToken(it) }

    /** The signed-in user id; HTTP 401 without a valid token. */
    fun uid(): String = userId ?: throw Halt(401, 401, "unauthorized")

    /** The signed-in user's record. */
    fun me(): JsonObject = server.accounts.user(uid())!!
}

/** One page of [items] in the list shape the app reads ({list, total, page, limit, page_size, has_more}). */
internal fun Req.pageOf(items: List<JsonElement>, extra: Map<String, Any?> = emptyMap()): JsonObject {
    val from = ((page - 1) * size).coerceAtMost(items.size)
    val to = (from + size).coerceAtMost(items.size)
    return JsonObject().apply {
        add("list", JsonArray().apply { items.subList(from, to).forEach { add(it.deepCopy()) } })
        addProperty("total", items.size)
        addProperty("page", page)
        addProperty("limit", size)
        addProperty("page_size", size)
        addProperty("has_more", to < items.size)
        extra.forEach { (k, v) -> add(k, server.json(v)) }
    }
}

/** A collection of records kept by id, newest first when listed. */
internal class Table(val idKey: String) {
    val rows = ConcurrentHashMap<String, JsonObject>()
    private val order = java.util.concurrent.CopyOnWriteArrayList<String>()

    fun put(row: JsonObject): JsonObject {
        val id = row.str(idKey)
        if (rows.put(id, row) == null) order.add(0, id)
        return row
    }

    operator fun get(id: String?): JsonObject? = id?.let { rows[it] }
    fun remove(id: String): JsonObject? = rows.remove(id)?.also { order.remove(id) }
    fun all(): List<JsonObject> = order.mapNotNull { rows[it] }
    fun where(test: (JsonObject) -> Boolean): List<JsonObject> = all().filter(test)
    fun must(id: String): JsonObject = get(id) ?: throw Halt(404, 404, "not found: $id")
}

/** Keeps who liked / collected / joined what: key -> set of user ids. */
internal class Marks {
    private val sets = ConcurrentHashMap<String, MutableSet<String>>()
    fun set(key: String): MutableSet<String> = sets.getOrPut(key) { ConcurrentHashMap.newKeySet() }
    fun has(key: String, userId: String?): Boolean = userId != null && set(key).contains(userId)
    fun count(key: String): Int = set(key).size
    /** Sets the mark to [on]; returns the new count. */
    fun mark(key: String, userId: String, on: Boolean): Int {
        if (on) set(key).add(userId) else set(key).remove(userId)
        return count(key)
    }
}

internal fun JsonObject.str(key: String): String =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

internal fun JsonObject.int(key: String): Int =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toInt() ?: 0

internal fun JsonObject.dbl(key: String): Double =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull() ?: 0.0

internal fun JsonObject.bool(key: String): Boolean =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString?.lowercase() in setOf("true", "1")

/** The first non-blank string among [keys]. */
internal fun JsonObject.any(vararg keys: String): String =
    keys.map { str(it) }.firstOrNull { it.isNotBlank() } ?: ""

/** Copies every field of [from] into this object (request bodies into records). */
internal fun JsonObject.merge(from: JsonObject, skip: Set<String> = emptySet()): JsonObject {
    from.entrySet().forEach { (k, v) -> if (k !in skip) add(k, v.deepCopy()) }
    return this
}

internal fun JsonObject.put(vararg pairs: Pair<String, Any?>): JsonObject {
    pairs.forEach { (k, v) ->
        add(k, when (v) {
            null -> JsonNull.INSTANCE
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Iterable<*> -> JsonArray().apply { v.forEach { x -> add(x?.toString()) } }
            else -> JsonPrimitive(v.toString())
        })
    }
    return this
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().put(*pairs)

internal fun JsonObject.strings(key: String): List<String> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString } ?: emptyList()

internal fun arr(items: List<JsonElement>): JsonArray = JsonArray().apply { items.forEach { add(it) } }
