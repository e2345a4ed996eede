/*
 * Retrofit endpoints for speech transcription that return raw JSON for callers to interpret. Both
 * post to the ASR URL from VoiceServiceConfig unless the caller passes another.
 */
package com.fenvovel.mryq.api.ai

import com.google.gson.JsonElement
import com.fenvovel.mryq.network.VoiceServiceConfig

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface TranscribeApiService {
    @Headers("Content-Type: application/json")
    @POST
    suspend fun transcribe(
        @Url url: String = VoiceServiceConfig.asrTranscribeUrl(),
        @Body request: TranscribeRequest,
    ): JsonElement

    /**
     * Sends the audio itself as a multipart part instead of a path in a JSON body.
     */
    @Multipart
    @POST
    suspend fun transcribeFile(
        @Url url: String = VoiceServiceConfig.asrTranscribeUrl(),
        @Part audio: MultipartBody.Part,
        @Part("language") language: RequestBody,
    ): JsonElement
}
