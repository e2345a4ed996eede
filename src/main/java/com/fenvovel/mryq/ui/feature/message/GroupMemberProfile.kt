/*
 * Holds a group member's display nickname and optional avatar URL.
 */
package com.fenvovel.mryq.ui.feature.message

data class GroupMemberProfile(val nickname: String, val avatarUrl: String?)
