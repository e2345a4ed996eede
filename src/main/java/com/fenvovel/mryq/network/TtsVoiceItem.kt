/*
 * Holds one TTS voice entry; only the id and name are never null.
 */
package com.fenvovel.mryq.network

data class TtsVoiceItem(
    val id: String,
    val name: String,
    val desc: String?,
    val lang: String?,
    val gender: String?
)
