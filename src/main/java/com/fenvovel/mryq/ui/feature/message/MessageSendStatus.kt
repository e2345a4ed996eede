/*
 * Lists the three delivery states a message can show.
 */
package com.fenvovel.mryq.ui.feature.message

enum class MessageSendStatus { Sent, Sending, Failed }
