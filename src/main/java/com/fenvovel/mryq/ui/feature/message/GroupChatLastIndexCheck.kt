/*
 * Returns true only when lastVisible exceeds lastIndex, e.g. 10 > 9.
 */
package com.fenvovel.mryq.ui.feature.message

private class GroupChatLastIndexCheck(private val lastIndex: Int) {
    private suspend operator fun invoke(lastVisible: Int): Boolean = lastVisible > lastIndex
}
