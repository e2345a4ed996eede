/*
 * Wraps a Boolean in a suspend call that returns it unchanged.
 */
package com.fenvovel.mryq.ui.feature.message

private class GroupChatFlagPassthrough {
    private suspend operator fun invoke(flag: Boolean): Boolean = flag
}
