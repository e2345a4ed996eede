/*
 * A single shared function that returns null as the content type for every item.
 */
package com.fenvovel.mryq.ui.feature.message

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
