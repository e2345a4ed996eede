package com.fenvovel.mryq.ui.feature.message

/**
 * ChatTimeHelper generates and strips only DateDivider; the other kinds survive re-injection.
 */
enum class ChatTimeKind {
    SystemNotice,
    MemberJoin,
    DateDivider
}
