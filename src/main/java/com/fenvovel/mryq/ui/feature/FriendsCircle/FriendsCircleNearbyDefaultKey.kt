/*
 * Ignores its argument and always returns null.
 */
package com.fenvovel.mryq.ui.feature.FriendsCircle

/**
 * 对任意条目都返回 null 的默认回调。
 */
object FriendsCircleNearbyDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
