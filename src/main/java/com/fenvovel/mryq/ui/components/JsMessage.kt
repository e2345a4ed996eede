package com.fenvovel.mryq.ui.components

/**
 * One message from the H5 page: its type (navigate / message / nativeMessage / keyboardCallback),
 * the payload and optional JSON-encoded arguments.
 */
data class JsMessage(
    val type: String,
    val data: String? = null,
    val args: String? = null,
)
