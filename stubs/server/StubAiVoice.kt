// Stand-in for the backend (not the real server): AI chat and voice area of the in-memory StubServer,
// on the origin (not under /api/v1/): ai/api/v1/chat/{sessions,history,message}, ai/api/v1/home/
// ensure-onboarding, the home realtime card socket ai/api/v1/home/ws (cards for the user's own
// registrations and uploaded gala programs), api/v1/chat/session (create, close/delete), /asr/transcribe[/binary],
// /tts/tts, /tts/tts/voices[/{id}/preview]. There is no model: replies are worked out from the
// input and the server's own data; speech-to-text reads the audio it gets (silence gives no_speech).
package com.fenvovel.mryq.stubserver

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/**
 * Keeps chat sessions in a table, each session's messages in its own list, and each user's open
 * card sockets in a list that pushCard sends to; a socket joins that list on open and leaves it on
 * closing, close or failure. A chat message uses the caller's own session, or opens a new one when
 * none is found, then stores the user turn followed by a reply. That reply takes the first keyword
 * rule that matches. Another user's session is answered as not found. Transcription returns
 * non-WAV bytes as the transcript when they decode to UTF-8 with no replacement characters and no
 * control characters other than newline. Otherwise it reports no_speech when the loudest 16-bit
 * sample is below 500. Speech synthesis returns a generated 16 kHz sine-tone WAV lasting 0.15 s
 * per character.
 */
internal class StubAiVoice(private val s: StubServer) {
    val sessions = Table("session_id")
    private val history = java.util.concurrent.ConcurrentHashMap<String, CopyOnWriteArrayList<JsonObject>>()
    private val cardSockets = java.util.concurrent.ConcurrentHashMap<String, CopyOnWriteArrayList<WebSocket>>() // user -> open card sockets

    /** Sends a home card ({type: card, card, lead_text}) to every open card socket of [userId]. */
    fun pushCard(userId: String, cardType: String, title: String, leadText: String, payload: JsonObject) {
        val card = obj("card_id" to s.newId("card"), "schema_version" to 1, "card_type" to cardType, "title" to title, "payload" to payload)
        val text = obj("type" to "card", "lead_text" to leadText, "card" to card).toString()
        cardSockets[userId].orEmpty().forEach { it.send(text) }
    }

    /** Card for a registration: what the home feed shows with its view / open-group buttons. */
    fun cardForRegistration(userId: String, a: JsonObject) = pushCard(userId, "activity_registered", a.str("title"), "报名成功！",
        obj("activity_id" to a.str("activity_id"), "activity_title" to a.str("title"), "start_time" to a.str("start_time"),
            "location_name" to a.str("location_name"), "group_id" to a.str("group_id")))

    /** Card for an uploaded gala program. */
    fun cardForProgram(userId: String, p: JsonObject) = pushCard(userId, "work_uploaded", p.str("title"), "作品已上传",
        obj("program_id" to p.str("id"), "program_title" to p.str("title"), "video_url" to p.str("video_url"), "created_at" to p.str("created_at")))

    private val voices = listOf(
        obj("id" to "default", "name" to "默认", "desc" to "标准女声", "lang" to "zh", "gender" to "female"),
        obj("id" to "male", "name" to "男声", "desc" to "标准男声", "lang" to "zh", "gender" to "male"),
    )

    private fun newSession(userId: String): JsonObject = sessions.put(obj(
        "session_id" to s.newId("ai"), "id" to "", "user_id" to userId, "channel" to "home", "status" to "active",
        "created_at" to s.now(), "started_at" to s.now(), "last_active_at" to s.now(), "message_count" to 0,
        "last_message" to "", "summary" to "", "context_summary" to "",
    ).also { it.put("id" to it.str("session_id")) })

    private fun add(session: JsonObject, role: String, content: String): JsonObject {
        val m = obj("id" to s.newId("aim"), "role" to role, "content" to content, "type" to "text",
            "created_at" to s.now(), "timestamp" to s.now())
        history.getOrPut(session.str("session_id")) { CopyOnWriteArrayList() }.add(m)
        session.put("message_count" to session.int("message_count") + 1, "last_message" to content, "last_active_at" to s.now())
        if (role == "user" && session.str("summary").isEmpty()) session.put("summary" to content.take(20), "context_summary" to content.take(20))
        return m
    }

