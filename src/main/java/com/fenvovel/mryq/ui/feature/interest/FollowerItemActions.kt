/*
 * Click handlers for follower list rows, written as function objects. One does nothing. The other
 * two ask FollowerViewModel to follow back or unfollow by the item's id, then show the callback's
 * message as a success or failure toast depending on its ok flag.
 */
package com.fenvovel.mryq.ui.feature.interest

import android.content.Context
import com.fenvovel.mryq.utils.CustomToast

/** 卡片本身的点击：粉丝列表里不做任何事。 */
internal object FollowerItemNoOpAction : () -> Unit {
    override fun invoke() = Unit
}

/** 回关该粉丝，结果以 Toast 提示。 */
internal class FollowerItemOpenAction(
    private val viewModel: FollowerViewModel,
    private val item: FollowerItem,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // ok only picks the toast style; the message text is shown as given.
        viewModel.followBack(item.id) { ok, message ->
            if (ok) CustomToast.success(context, message) else CustomToast.failure(context, message)
        }
    }
}

/** 已互关时点击：取消关注该用户，结果以 Toast 提示。 */
internal class FollowerItemRemoveAction(
    private val viewModel: FollowerViewModel,
    private val item: FollowerItem,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        viewModel.unfollow(item.id) { ok, message ->
            if (ok) CustomToast.success(context, message) else CustomToast.failure(context, message)
        }
    }
}
