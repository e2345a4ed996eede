/*
 * JSON body for transcribe, whose property names are the wire keys.
 */
package com.fenvovel.mryq.api.ai

data class TranscribeRequest(
    val audio_path: String,
    val language: String = "中文",
)
