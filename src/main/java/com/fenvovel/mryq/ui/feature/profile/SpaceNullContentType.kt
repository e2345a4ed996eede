/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.fenvovel.mryq.ui.feature.profile

internal object SpaceNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
