package com.fenvovel.mryq.ui.feature.message

/**
 * Declaration order fixes the ordinals, so reordering changes any ordinal-based comparison.
 */
internal enum class MessageSendStatus { Sent, Sending, Failed }