    private fun ownSession(id: String?, uid: String): JsonObject? =
        sessions[id]?.takeIf { it.str("user_id") == uid }

    /** A reply made from the message and what the server holds (no model). */
    private fun reply(uid: String, message: String): Pair<String, List<String>> {
        val text = message.trim()
        val nick = s.accounts.user(uid)?.str("nickname").orEmpty()
        return when {
            text.contains("活动") -> {
                val list = s.activity.activities.all().filter { it.str("status") == "published" }
                if (list.isEmpty()) "目前还没有发布的活动，你可以发布一个：说说时间、地点和想做什么。" to listOf("发布活动", "看看课程")
                else "为你找到${list.size}个活动：" + list.take(3).joinToString("、") { "「${it.str("title")}」" } to
                    list.take(3).map { "报名" + it.str("title") }
            }
            text.contains("课程") || text.contains("学") -> {
                val list = s.activity.courses.all()
                "有${list.size}门课程：" + list.take(3).joinToString("、") { "「${it.str("title")}」" } to listOf("查看课程", "我的课程")
            }
            text.endsWith("?") || text.endsWith("？") || text.contains("吗") ->
                "关于「${text.trimEnd('?', '？')}」，你可以在兴趣和朋友圈里看看大家的分享。" to listOf("看看朋友圈", "找活动")
            text.isEmpty() -> "我在呢，$nick。想聊点什么？" to listOf("找活动", "看看课程")
            else -> "${if (nick.isNotEmpty()) "$nick，" else ""}你说「$text」，我记下了（共${text.length}个字）。" to listOf("找活动", "看看课程")
        }
    }

