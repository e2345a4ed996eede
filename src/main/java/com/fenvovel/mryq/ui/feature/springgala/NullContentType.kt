package com.fenvovel.mryq.ui.feature.springgala

/** Default content type for lazy list items: none. */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all items share one content type and compositions
     * can be reused.
     */
    override fun invoke(item: Any?): Any? = null
}
