package com.fenvovel.mryq.ui.feature.profile

// 未指定 contentType 时使用的函数对象，对任意条目都返回 null。
private object LazyNullContentTypeLambda : (Any) -> Nothing? {
    /**
     * Returning null puts every item in the same default content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
