/*
 * Content-type function that returns null for any item, for lists whose rows are not told apart by
 * type.
 */
package com.fenvovel.mryq.ui.feature.profile

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
