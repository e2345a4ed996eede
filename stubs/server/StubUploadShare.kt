// Stand-in for the backend (not the real server): upload and share area of the in-memory StubServer.
// upload (multipart), upload/image, upload/cos-upload-info plus the PUT to the URL it hands out
// (/cos/{key}), upload/records, the uploaded files served back at /files/{name}; share/create and
// share/{slug} (a created link resolves to its scene and target).
package com.fenvovel.mryq.stubserver

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer

internal class StubUploadShare(private val s: StubServer) {
    /** name -> (bytes, content type). */
    val files = ConcurrentHashMap<String, Pair<ByteArray, String>>()
    val records = Table("id")
    val shares = Table("slug")
    private val pendingPuts = ConcurrentHashMap<String, String>() // key -> user

    private class Part(val name: String, val filename: String?, val type: String, val bytes: ByteArray)

    private fun parts(q: Req): List<Part> {
        val boundary = q.contentType.toMediaTypeOrNull()?.parameter("boundary") ?: throw Halt(400, 400, "multipart expected")
        val out = mutableListOf<Part>()
        MultipartReader(Buffer().write(q.bytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disp = part.headers["Content-Disposition"] ?: ""
                val name = Regex("name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: ""
                val filename = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
                out += Part(name, filename, part.headers["Content-Type"] ?: "application/octet-stream", part.body.readByteArray())
            }
        }
        return out
    }

    private fun safe(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_").takeLast(80).ifEmpty { "file" }

    /** Stores [bytes] and returns the upload reply {url, filename, size, type}. */
    fun store(userId: String, folder: String, filename: String, type: String, bytes: ByteArray): JsonObject {
        val name = s.newId("f") + "_" + safe(filename)
        files[name] = bytes to type
        val reply = obj("url" to s.fileUrl(name), "filename" to filename, "size" to bytes.size, "type" to type)
        records.put(obj("id" to s.newId("ur"), "user_id" to userId, "folder" to folder, "created_at" to s.now()).merge(reply))
        return reply
    }

    fun install(r: Router) {
        r.post("upload") { q ->
            val uid = q.uid()
            val ps = parts(q)
            val file = ps.firstOrNull { it.filename != null } ?: throw Halt(400, 400, "file required")
            val folder = ps.firstOrNull { it.name == "folder" }?.bytes?.toString(Charsets.UTF_8)?.trim('"') ?: ""
            store(uid, folder, file.filename ?: "file", file.type, file.bytes)
        }
        r.post("upload/image") { q ->
            val uid = q.uid()
            val file = parts(q).firstOrNull { it.filename != null } ?: throw Halt(400, 400, "file required")
            store(uid, "image", file.filename ?: "image", file.type, file.bytes)
        }
        r.get("upload/cos-upload-info") { q ->
            val uid = q.uid()
            val folder = q.q("folder") ?: "files"
            val key = s.newId("cos") + "_" + safe(q.q("filename") ?: "file")
            pendingPuts[key] = uid + "\u0000" + folder
            obj().also {
                it.add("config", obj("bucket_name" to "stub-bucket", "region" to "local", "upload_path" to folder, "max_file_size" to 104857600L))
                it.add("upload", obj(
                    "upload_url" to "${s.origin}/cos/$key", "file_url" to s.fileUrl(key), "method" to "PUT",
                    "expires_in" to (q.q("expire_seconds")?.toIntOrNull() ?: 3600),
                ))
            }
        }
        // The presigned PUT (no token: the key is the permission).
        r.add("PUT", "cos/{key}") { q ->
            val key = q.p("key")
            val owner = pendingPuts.remove(key) ?: throw Halt(403, 403, "upload url expired")
            val type = q.contentType.ifEmpty { "application/octet-stream" }
            files[key] = q.bytes to type
            val (uid, folder) = owner.split('\u0000')
            records.put(obj("id" to s.newId("ur"), "user_id" to uid, "folder" to folder, "created_at" to s.now(),
                "url" to s.fileUrl(key), "filename" to key.substringAfter('_'), "size" to q.bytes.size, "type" to type))
            Raw(ByteArray(0), "text/plain")
        }
        r.add("GET", "files/{name}") { q ->
            val f = files[q.p("name")] ?: throw Halt(404, 404, "no such file")
            Raw(f.first, f.second)
        }
        r.get("upload/records") { q ->
            val uid = q.uid()
            val type = q.q("file_type")
            q.pageOf(records.where { it.str("user_id") == uid && (type == null || it.str("type").startsWith(type)) })
        }

        r.post("share/create") { q ->
            val uid = q.userId
            val scene = q.b("scene") ?: throw Halt(400, 400, "scene required")
            val slug = java.lang.Long.toString(s.ids.incrementAndGet() * 7919 + 100000, 36)
            val u = s.accounts.user(uid)
            val referral = q.b("referral_code") ?: uid?.let { s.accounts.inviteCodeOf(it) } ?: ""
            val url = "${s.origin}/s/$slug"
            val title = s.titleOf(q.body.str("target_type").ifEmpty { scene }, q.body.str("target_id"))
            shares.put(obj(
                "slug" to slug, "scene" to scene, "target_type" to q.body.str("target_type"), "target_id" to q.body.str("target_id"),
                "referral_code" to referral, "reason" to q.body.str("reason"), "from_client" to q.body.str("from_client"),
                "sharer_id" to uid, "sharer_nickname" to (u?.str("nickname") ?: ""), "sharer_avatar" to (u?.str("avatar") ?: ""),
                "title" to title, "visits" to 0, "created_at" to s.now(),
            ))
            val text = "${u?.str("nickname") ?: ""}邀请你看看：$title $url".trim()
            obj("slug" to slug, "url" to url).also {
                it.add("text", obj("slug" to slug, "url" to url, "copy_text" to text))
                it.add("wechat", obj("title" to title, "desc" to q.body.str("reason"), "thumb" to "", "url" to url))
                it.add("card", obj("sharer_avatar" to (u?.str("avatar") ?: ""), "sharer_nickname" to (u?.str("nickname") ?: ""),
                    "scene_title" to title, "reason" to q.body.str("reason"), "referral_code" to referral, "qr_url" to url))
            }
        }
        r.get("share/{slug}") { q ->
            val sh = shares.must(q.p("slug"))
            sh.put("visits" to sh.int("visits") + 1)
            obj(
                "scene" to sh.str("scene"), "sharer_nickname" to sh.str("sharer_nickname"), "sharer_avatar" to sh.str("sharer_avatar"),
                "visit_text" to "${sh.str("sharer_nickname")}分享给你", "referral_code" to sh.str("referral_code"),
                "target_type" to sh.str("target_type"), "target_id" to sh.str("target_id"), "reason" to sh.str("reason"),
            )
        }
    }
}

/** A readable title of a shared target, looked up in the area that keeps it. */
internal fun StubServer.titleOf(type: String, id: String): String =
    activity.activities[id]?.str("title")
        ?: activity.courses[id]?.str("title")
        ?: content.findAny(id)?.let { it.any("title", "content") }?.take(40)
        ?: accounts.user(id)?.str("nickname")
        ?: type
