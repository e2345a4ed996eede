/*
 * Lists the three states of the chat bottom panel: none, emoji or add.
 */
package com.fenvovel.mryq.ui.feature.message

enum class BottomPanel { None, Emoji, Add }
