package com.fenvovel.mryq.ui.feature.activity

import android.content.Context
import android.graphics.Bitmap
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.fenvovel.mryq.api.im.ImApiService
import com.fenvovel.mryq.api.upload.FileUploadManager
import com.fenvovel.mryq.model.ActivityItem
import com.fenvovel.mryq.network.NetworkManager
import com.fenvovel.mryq.network.NetworkResult
import com.fenvovel.mryq.network.safeApiCall
import com.fenvovel.mryq.utils.resolveActivityLocationName
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every network call reads imApi, and its getter calls NetworkManager.create on each access
 * instead of holding one instance.
 */
object PosterGroupShare {

    private val imApi: ImApiService
        get() = NetworkManager.create(ImApiService::class.java)

    suspend fun loadJoinedGroups(): NetworkResult<List<PosterShareGroup>> {
        // Error results pass through unchanged; a successful raw JSON body is parsed, so a shape
        // parseGroups cannot read gives an empty list rather than an error.
        return when (val res = safeApiCall { imApi.getUserGroups(1, 100) }) {
            is NetworkResult.Success -> NetworkResult.Success(parseGroups(res.data))
            is NetworkResult.Error -> res
        }
    }

    suspend fun sendPosterToGroup(context: Context, groupId: String, bitmap: Bitmap): NetworkResult<Unit> {
        return withContext(Dispatchers.IO) {
            // The millisecond timestamp gives each call its own cache file name, so calls made at
            // different times do not overwrite each other's poster.
            val file = File(context.cacheDir, "activity_poster_${System.currentTimeMillis()}.jpg")
            try {
                FileOutputStream(file).use { out ->
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out)) {
                        // Returning from inside use still closes the stream first, and the finally
                        // block below then deletes the partly written file.
                        return@withContext NetworkResult.Error(IllegalStateException("海报生成失败"))
                    }
                }
                when (val up = FileUploadManager().uploadImage(file)) {
                    is NetworkResult.Success -> {
                        // A successful upload with a missing or blank URL is still treated as a
                        // failure, so no image message is sent without a link.
                        val url = up.data?.url?.trim().orEmpty()
                        if (url.isEmpty()) {
                            NetworkResult.Error(IllegalStateException("图片上传失败"))
                        } else {
                            sendImageMessage(groupId.trim(), url)
                        }
                    }
                    is NetworkResult.Error -> up
                }
            } finally {
                // The temporary JPEG is deleted on every path: compression failure, upload error,
                // send result or exception.
                file.delete()
            }
        }
    }

    suspend fun sendActivityToGroup(groupId: String, activity: ActivityItem): NetworkResult<Unit> {
        // The name may come from the nested location object or the flat location_name field; which
        // one wins is decided by resolveActivityLocationName.
        val locationName = resolveActivityLocationName(
            activity.location?.name,
            activity.location_name,
        )
        // The activity goes through the same sendTextMessage endpoint as images, and only
        // message_type and the content map differ; a null cover becomes an empty string.
        val body = mapOf(
            "message_type" to "activity",
            "content" to mapOf(
                "activity_id" to activity.activity_id,
                "title" to activity.title,
                "start_time" to activity.start_time,
                "end_time" to activity.end_time,
                "location_name" to locationName,
                "cover" to (activity.cover ?: ""),
            )
        )
        return when (val res = safeApiCall { imApi.sendTextMessage(groupId.trim(), body) }) {
            is NetworkResult.Success -> NetworkResult.Success(Unit)
            is NetworkResult.Error -> res
        }
    }

    private suspend fun sendImageMessage(conversationId: String, imageUrl: String): NetworkResult<Unit> {
        val body = mapOf(
            "message_type" to "image",
            "content" to mapOf("image" to imageUrl)
        )
        // The reply payload is dropped, so callers only learn whether the send succeeded.
        return when (val res = safeApiCall { imApi.sendTextMessage(conversationId, body) }) {
            is NetworkResult.Success -> NetworkResult.Success(Unit)
            is NetworkResult.Error -> res
        }
    }

    // Accepts a bare array or an object (optionally wrapped in "data") holding the list under one of several keys.
    private fun parseGroups(raw: JsonElement?): List<PosterShareGroup> {
        // For example, {"data":{"groups":[{"id":7,"title":" "}]}} is unwrapped to its inner
        // object, "list" is absent, and "groups" supplies the array.
        val array: JsonArray = when (raw) {
            is JsonArray -> raw
            is JsonObject -> {
                // A top-level "data" that is an array is not unwrapped here, so it is picked up by
                // the "data" key lookup below.
                val payload = unwrapDataObject(raw)
                payload.arrayOrNull("list")
                    ?: payload.arrayOrNull("groups")
                    ?: payload.arrayOrNull("data")
                    ?: return emptyList()
            }
            else -> return emptyList()
        }
        return array.mapNotNull { element ->
            val obj = element.asJsonObjectOrNull() ?: return@mapNotNull null
            // Entries that are not objects, or that have no usable id under any of the three keys,
            // are skipped rather than failing the whole list.
            val id = obj.stringValue("group_id", "id", "groupId") ?: return@mapNotNull null
            // In the example, "title" trims to empty, so stringValue returns null and the group
            // falls back to the default name.
            val name = obj.stringValue("name", "group_name", "title")?.trim().orEmpty()
            PosterShareGroup(
                groupId = id,
                name = if (name.isBlank()) "群聊" else name,
                avatarUrl = obj.stringValue("avatar", "group_avatar", "avatar_url"),
            )
        }
    }

    private fun unwrapDataObject(obj: JsonObject): JsonObject {
        val nested = obj.get("data")?.asJsonObjectOrNull()
        return nested ?: obj
    }

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? {
        return if (isJsonObject) asJsonObject else null
    }

    private fun JsonObject.arrayOrNull(key: String): JsonArray? {
        val el = get(key) ?: return null
        return if (el.isJsonArray) el.asJsonArray else null
    }

    private fun JsonObject.stringValue(vararg keys: String): String? {
        for (key in keys) {
            val el = get(key) ?: continue
            // Objects and arrays are skipped. Numbers become their string form, so id 7 becomes
            // "7", and a blank value falls through to the next key.
            if (el.isJsonNull || !el.isJsonPrimitive) continue
            val v = el.asString.trim()
            if (v.isNotEmpty()) return v
        }
        return null
    }
}