    fun install(r: Router) {
        // The home card socket: the token comes as "Authorization: Bearer" or ?token=.
        r.add("GET", "ai/api/v1/home/ws") { q ->
            val uid = q.userId ?: throw Halt(401, 401, "unauthorized")
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    cardSockets.getOrPut(uid) { CopyOnWriteArrayList() }.add(webSocket)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    cardSockets[uid]?.remove(webSocket)
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    cardSockets[uid]?.remove(webSocket)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    cardSockets[uid]?.remove(webSocket)
                }
            })
        }
        r.add("POST", "api/v1/chat/session") { q -> newSession(q.uid()) }
        r.add("DELETE", "api/v1/chat/session/{session_id}") { q ->
            val ss = ownSession(q.p("session_id"), q.uid()) ?: throw Halt(404, 404, "session not found")
            sessions.remove(ss.str("session_id"))
            history.remove(ss.str("session_id"))
            null
        }
        r.add("GET", "ai/api/v1/chat/sessions") { q ->
            val uid = q.uid()
            val all = sessions.where { it.str("user_id") == uid }
            val offset = q.qi("offset", 0).coerceIn(0, all.size)
            val limit = q.qi("limit", 20).coerceAtLeast(1)
            obj("total" to all.size).also { it.add("sessions", arr(all.drop(offset).take(limit))) }
        }
        r.add("GET", "ai/api/v1/chat/history") { q ->
            val uid = q.uid()
            val ss = ownSession(q.q("session_id"), uid) ?: throw Halt(404, 404, "session not found")
            val all = history[ss.str("session_id")].orEmpty()
            val limit = q.qi("limit", 20).coerceAtLeast(1)
            obj("session_id" to ss.str("session_id"), "total" to all.size, "has_more" to (all.size > limit))
                .also { it.add("messages", arr(all.takeLast(limit))) }
        }
        r.add("POST", "ai/api/v1/chat/message") { q ->
            val uid = q.uid()
            val text = q.body.str("message")
            val ss = ownSession(q.b("session_id"), uid) ?: newSession(uid)
            add(ss, "user", text)
            val (answer, suggestions) = reply(uid, text)
            val m = add(ss, "assistant", answer)
            obj("message_id" to m.str("id"), "reply" to answer, "session_id" to ss.str("session_id"), "timestamp" to m.str("created_at"))
                .also { it.add("suggestions", s.json(suggestions)) }
        }
        r.add("POST", "ai/api/v1/home/ensure-onboarding") { q ->
            val uid = q.uid()
            val ss = sessions.where { it.str("user_id") == uid }.firstOrNull() ?: newSession(uid).also {
                add(it, "assistant", "你好，${s.accounts.user(uid)?.str("nickname").orEmpty()}！我是你的AI伙伴，可以帮你找活动、看课程。")
            }
            obj("session_id" to ss.str("session_id"))
        }

        // ---- voice ----
        r.add("POST", "asr/transcribe/binary") { q ->
            q.uid()
            transcribe(q.bytes, q.q("format") ?: "wav", q.q("sample_rate")?.toIntOrNull() ?: 16000)
        }
        r.add("POST", "asr/transcribe") { q ->
            q.uid()
            val path = q.body.str("audio_path")
            val bytes = if (path.isNotEmpty()) s.uploadShare.files[path.substringAfterLast('/')]?.first ?: throw Halt(404, 404, "audio not found")
            else q.bytes
            transcribe(bytes, "wav", 16000)
        }
        r.add("POST", "tts/tts") { q ->
            q.uid()
            val text = q.body.str("text").trim()
            if (text.isEmpty()) throw Halt(400, 400, "text required")
            if (voices.none { it.str("id") == q.body.str("spk_id").ifEmpty { "default" } }) throw Halt(404, 404, "voice not found")
            Raw(tone(text), "audio/wav")
        }
        r.add("GET", "tts/tts/voices") { q -> q.uid(); obj().also { it.add("voices", arr(voices)) } }
        r.add("GET", "tts/tts/voices/{id}/preview") { q ->
            q.uid()
            val v = voices.firstOrNull { it.str("id") == q.p("id") } ?: throw Halt(404, 404, "voice not found")
            Raw(tone(v.str("name") + v.str("desc")), "audio/wav")
        }
    }

    /**
     * Reads 16-bit PCM (a WAV or raw): silence gives no_speech. Audio that is plain UTF-8 text (as a
     * test may send) is returned as the text; other sound is described by its length.
     */
    private fun transcribe(bytes: ByteArray, format: String, rate: Int): JsonObject {
        val isWav = bytes.size >= 44 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF"
        if (!isWav && bytes.isNotEmpty() && format != "raw") {
            val text = String(bytes, Charsets.UTF_8)
            if (text.none { it == '\uFFFD' || (it.isISOControl() && it != '\n') }) return obj("text" to text.trim(), "no_speech" to text.isBlank())
        }
        val pcm = if (isWav) bytes.copyOfRange(44, bytes.size) else bytes
        val sampleRate = if (isWav) ByteBuffer.wrap(bytes, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int.takeIf { it > 0 } ?: rate else rate
        val buf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        var peak = 0
        while (buf.remaining() >= 2) peak = maxOf(peak, Math.abs(buf.short.toInt()))
        val seconds = pcm.size / 2.0 / sampleRate
        if (peak < 500) return obj("text" to "", "no_speech" to true, "duration" to seconds)
        return obj("text" to "语音%.1f秒".format(seconds), "no_speech" to false, "duration" to seconds)
    }

    /** A WAV whose length follows the text (0.15 s a character), one tone per character. */
    private fun tone(text: String): ByteArray {
        val rate = 16000
        val per = rate * 15 / 100
        val pcm = ByteBuffer.allocate(text.length * per * 2).order(ByteOrder.LITTLE_ENDIAN)
        text.forEach { c ->
            val f = 200.0 + (c.code % 400)
            for (i in 0 until per) pcm.putShort((Math.sin(2 * Math.PI * f * i / rate) * 8000).toInt().toShort())
        }
        val data = pcm.array()
        val out = ByteArrayOutputStream()
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray()).put("fmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        out.write(h.array())
        out.write(data)
        return out.toByteArray()
    }
}
